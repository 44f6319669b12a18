/*
 * Describes an extra action that supplies its own menu entry and reacts when that entry is picked.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import com.velvatra.superexplorer2.common.interfaces.MenuInterface;

public interface ExtraActionProvider {
	MenuInterface getMenuInterface();
	void onActionSelected();
}
