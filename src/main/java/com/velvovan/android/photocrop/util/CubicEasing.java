package com.velvovan.android.photocrop.util;

/**
 * Cubic Easing Algorithms.
 */
public final class CubicEasing {

    /**
     * In Easing.
     *
     * @param time      Elapsed time.
     * @param begin     Starting value.
     * @param change    Total animation change value.
     * @param totalTime The value of time when the animation is complete. (ie: seconds or frames)
     * @return The value between beginning and change which corresponds to the value of time.
     */
    public static float easeIn(float time, float begin, float change, float totalTime) {
        // Normalises time to 0..1; a totalTime of 0 yields Infinity or NaN.
        time /= totalTime;
        // Cubic curve: at half of totalTime with begin 0 and change 100 this gives 12.5.
        return change * time * time * time + begin;
    }

    /**
     * Out Easing.
     *
     * @param time      Elapsed time.
     * @param begin     Starting value.
     * @param change    Total animation change value.
     * @param totalTime The value of time when the animation is complete. (ie: seconds or frames)
     * @return The value between beginning and change which corresponds to the value of time.
     */
    public static float easeOut(float time, float begin, float change, float totalTime) {
        // Shifts time to -1..0 so the curve is fast at first and ends at begin + change; at half
        // time with change 100 it gives 87.5.
        time = time / totalTime - 1;
        return change * (time * time * time + 1) + begin;
    }

    /**
     * In Out Easing.
     *
     * @param time      Elapsed time.
     * @param begin     Starting value.
     * @param change    Total animation change value.
     * @param totalTime The value of time when the animation is complete (ie: seconds or frames).
     * @return The value between beginning and change which corresponds to the value of time.
     */
    public static float easeInOut(float time, float begin, float change, float totalTime) {
        // Each half takes half of change; time below 1 is the ease-in half and the rest the
        // ease-out half.
        time /= (totalTime / 2);
        change /= 2;
        if (time < 1) return change * time * time * time + begin;
        // Moves time into -1..0 for the second half; at the end this gives begin + change.
        time -= 2;
        return change * (time * time * time + 2) + begin;
    }

}
