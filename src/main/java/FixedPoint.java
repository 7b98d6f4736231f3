/**
 * Fixed-point helpers with 8 fractional bits: a value is an int scaled by 256, so ONE is 1.0, HALF
 * is 0.5 and TWO is 2.0.
 */
class FixedPoint
{
    public static final int SHIFT = 8;

    public static final int TWO  = (2 << SHIFT);
    public static final int ONE  = (1 << SHIFT);
    public static final int HALF = (1 << (SHIFT - 1));

    public final static int toFixed(int value)
    {
        return value * ONE;
    }

    /**
     * The arithmetic shift floors: -1.5, stored as -384, gives -2.
     */
    public final static int toInt(int value)
    {
        return value >> SHIFT;
    }

    public final static int roundToInt(int value)
    {
        return (value + HALF) >> SHIFT;
    }

    /**
     * The long product avoids overflow before rescaling: 1.5 times 2.0 is 384 × 512 >> 8 = 768,
     * which is 3.0.
     */
    public final static int multiply(int a, int b)
    {
        return (int)(((long)a * b) >> SHIFT);
    }

    public final static int multiplyDivide(int a, int b, int c)
    {
        return (int)(((long)a * b) / c);
    }

    public final static int divide(int a, int b)
    {
        return (int)(((long)a << SHIFT) / b);
    }

    public final static int abs(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        else
        {
            return value;
        }
    }
}
