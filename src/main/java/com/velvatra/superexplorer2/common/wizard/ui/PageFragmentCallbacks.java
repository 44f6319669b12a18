package com.velvatra.superexplorer2.common.wizard.ui;

import com.velvatra.superexplorer2.common.wizard.model.Page;

/**
 * Lets a wizard fragment look up its page by key.
 */
public interface PageFragmentCallbacks {
	/**
	 * Returns the page with the given key.
	 */
    Page onGetPage(String key);
}
