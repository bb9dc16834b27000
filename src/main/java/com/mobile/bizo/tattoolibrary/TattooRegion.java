/*
 * Holds a named rectangle with integer kind, variant and level in final fields. The shorter
 * constructors chain down, defaulting variant to -1 and level to the variant's value. isValid
 * checks only that name and bounds are non-null.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.RectF;

public class TattooRegion {
	public final String name;
	public final RectF bounds;
	public final int kind;
	public final int variant;
    public final int level;

	public TattooRegion(String name, RectF bounds, int kind) {
		this(name, bounds, kind, -1);
	}

    public boolean isValid() {
        return name != null && bounds != null;
    }
	
	public TattooRegion(String name, RectF bounds, int kind, int variant) {
        this(name, bounds, kind, variant, variant);
	}

    public TattooRegion(String name, RectF bounds, int kind, int variant, int level) {
        this.name = name;
        this.bounds = bounds;
        this.kind = kind;
        this.variant = variant;
        this.level = level;
    }

}
