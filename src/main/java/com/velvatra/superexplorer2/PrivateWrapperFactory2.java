package com.velvatra.superexplorer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Subclass of WrapperFactory2 installed as the inflater's private factory;
 * falls back to creating custom views itself when the wrapped factory returns null.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class PrivateWrapperFactory2 extends WrapperFactory2 {

    private final TintedLayoutInflater tintedInflater;

    public PrivateWrapperFactory2(LayoutInflater.Factory2 factory2, TintedLayoutInflater tintedInflater, ViewFactory viewFactory) {
        super(factory2, viewFactory);
        this.tintedInflater = tintedInflater;
    }

    @Override
    public View onCreateView(View viewParent, String name, Context context, AttributeSet attrs) {
        View view = this.factory2.onCreateView(viewParent, name, context, attrs);
        // Unlike the base class, this falls back to building the view itself when the context's
        // factory returns null. Names without a dot still yield null here.
        if (view == null) {
            view = tintedInflater.createCustomViewInternal(viewParent, name, context, attrs);
        }

        return this.viewFactory.onViewCreated(view);
    }

}
