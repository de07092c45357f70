// Fixed-point helpers: angles are 4096 units a turn, sin and cos are 12-bit (4096 = 1.0).
public final class MathUtil {
    /**
     * Holds one quarter wave: index 0 to 1024 of a 4096-unit turn maps to sin in 12-bit fixed
     * point, with entry 1024 equal to 4096. init must run before sin, cos or atan2 are called.
     */
    private static int[] sinTable;
    private static int seed = 12345;

    static void init() {
        sinTable = new int[1025];
        for (int i = 0; i <= 1024; i++) {
            // Adding 0.5 before the cast rounds to the nearest value: at i = 512, sin gives about
            // 2896.3, which is stored as 2896.
            sinTable[i] = (int) (Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
        }
        // Reseeds from the clock, so random sequences differ from run to run; before init, the
        // seed is 12345.
        seed = (int) System.currentTimeMillis();
    }

    static int sin(int angle) {
        // Masking wraps any angle, negative ones included, into 0 to 4095: -1 becomes 4095.
        angle &= 4095;
        if (angle < 1024) {
            return sinTable[angle];
        }
        if (angle < 2048) {
            // The second quarter mirrors the first: for angle 1500, the value is read from
            // sinTable[548].
            return sinTable[2048 - angle];
        }
        if (angle < 3072) {
            return -sinTable[angle - 2048];
        }
        return -sinTable[4096 - angle];
    }

    static int cos(int angle) {
        return sin(angle + 1024);
    }

    // Angle of the vector (x, y) in 4096 units a turn, 0 along +y and 1024 along +x.
    static int atan2(int x, int y) {
        // Binary search for the smallest angle in 0 to 1024 where sin*|y| >= cos*|x|, using long
        // to keep the products from overflowing. When x equals y, it ends at 512.
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        int low = 0;
        int high = 1024;
        while (low < high) {
            int mid = (low + high) >> 1;
            if (sin(mid) * ay >= cos(mid) * ax) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        // Mirrors the result into the y < 0 half, and negating for x < 0 reflects it to the left,
        // masked back into 0 to 4095.
        if (y < 0) {
            low = 2048 - low;
        }
        return (x < 0 ? -low : low) & 4095;
    }

    static int rescale(int value, int from, int to) {
        return from >= to ? value >> (from - to) : value << (to - from);
    }

    static int approach(int value, int target, int step) {
        if (value < target) {
            // Clamps at target instead of overshooting: approach(10, 12, 5) gives 12.
            return value + step > target ? target : value + step;
        }
        return value - step < target ? target : value - step;
    }

    // 0 to n, both included
    static int random(int n) {
        return randomRange(0, n);
    }

    static int randomRange(int low, int high) {
        seed = seed * 1103515245 + 12345;
        // Shifting seed right by 8 with >>> drops its low bits and makes it non-negative, and the
        // modulo keeps the result in low to high: randomRange(3, 5) yields 3, 4 or 5.
        return low + ((seed >>> 8) % (high - low + 1));
    }
}
