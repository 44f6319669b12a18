/*
 * Supplies the menu entry for sharing a public link: a link icon, a label and id 0. The action
 * itself and any other ExtraActionProvider members are left to subclasses. ShareSheet takes this
 * icon for its extra action button.
 */
package com.velvatra.superexplorer2.files.opening.ui;

import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.res.SEResources;

public abstract class PublicLinkActionProvider implements ExtraActionProvider {
	private MenuInterface menuInterface = new MenuInterface() {
		@Override
		public Drawable getIcon(Variant background) {
			return SEResources.get().getDrawable(R.drawable.ic_link_grey);
		}

		@Override
		public CharSequence getLabel() {
			return SEResources.get().getString(R.string.share_public_link);
		}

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
