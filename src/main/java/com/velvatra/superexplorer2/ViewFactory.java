/*
 * A callback that receives each created view, possibly null, and returns the view to use.
 */
package com.velvatra.superexplorer2;

import android.view.View;

interface ViewFactory {

    public View onViewCreated(View view);

}
