package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.filesystem.SEFile;

/**
 * Callback for the Panel to respond to user interaction.
 */
public interface Panel$PanelCallback
{

	public abstract void onFocus(Panel panel);

	/**
	 * Gets the panel as well as the file, so one callback can serve several panels.
	 */
	public abstract boolean onFileClick(Panel panel, SEFile file);

	public abstract void onBurgerClick();
}
