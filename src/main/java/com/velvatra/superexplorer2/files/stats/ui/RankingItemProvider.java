/*
 * Sets up detailed, portrait-sized list rows for RankingFragment, using the fragment's file system
 * as it stands when the provider is built, with a second subtitle giving each file's share of the
 * walked total.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.resizer.DetailedListResizer;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer.Orientation;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

class RankingItemProvider extends ListItemProvider {

	final RankingFragment fragment;

	public RankingItemProvider(final RankingFragment fragment) {
		super((SolidListView) fragment.listView, ListType.DETAILED,
				new DetailedListResizer(Orientation.PORTRAIT,
						ListType.DETAILED));
		this.fragment = fragment;
		setFileSystem(fragment.fileSystem);
		setListItemDecorator(new ListItemDecorator() {
			@Override
			public CharSequence getSubTitle2(SEFile f) {
				// totalSize is read each time a row is bound, not copied, so the value set in
				// onWalkerFinished is the one used.
				return Utils.formatPercent(f.getSize(), fragment.totalSize);
			}
		});
	}
}
