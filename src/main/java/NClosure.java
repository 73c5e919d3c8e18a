/** 存档线程：把游戏写入记录 Game.saveSlot */
public final class NClosure extends Thread
{
	private final GameMenu menu;

	public NClosure(GameMenu menu)
	{
		this.menu = menu;
	}

	public void run()
	{
	}
}
