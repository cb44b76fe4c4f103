/*
 * Produces randomized exponential retry delays: retry() and reset() move an attempt count that
 * getDelay() uses to scale minSleep, capped at maxSleep.
 */
package com.veldanex.bunny.utility;

import java.util.Random;

public class Backoff {
    private final Random random = new Random();
    private final int minSleep;
    private final int maxSleep;
    private int attempts = 0;

    public Backoff(int min, int max) {
        minSleep = min;
        maxSleep = max;
    }

    public void reset() {
        attempts = 0;
    }

    public void retry() {
        attempts++;
    }

    public long getDelay() {
        int pow = attempts + 1;
        if (pow > 24) pow = 24;
        int maxMultiplier = 1 << pow;
        // nextInt can return 0, so the floor is 1; after two retries pow is 3, giving a multiplier
        // of 1 to 7.
        int multiplier = Math.max(1, random.nextInt(maxMultiplier));
        return Math.min((long) minSleep * multiplier, maxSleep);
    }
}
