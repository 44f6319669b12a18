/*
 * A LayoutInflater that sends the views it creates through a ViewFactory callback. Views arrive by
 * three paths. The first is its own onCreateView for short tag names. The second is the Factory
 * and Factory2 wrappers, which setFactory and setFactory2 put around any factory given to them.
 * The third is a private Factory2 around the context, installed once through reflection on the
 * first inflate. The constructor keeps the superclass's constructor argument array, so that
 * createCustomViewInternal can swap in a different context.
 */
package com.velvatra.superexplorer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.util.Reflection;

import org.xmlpull.v1.XmlPullParser;

class TintedLayoutInflater extends LayoutInflater {

    /**
     * Tried in order for unqualified tag names such as "TextView"; the first package that resolves
     * wins.
     */
    private static final String[] sClassPrefixList = {
            "android.widget.",
            "android.webkit.",
            "android.app."
    };

    private final ViewFactory viewFactory;
    /**
     * The superclass's own argument array, obtained by reflection; slot 0 holds the context that
     * new views are constructed with.
     */
    private Object[] constructorArgs;
    /**
     * Set once the private factory is installed, or skipped because the context is not a Factory2.
     */
    private boolean factoryInstalled = false;

    protected TintedLayoutInflater(LayoutInflater original, Context newContext, ViewFactory viewFactory) {
        super(original, newContext);
        this.viewFactory = viewFactory;

        this.constructorArgs = (Object[]) Reflection.getField(this, "mConstructorArgs");

        // Make sure that we create a custom factory adapter around any user installed factory.
        setUpLayoutFactories();
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // The clone keeps the same viewFactory. Its constructor wraps any factories copied from
        // this inflater that are not already wrappers.
        return new TintedLayoutInflater(this, newContext, viewFactory);
    }

    @Override
    public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
        // Installs the private factory before the first inflation; the flag makes later calls
        // return at once.
        setPrivateFactoryInternal();
        return super.inflate(parser, root, attachToRoot);
    }

    private void setUpLayoutFactories() {
        // An existing factory is passed back through the overridden setter, which wraps it. The
        // instanceof checks keep a wrapper from being wrapped twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getFactory2() != null && !(getFactory2() instanceof WrapperFactory2)) {
            setFactory2(getFactory2());
        }

        if (getFactory() != null && !(getFactory() instanceof WrapperFactory)) {
            setFactory(getFactory());
        }
    }

    @Override
    public void setFactory(LayoutInflater.Factory factory) {
        // Any other factory, including null, is wrapped before it reaches the superclass.
        if (!(factory instanceof WrapperFactory)) {
            super.setFactory(new WrapperFactory(factory, this, viewFactory));
        } else {
            super.setFactory(factory);
        }
    }

    @Override
    @TargetApi(11)
    public void setFactory2(LayoutInflater.Factory2 factory) {
        if (!(factory instanceof WrapperFactory2)) {
            super.setFactory2(new WrapperFactory2(factory, viewFactory));
        } else {
            super.setFactory2(factory);
        }
    }

    private void setPrivateFactoryInternal() {

        // Already tried to install the factory.
        if (this.factoryInstalled) {
            return;
        }

        // Skip on builds where the LayoutInflater private factory code isn't compatible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Skip if the context is not a factory.
        if (!(getContext() instanceof LayoutInflater.Factory2)) {
            this.factoryInstalled = true;
            return;
        }

        // The hidden setPrivateFactory method is invoked through reflection, with the context's
        // own Factory2 wrapped.
        Reflection.call(this, "setPrivateFactory", new Class[]{LayoutInflater.Factory2.class}, new Object[]{
                new PrivateWrapperFactory2((LayoutInflater.Factory2) getContext(), this, viewFactory)
        });

        this.factoryInstalled = true;
    }


    protected
    @Override
    View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        View view = null;
        // A ClassNotFoundException moves on to the next prefix. If no prefix resolves,
        // super.onCreateView is tried, and its exception propagates.
        for (String prefix : sClassPrefixList) {
            try {
                view = createView(name, prefix, attrs);
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }

        if (view == null) {
            view = super.onCreateView(name, attrs);
        }

        return this.viewFactory.onViewCreated(view);
    }

    View createCustomViewInternal(View parent, final String name, Context viewContext, AttributeSet attrs) {
        View view = null;

        // Only dotted, fully qualified names such as "com.example.MyView" are built here. Other
        // names, or a class that cannot be found, give null.
        if (name.indexOf('.') > -1) {
            final Object lastContext = this.constructorArgs[0];
            // The view is constructed with the supplied view context. The previous
            // context is restored in finally, even if createView throws.
            this.constructorArgs[0] = viewContext;
            try {
                // We don't specify a prefix in this case
                view = createView(name, null, attrs);
            } catch (ClassNotFoundException ignored) {
            } finally {
                this.constructorArgs[0] = lastContext;
            }
        }

        return view;
    }

}
