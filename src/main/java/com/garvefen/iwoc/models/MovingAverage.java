/*
 * Keeps the last maxSize samples in a circular buffer with a running total, so each add costs
 * constant time. Example with size 3: adding 1, 2, 3 gives a total of 6; adding 4 drops the 1,
 * giving 9 and an average of 3.
 */
package com.garvefen.iwoc.models;

public class MovingAverage {

    private final int mMaxSize;
    private double[] mSamples;
    private double mTotal = 0.0;
    private int mIndex = 0;
    private int mCount = 0;

    public MovingAverage(int maxSize) {
        mMaxSize = maxSize;
        mSamples = new double[maxSize];
    }

    public void add(double x) {
        mTotal += x;
        if (mCount >= mMaxSize) {
            mTotal -= mSamples[mIndex];
        } else {
            mCount++;
        }
        mSamples[mIndex++] = x;
        if (mIndex >= mMaxSize) {
            mIndex = 0;
        }
    }

    public void setAverage(double average) {
        mTotal = mMaxSize * average;
        for (int i = 0; i < mMaxSize; i++) {
            mSamples[i] = average;
        }
        mCount = mMaxSize;
    }

    public double getAverage() {
        // Divides by the count of samples actually held. With none held, 0.0 / 0 gives NaN.
        return mTotal / mCount;
    }

    public int getMaxSize() { return mMaxSize; }

}
