package com.mobile.bizo.common;

/**
 * Maps SeekBar progress to a value (e.g. a colour) and back; subclasses define map and unmap.
 */
public abstract class ColorMapper<T> {

    public abstract T map(int progress, int max);

    public abstract int unmap(T value, int max);
}
