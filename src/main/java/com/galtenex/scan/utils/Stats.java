package com.galtenex.scan.utils;

/**
 * Running mean over the last size values added (older ones drop out).
 */
public class Stats {

    private final double[] values;
    private int count;
    private int next;
    private double sum;

    public Stats(int size) {
        values = new double[size];
    }

    public void add(double value) {
        if (count == values.length) {
            sum -= values[next];
        } else {
            count++;
        }
        values[next] = value;
        sum += value;
        next = (next + 1) % values.length;
    }

    public void clear() {
        count = 0;
        next = 0;
        sum = 0;
    }

    /**
     * 0 when nothing has been added since the last clear.
     */
    public double mean() {
        return count == 0 ? 0 : sum / count;
    }
}
