package unnamed;

import java.util.Random;

public final class SeededRandom extends Random {

    /**
     * Shared by all instances. Each construction or reseed moves it on, so generators created in
     * the same millisecond still differ.
     */
    private static long seed = System.currentTimeMillis();

    public SeededRandom() {
        super(seed += 999983);
    }

    /**
     * @param maxIndex
     * @return a non negative, random index
     */
    public final int nextIndex(final int maxIndex) {
        // The result is in 0 to maxIndex-1, and maxIndex must be positive. For example, -7 % 5
        // gives -2, then 2.
        return Math.abs(super.nextInt() % maxIndex);
    }

    /**
     * Resets the seed of this generator.
     */
    public final void reseed() {
        setSeed(seed += 999983);
    }
}
