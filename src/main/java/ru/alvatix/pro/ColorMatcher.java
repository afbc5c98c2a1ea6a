package ru.alvatix.pro;

import android.graphics.Color;

class ColorMatcher {
    /**
     * Checks on color similarity.
     *
     * @param color  Desired color.
     * @param actual Actual color.
     * @param sim    Difference.
     * @return true if colors similar.
     */
    boolean isSimilar(int color, int actual, int sim) {
        // Red, green and blue must each differ by at most sim, and alpha is ignored. With sim 10 a
        // red gap of 10 passes and 11 fails.
        if (Math.abs(Color.red(color) - Color.red(actual)) > sim)
            return false;
        if (Math.abs(Color.green(color) - Color.green(actual)) > sim)
            return false;
        return Math.abs(Color.blue(color) - Color.blue(actual)) <= sim;
    }
}
