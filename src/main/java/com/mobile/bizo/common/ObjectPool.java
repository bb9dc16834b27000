package com.mobile.bizo.common;

import java.util.ArrayDeque;

/**
 * Thread-safe pool of reusable objects: obtain() hands out an idle object or a new one from
 * createObject(), release() takes it back. At most maxIdle idle objects are kept (0 = no limit).
 */
public abstract class ObjectPool<T> {
    protected final int maxIdle;
    protected final ArrayDeque<T> idle = new ArrayDeque<T>();
    protected int inUseCount;

    public ObjectPool(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    protected abstract T createObject();

    /** Creates count idle objects up front. */
    public synchronized void preallocate(int count) {
        for (int i = 0; i < count; i++) {
            idle.push(createObject());
        }
    }

    public synchronized T obtain() {
        T object = idle.isEmpty() ? createObject() : idle.pop();
        inUseCount++;
        return object;
    }

    public synchronized void release(T object) {
        inUseCount--;
        if (maxIdle <= 0 || idle.size() < maxIdle) {
            idle.push(object);
        }
    }

    /** Number of objects handed out and not released yet. */
    public synchronized int getInUseCount() {
        return inUseCount;
    }
}
