/**
 * 10-bit fixed point: 1.0 is 1024.
 */
public final class FixedMath {

    public static int fromInt(int n) {
        return n << 10;
    }

    public static int mul(int a, int b) {
        // Multiplies in long, then drops 10 fraction bits: 2048 * 1536 >> 10 = 3072, that is 2.0 *
        // 1.5 = 3.0.
        return (int) ((long) a * b >> 10);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    public static int sub(int a, int b) {
        return a - b;
    }
}
