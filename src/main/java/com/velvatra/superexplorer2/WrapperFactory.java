/*
 * Adapts a plain LayoutInflater.Factory so its result always passes through the ViewFactory.
 */
package com.velvatra.superexplorer2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

class WrapperFactory implements LayoutInflater.Factory {

    private final LayoutInflater.Factory factory;
    private final TintedLayoutInflater tintedInflater;
    private final ViewFactory viewFactory;

    public WrapperFactory(LayoutInflater.Factory factory, TintedLayoutInflater tintedInflater, ViewFactory viewFactory) {
        this.factory = factory;
        this.tintedInflater = tintedInflater;
        this.viewFactory = viewFactory;
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = this.factory.onCreateView(name, context, attrs);
        // When the wrapped factory returns null for a dotted class name, the TintedLayoutInflater
        // builds the view with the given context. Unqualified names stay null.
        if (view == null && name.indexOf('.') >= 0) {
            view = tintedInflater.createCustomViewInternal(null, name, context, attrs);
        }

        return this.viewFactory.onViewCreated(view);
    }

}
