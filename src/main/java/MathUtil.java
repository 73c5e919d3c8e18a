/**
 * Integer trigonometry. Fixed point: 4096 = 1.0, a full turn = 25736 (about 2 * pi * 4096),
 * so a quarter turn is 6434. Callers turn degrees into this unit with deg * 25736 / 360.
 * Angles follow the usual mathematical sense with y pointing up; screen code negates the
 * sine when it moves along y.
 */
public class MathUtil
{
	/** One full turn in the fixed-point angle unit. */
	private static final int TURN = 25736;

	/** One quarter turn. */
	private static final int QUARTER = 6434;

	/** sin(i * quarter / 64) * 4096 for i = 0..64. */
	private static final short[] SIN_TABLE = {
		0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474,
		1567, 1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824,
		2896, 2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745,
		3784, 3822, 3857, 3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095,
		4096
	};

	/** tan(d degrees) * 4096 for d = 0..45. */
	private static final short[] TAN_TABLE = {
		0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098,
		1175, 1252, 1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461,
		2559, 2660, 2763, 2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096
	};

	/**
	 * Sine of a fixed-point angle, -4096..4096. Any int is accepted; it is reduced modulo a
	 * full turn.
	 */
	public static int sin(int a)
	{
		// Java's % keeps the sign of a, so -1 % 25736 is -1. Adding TURN turns that into 25735,
		// which leaves a in 0..25735.
		a %= TURN;
		if (a < 0)
		{
			a += TURN;
		}
		// 4 * QUARTER equals TURN exactly, so quadrant is 0..3 and default only ever sees 3.
		// Example: a = 25735 gives quadrant 3 and r = 6433.
		int quadrant = a / QUARTER;
		int r = a - quadrant * QUARTER;
		switch (quadrant)
		{
		case 0:
			return quarterSin(r);
		case 1:
			// The second quarter mirrors the first: sin(quarter + r) = sin(quarter - r).
			return quarterSin(QUARTER - r);
		case 2:
			return -quarterSin(r);
		default:
			return -quarterSin(QUARTER - r);
		}
	}

	/** Cosine of a fixed-point angle, -4096..4096, for any int. */
	public static int cos(int a)
	{
		// Reducing first keeps a + QUARTER from overflowing when a is near Integer.MAX_VALUE.
		a %= TURN;
		return sin(a + QUARTER);
	}

	/** sin for 0 <= r <= QUARTER, interpolated linearly between table entries. */
	private static int quarterSin(int r)
	{
		// pos is at most 6434 * 64 = 411776, so it fits in an int.
		int pos = r * 64;
		int idx = pos / QUARTER;
		// Only r = QUARTER reaches index 64. Returning early keeps idx + 1 inside the 65-entry
		// table.
		if (idx >= 64)
		{
			return SIN_TABLE[64];
		}
		int frac = pos - idx * QUARTER;
		// Example: r = 100 gives pos 6400, idx 0 and frac 6400, so the result is 0 + 101 * 6400 /
		// 6434 = 100.
		return SIN_TABLE[idx] + (SIN_TABLE[idx + 1] - SIN_TABLE[idx]) * frac / QUARTER;
	}

	/**
	 * Direction of the screen vector (dx, dy) in whole degrees 0..359, counter-clockwise from
	 * +x with y pointing up: screen y grows downward, so a target straight below (dy > 0,
	 * dx = 0) gives 270. Then x moves by cos and y by -sin of the angle, which steps toward
	 * the target. atan2(0, 0) is 0.
	 */
	public static int atan2(int dy, int dx)
	{
		// Using long lets -Integer.MIN_VALUE and the * 4096 products below work without overflow.
		long x = dx;
		long y = -(long) dy;
		if (x == 0 && y == 0)
		{
			return 0;
		}
		long ax = x < 0 ? -x : x;
		long ay = y < 0 ? -y : y;
		int deg;
		if (ax >= ay)
		{
			// ay <= ax here, so the ratio is 0..4096, which is the range of TAN_TABLE.
			deg = octantDegrees(ay * 4096 / ax);
		}
		else
		{
			// For steep vectors the ratio is taken the other way and then complemented. Example: x
			// = 1, y = 2 gives 2048, which is nearest tan(26), so deg is 64.
			deg = 90 - octantDegrees(ax * 4096 / ay);
		}
		if (x < 0)
		{
			deg = 180 - deg;
		}
		if (y < 0)
		{
			deg = 360 - deg;
		}
		// A vector just below +x gives 360 - 0, and that has to wrap to 0.
		if (deg >= 360)
		{
			deg -= 360;
		}
		return deg;
	}

	/** The degree 0..45 whose tangent (times 4096) is nearest to t (0..4096). */
	private static int octantDegrees(long t)
	{
		int best = 0;
		long bestDiff = Long.MAX_VALUE;
		for (int d = 0; d < TAN_TABLE.length; d++)
		{
			long diff = TAN_TABLE[d] - t;
			if (diff < 0)
			{
				diff = -diff;
			}
			// Strict < keeps the lower degree when two entries are equally near.
			if (diff < bestDiff)
			{
				bestDiff = diff;
				best = d;
			}
		}
		return best;
	}

	/** Integer square root (rounded down); 0 for v <= 0, at most Integer.MAX_VALUE. */
	public static int sqrt(long v)
	{
		if (v <= 0)
		{
			return 0;
		}
		long r = 0;
		// bit starts at the highest power of four a long holds, then drops to the highest one not
		// above v.
		long bit = 1L << 62;
		while (bit > v)
		{
			bit >>= 2;
		}
		while (bit != 0)
		{
			if (v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			}
			else
			{
				r >>= 1;
			}
			bit >>= 2;
		}
		// The root of Long.MAX_VALUE is about 3.04e9, which is why the result is capped. Example:
		// v = 10 gives 3.
		return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
	}
}
