/*
 * Offers a "tap with NFC" menu entry whose icon and label come from app resources, leaving
 * onActionSelected to subclasses.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.res.SEResources;

public abstract class NFCActionProvider implements ExtraActionProvider {
	private MenuInterface menuInterface = new MenuInterface() {
		@Override
		public Drawable getIcon(Variant variant) {
			return SEResources.get().getDrawable(R.drawable.ic_nfc_grey);
		}

		@Override
		public CharSequence getLabel() {
			return SEResources.get().getString(R.string.tap_with_nfc);
		}

		// Every instance reports the same id, 0.
		@Override
		public long getId() {
			return 0;
		}
	};

	@Override
	public MenuInterface getMenuInterface() {
		return menuInterface;
	}
}
