/*
 * Decorates a Factory2 so both onCreateView variants pass the wrapped factory's result, even null,
 * to the ViewFactory before returning it. Unlike WrapperFactory, it never builds a view itself.
 */
package com.velvatra.superexplorer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class WrapperFactory2 implements LayoutInflater.Factory2 {

    /**
     * These fields are protected so PrivateWrapperFactory2 can call the same factory and callback
     * in its fallback path.
     */
    protected final LayoutInflater.Factory2 factory2;
    protected final ViewFactory viewFactory;

    public WrapperFactory2(LayoutInflater.Factory2 factory2, ViewFactory viewFactory) {
        this.factory2 = factory2;
        this.viewFactory = viewFactory;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return this.viewFactory.onViewCreated(factory2.onCreateView(name, context, attrs));
    }

    @Override
    public View onCreateView(View viewParent, String name, Context context, AttributeSet attrs) {
        return this.viewFactory.onViewCreated(this.factory2.onCreateView(viewParent, name, context, attrs));
    }
}
