package com.velvatra.superexplorer2.panel;

import android.content.SharedPreferences;

class Panel$28
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  final Panel panel;

  Panel$28(Panel paramPanel)
  {
    this.panel = paramPanel;
  }

  /**
   * Reacts to no preference key, so every change is ignored.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
  }
}
