package com.velvatra.superexplorer2.panel;

class Panel$26
  implements Runnable
{
  final Panel panel;
  final boolean hide;
  final boolean animate;

  Panel$26(Panel paramPanel, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.panel = paramPanel;
    this.hide = paramBoolean1;
    this.animate = paramBoolean2;
  }

  @Override
  public void run()
  {
    // Hiding always wins. Without animation, an open contextual overlay in selection mode keeps
    // the FAB hidden, with animation, instead of restoring it.
    if (this.hide)
    {
      this.panel.fabOverlay.hide(false, this.animate);
      return;
    }
    if ((!this.animate) && (this.panel.contextualOverlay != null) && (this.panel.isSelectionModeEnabled()))
    {
      this.panel.fabOverlay.hide(false, true);
      return;
    }
    this.panel.fabOverlay.restore(false, this.animate);
  }
}
