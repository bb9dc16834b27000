package com.mobile.bizo.common;

/**
 * Maps SeekBar progress 0..maxProgress onto min..max piecewise linearly: the first half of the bar
 * covers min..mid, the second half mid..max. E.g. (-255, 0, 255) with max 100: 25 gives -127.5.
 */
public class ZoomMapper {
    protected float min;
    protected float mid;
    protected float max;

    public ZoomMapper(float min, float mid, float max) {
        this.min = min;
        this.mid = mid;
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMid(float mid) {
        this.mid = mid;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float fromProgress(int progress, int maxProgress) {
        float half = maxProgress / 2f;
        if (progress <= half) {
            return min + (mid - min) * progress / half;
        }
        return mid + (max - mid) * (progress - half) / (maxProgress - half);
    }

    /** Inverse of fromProgress, rounded and clamped to 0..maxProgress. */
    public int toProgress(float value, int maxProgress) {
        float half = maxProgress / 2f;
        float progress = value <= mid ? (mid == min ? half : half * (value - min) / (mid - min)) : (max == mid ? half : half + (maxProgress - half) * (value - mid) / (max - mid));
        return Math.max(0, Math.min(maxProgress, Math.round(progress)));
    }
}
