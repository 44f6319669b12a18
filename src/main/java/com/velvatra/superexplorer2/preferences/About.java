/*
 * An empty preference fragment with no preferences or behavior of its own.
 */
package com.velvatra.superexplorer2.preferences;

import android.preference.PreferenceFragment;

public class About extends PreferenceFragment
{
}
