/*
 * Exposes a static init entry point that does nothing.
 */
package com.mobile.bizo.tattoolibrary;

public abstract class EmptyHelper {
    public static void init() {}
}
