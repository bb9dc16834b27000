/*
 * An abstract class with no fields or methods, so it carries no state or behavior of its own and
 * cannot be instantiated directly.
 */
package com.mobile.bizo.tattoolibrary;

public abstract class TattooPlaceholder {

}
