import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small animation player with its own frame and tick counters: each draw shows the current
 * step of a sequence and advances it, looping (GameMap's exit arrows).
 */
public class DifficultyRoll
{
	/** Current step of the sequence being played. */
	private int frame;

	/** Ticks the current step has been shown. */
	private int tick;

	public DifficultyRoll()
	{
	}

	/**
	 * Draws step frame of the sequence with its origin at (x, y), then advances: a step shows
	 * for its duration + 1 ticks, and the sequence loops. The last flag is not used.
	 */
	public void draw(Graphics g, int sequence, int x, int y, Animation anim, Image[] images, boolean flipH, boolean flipV, boolean unused)
	{
		if (anim == null || sequence < 0 || sequence >= anim.sequences.length || anim.sequences[sequence].length == 0)
		{
			return;
		}
		// A switch of sequence can leave frame past the end of the new one, so playback restarts
		// at step 0 rather than indexing out of bounds.
		if (frame >= anim.sequences[sequence].length)
		{
			frame = 0;
			tick = 0;
		}
		Animation.draw(g, images, anim, anim.sequences[sequence][frame], x, y, flipH, flipV);
		// A duration of 0 still shows the step for one tick.
		if (++tick > anim.durations[sequence][frame])
		{
			tick = 0;
			if (++frame >= anim.sequences[sequence].length)
			{
				frame = 0;
			}
		}
	}
}
