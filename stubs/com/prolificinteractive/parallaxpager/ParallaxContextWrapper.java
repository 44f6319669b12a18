// Stand-in for com.prolificinteractive.parallaxpager.ParallaxContextWrapper (parallaxpager is not
// served); not the library's code. The library's wrapper reads parallax attributes while layouts are
// inflated; this stand-in reads none and passes everything to the base context.
package com.prolificinteractive.parallaxpager;

import android.content.Context;
import android.content.ContextWrapper;

public class ParallaxContextWrapper extends ContextWrapper {

    public ParallaxContextWrapper(Context base) {
        super(base);
    }
}
