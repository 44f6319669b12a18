package com.velvatra.superexplorer2.util;

import android.util.Property;

/**
 * Integer property usable with ObjectAnimator on all API levels (android.util.IntProperty is hidden).
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

	public IntProperty(String name) {
		super(Integer.class, name);
	}

	public abstract void setValue(T object, int value);

	@Override
	public final void set(T object, Integer value) {
		setValue(object, value.intValue());
	}
}
