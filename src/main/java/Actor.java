/*
 * Builds one map character from a record of shorts, draws it each frame and moves it against the
 * hero and the map. applyState reads the record: it picks the shared animation set and box size
 * from args[1], then places the character from the first placement rule that matches the current
 * quest progress, or from a fixed layout. paint hides characters that are inactive or off screen,
 * draws shadow and frame through drawFrame, then calls the base paintFrame. clearDistance and
 * tryMove use the same half-width and half-height box and 24-pixel tiles to limit a step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends BaseActor
{
	/** 角色帧图片组 */
	private Image[] frameImages = null;
	/** 精灵帧集合 */
	private Animation animation = null;
	
	/** 移动起点与终点坐标 */
	public int [][]boundsRect=new int[2][2];
	public byte direction2 = 0;

	/** 设置角色信息数据 */
	public final void applyState(short[] args)
	{
		//  刷新波数
		spawnCount = args[0];
		//  角色编号
		stage = args[1];
		partyLeader = false;
		switch (stage)
		{
		case 118:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			// Each animation set is loaded on first use into a static field on Game and shared
			// with every later character of the same kind; for example, the second stage-118
			// character finds Game.animBolu already set and reuses it.
			if(Game.animBolu==null){
				Game.animBolu=Animation.load("/boluodawang.ct");//加载动画
				Game.imagesBolu=Animation.loadFrames(Game.animBolu, "/boluodawang_0_1.mpng",0);//加载动画图片

			}
			animation =Game.animBolu;
			frameImages = Game.imagesBolu;
			setupTransitions();
			break;
		case 190:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSetA;
			frameImages = Game.imagesSetA;
			setupTransitions();
			break;
		case 191:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSetA;
			frameImages = Game.imagesSetA;
			setupTransitions();
			break;
		case 122:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			if(Game.animHama==null){
				Game.animHama=Animation.load("/hama.ct");//加载动画
				Game.imagesHama=Animation.loadFrames(Game.animHama, "/hama_0_1.mpng",0);//加载动画图片
			}
			animation = Game.animHama;
			frameImages = Game.imagesHama;
			setupTransitions();
			break;
		case 123:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			if(Game.animKuiyao==null){
				Game.animKuiyao=Animation.load("/kuiyao.ct");//加载动画
				Game.imagesKuiyao=Animation.loadFrames(Game.animKuiyao, "/kuiyao_0_1.mpng",0);//加载动画图片
			}
			animation = Game.animKuiyao;
			frameImages = Game.imagesKuiyao;
			setupTransitions();
			break;
		case 130:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			if(Game.animHuohu==null){
				Game.animHuohu=Animation.load("/huohu.ct");//加载动画
				Game.imagesHuohu=Animation.loadFrames(Game.animHuohu, "/huohu_0_1.mpng",0);//加载动画图片
			}
			animation = Game.animHuohu;
			frameImages = Game.imagesHuohu;
			setupTransitions();
			break;
		case 103:
		case 104:
		case 120:
		case 121:
		case 105:
		case 106:
		case 108:
		case 110:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
		
			animation = Game.animSetA;
			frameImages = Game.imagesSetA;
			//  重置帧
			setupTransitions();
			break;
		case 119:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSetC;
			frameImages = Game.imagesSetC;
			setupTransitions();
			break;
		case 111:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSetC;
			frameImages = Game.imagesSetC;
			hasBonus = true;
			setupTransitions();
			break;
		case 109:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSetB;
			frameImages = Game.imagesSetB;
			setupTransitions();
			break;
		case 150:
			halfWidth = 10;
			halfHeight = 5;
			spriteTop = 43;
			animation =Game.animSet150;
			frameImages = Game.imagesSet150;
			setupTransitions();
			break;
		}
		// This default applies to every stage; only stages 190 and above raise it to 3 in the rule
		// branch.
		speedLevel = 2;
	    // Only the first rule whose inclusive range contains the current stage index is applied.
	    // If none matches, inPlay stays false and the actor is neither drawn nor placed.
	    if (args[2] != -1 || args[3] != -1)
	    {
			inPlay = false;
			//  同类角色产生规则数据集索引
			int i = 2, 
				count = args.length;
			// From index 2 the record holds rules of six shorts each: minimum and maximum progress
			// (inclusive), two tile coordinates, then two values read as state and direction or as
			// a patrol target. For example, a record of 14 shorts holds rules at indices 2 and 8.
			for (; i < count; i += 6)
			{
				//  若规则生效, 则设置角色; 
				//  若一个角色类型对应两种或以上规则, 则仅设置第一条
				//  world 中的场景下标作为筛选规则的条件
				if (Game.instance.questProgress[0] <= args[i + 1] && Game.instance.questProgress[0] >= args[i])
				{
					//  所在格行下标
					setTile(args[i + 2], args[i + 3]);
					// Stages 190 and 191 patrol instead: the start is the pixel position just set
					// by setTile, and the end is the centre of a tile, with x from slot 5 and y
					// from slot 4. For example, slot 5 = 3 and slot 4 = 2 give (84, 60), because
					// 24 * 3 + 12 = 84.
					if(stage<190){
						//  状态
						setState((byte)args[i + 4]);
						//  方向
						setDirection((byte)args[i + 5]);
					}else{//记录移动的起点和终点坐标
						speedLevel=3;
						boundsRect[0][0]=this.pixelX;
						boundsRect[0][1]=this.pixelY;

						
						boundsRect[1][0]=24*args[i + 5]+12;
						boundsRect[1][1]=24*args[i + 4]+12;						
						// Patrolling characters always use animation sequence 2, state 1 and
						// direction 2, whatever the rule holds.
						this.sequenceIndex = 2;
						setState((byte) 1);
						setDirection((byte) 2);
					}
					//  激活角色
					inPlay = true;
					break;
				}
			}
		}
		else
		{
			//  激活角色
			inPlay = true;
			//  所在格行下标
			setTile(args[4], args[5]);
			//  状态
			setState((byte)args[6]);
			//  方向
			setDirection((byte)args[7]);
		}
		// Runs after both branches, so an inactive character has its moves queued too.
		queueMoves();
	}

	/** 角色绘制 */
	public final void paint(Graphics g)
	{
		if (!inPlay)
		{
			return;
		}
		// The visible box spans 2*halfWidth wide and reaches spriteTop pixels above the
		// position plus 2*halfHeight more.
		if (!GameMap.rectsOverlap(pixelX - GameMap.cameraX - halfWidth, 
				pixelY - GameMap.cameraY - spriteTop, halfWidth << 1, 
				spriteTop + (halfHeight << 1), 
				0, 0, 
				Game.screenWidth, Game.screenHeight))
		{
			return;
		}
		
		// Each listed state draws the same way; any other state skips drawFrame, but paintFrame
		// below still runs once the box is on screen.
		switch (getState())
		{
		case 0:
			drawFrame(g);
			break;
		case 1:
		case 20:
		drawFrame(g);
			break;
		case 2:
		case 3:
		case 6:
		case 8:
		case 22:
		case 28:
		case 29:
			drawFrame(g);
			break;
		case 27:
			drawFrame(g);
			break;
		default:
			break;
		}
		
		paintFrame(g);
	}
		
		/**
		 * Draws the shadow and the current animation frame, then advances the frame timer. sequenceWrapped
		 * is true only on the tick where the action wraps back to frame 0.
		 */
		private void drawFrame(Graphics g ){
			// Map pixels minus the camera offset give screen pixels; shadow and sprite are both
			// centred on this point.
			final int xx =  pixelX - GameMap.cameraX;
			final int yy =  pixelY - GameMap.cameraY;

			g.drawImage(BattleCanvas.shadowImage, xx  , yy, Graphics.VCENTER | Graphics.HCENTER);

			// The mirror flag is worked out again on every draw: stage 118 or direction 1 flips
			// the frame, and anything else draws it unflipped.
			mirrored = false;
			if(stage==118){
				mirrored=true;
			}
			hasAlarm = false;	
			if(this.direction==1)
				mirrored=true;
			Animation.draw(g, frameImages, animation, 
					animation.sequences[sequenceIndex][sequenceFrame],xx  , yy, mirrored, false);

			// A frame with duration d stays on screen for d + 1 draws. For example, with d = 2 the
			// ticks become 1 and 2 without change, and on the third draw they pass 2 and the frame
			// advances.
			if (++frameTicks > animation.durations[sequenceIndex][sequenceFrame])
			{
				frameTicks = 0;
				//  下一动作帧, 到最后一帧时重新计数
				if (++sequenceFrame >= animation.sequences[sequenceIndex].length)
				{
					sequenceFrame = 0;
					sequenceWrapped = true;
				}
				else
				{
					sequenceWrapped = false;
				}
			}
			else
			{
				sequenceWrapped = false;
			}
		}

	/** 查找不与主角重叠的最远距离 */
	short clearDistance(short range, byte toward)
	{
		// Tries distances from range down to 1. At each one it shifts this character's box that
		// far toward the given side and tests it against the hero's box. It returns the first
		// distance with no overlap, or 0 if every distance overlaps. For example, range 4 with
		// overlaps at 4 and 3 returns 2.
		int spX = 0, spY = 0, spW, spH;
		int goX, goY, goW, goH;
		short distance = range;
		boolean clear;
		for (; distance > 0; distance--)
		{
			//  精灵 X, Y 坐标
			clear = true;
			switch (toward)
			{
			case 0: // 上
				spX = pixelX - halfWidth;
				spY = pixelY - distance - halfHeight;
				break;
			case 1: // 右
				spX = pixelX + distance - halfWidth;
				spY = pixelY - halfHeight;
				break;
			case 2: // 下
				spX = pixelX - halfWidth;
				spY = pixelY + distance - halfHeight;
				break;
			case 3: // 左
				spX = pixelX - distance - halfWidth;
				spY = pixelY - halfHeight;
				break;
			default:
				break;
			}
			//  精灵宽高
			spW = halfWidth << 1;
			spH = halfHeight << 1;
			//  主角 X, Y 坐标
			goX = Game.hero.pixelX - Game.hero.halfWidth;
			goY = Game.hero.pixelY - Game.hero.halfHeight;
			//  主角宽高
			goW = Game.hero.halfWidth << 1;
			goH = Game.hero.halfHeight << 1;
			if (GameMap.getInstance().rectsOverlap(spX, spY, spW, spH, goX, goY, goW, goH))
			{
				clear = false;
			}
			if (clear)
			{
				break;
			}
		}
		return distance;
	}
	/** 尝试移动角色 */
	void tryMove(short distance, byte direction)
	{
		// For each direction, three points on the leading edge are tested (both corners and the
		// middle). If all are walkable the full distance is applied. Otherwise the character snaps
		// so its edge sits 1 pixel inside its current tile. For example, moving up from tileRow 3
		// with halfHeight 5 sets pixelY to 72 + 5 + 1 = 78. Any other direction value leaves the
		// position unchanged.
		boolean a, b, c;
		switch (direction)
		{
		case 0: // 上
			a = GameMap.getInstance().isWalkable(pixelX - halfWidth, pixelY - distance - halfHeight);
			b = GameMap.getInstance().isWalkable(pixelX, pixelY - distance - halfHeight);
			c = GameMap.getInstance().isWalkable(pixelX + halfWidth, pixelY - distance - halfHeight);
			if (a && b && c)
			{
				pixelY -= distance;
				return;
			}
			else
			{
				pixelY = tileRow * 24 + halfHeight + 1;
				return;
			}
		case 1: // 右
			a = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY - halfHeight);
			b = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY);
			c = GameMap.getInstance().isWalkable(pixelX + distance + halfWidth, pixelY + halfHeight);
			if (a && b && c)
			{
				pixelX += distance;
				return;
			}
			else
			{
				// For example, tileCol 2 with halfWidth 10 gives 72 - 10 - 1 = 61, putting the
				// right edge at 71, just left of the next tile.
				pixelX = (tileCol + 1) * 24 - halfWidth - 1;
			}
			break;
		case 2: // 下
			a = GameMap.getInstance().isWalkable(pixelX - halfWidth, pixelY + distance + halfHeight);
			b = GameMap.getInstance().isWalkable(pixelX, pixelY + distance + halfHeight);
			c = GameMap.getInstance().isWalkable(pixelX + halfWidth, pixelY + distance + halfHeight);
			if (a && b && c)
			{
				pixelY += distance;
				return;
			}
			else
			{
				pixelY = (tileRow + 1) * 24 - halfHeight - 1;
				return;
			}
		case 3: // 左
			
			a = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY - halfHeight);
			b = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY);
			c = GameMap.getInstance().isWalkable(pixelX - distance - halfWidth, pixelY + halfHeight);
			if (a && b && c)
			{
				pixelX -= distance;
				return;
			}
			else
			{
				pixelX = tileCol * 24 + halfWidth + 1;
				return;
			}
		default:
			break;
		}
	}
}
