/*
 * Base class for header views: subclasses build a view with the shared inflater in onCreateView
 * and fill it for a given section in onPrepareView.
 */
package com.velvatra.superexplorer2.common.ordering.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderViewProvider {

  protected LayoutInflater inflater;

  public HeaderViewProvider(Context context) {
    inflater = LayoutInflater.from(context);
  }

  public abstract View onCreateView(ViewGroup parent);

  public abstract void onPrepareView(View view, Section section);

  /**
   * Headers are not clickable unless a subclass overrides this.
   */
  public boolean allowsClick() {
    return false;
  }
}
