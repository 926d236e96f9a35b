package com.evvivo.tools.listener;

public class DynamicAlphaFilter {

    private final int alpha;

    public DynamicAlphaFilter(final int alpha) throws IllegalArgumentException{
        // Alpha divides the absolute difference, so only 1 to 360 is accepted and zero never
        // reaches the division.
        if (alpha < 1 || alpha > 360) throw new IllegalArgumentException("Alpha need to be between 1 and 360");
        else this.alpha = alpha;
    }

    /**
     * Calculates the new MAG (the new average angle)
     *
     * @param val value from the new sensor read
     * @param outputVal value from the last sensor read which will be replaced by the new MAG
     */
    public void getFiltered(final float[] val, final float[] outputVal) throws IllegalArgumentException{
        for(int i = 0; i < val.length; i++){
            // The step grows with the gap, so with alpha 25 a gap of 5 moves 5/25 = 20% of the way
            // and a gap of 25 or more jumps straight to the new value; outputVal must be at least
            // as long as val.
            float fac = Math.abs(val[i] - outputVal[i]) / alpha;
            if(fac >= 1f) outputVal[i] = val[i];
            else outputVal[i] = outputVal[i] + fac * (val[i] - outputVal[i]);
        }
    }
}
