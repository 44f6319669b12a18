/*
 * Reuses the shared wizard login fragment under this plugin's package, adding nothing.
 */
package com.velvatra.superexplorer2.plugins.network;

public class LoginFragment extends com.velvatra.superexplorer2.common.wizard.ui.LoginFragment {
}
