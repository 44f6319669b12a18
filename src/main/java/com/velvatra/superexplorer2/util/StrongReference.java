/*
 * Mutable holder for one value, null until setObject is called.
 */
package com.velvatra.superexplorer2.util;

public class StrongReference<T> {

    private T value;

    public T get() {
        return value;
    }

    public void setObject(T value) {
        this.value = value;
    }

}
