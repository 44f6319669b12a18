package com.velvatra.superexplorer2.panel;

import android.content.Context;
import android.view.View;

import com.velvatra.superexplorer2.common.gui.drag.DragShadowBuilder;

import java.util.List;

/**
 * Drag shadow that draws one layer per dragged view, in list order. Layer indexes run from 0 to
 * size minus 1.
 */
class Panel$17 extends DragShadowBuilder
{
  final Panel panel;
  final List views;

  Panel$17(Panel paramPanel, Context paramContext, List paramList)
  {
    super(paramContext);
    this.panel = paramPanel;
    this.views = paramList;
  }

  @Override
  public int getLayersCount()
  {
    return this.views.size();
  }

  @Override
  public View getLayerSource(int paramInt)
  {
    return (View)this.views.get(paramInt);
  }
}
