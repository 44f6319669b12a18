/*
 * Adapter that lists per-type file statistics for TypeStatFragment in detailed list rows. Each row
 * shows a type name, the file count and total size, that size's share of the fragment's overall
 * total, and an icon looked up from a placeholder file whose name carries a typical extension for
 * that type. Null entries in the input array are dropped, so positions count only the stats that
 * are present.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer;
import com.velvatra.superexplorer2.common.plugin.interfaces.IconSetPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.stats.FileTypeStat.Stat;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

class StatAdapter extends BaseAdapter {

	final TypeStatFragment fragment;
	private List<Stat> items;
	private IconSetPlugin iconSet;
	private ListItemViewHolder viewHolder;
	private ListResizer resizer;

	public StatAdapter(TypeStatFragment fragment, Context context, Stat[] items) {
		this.fragment = fragment;
		// A single view holder is reused for every row. setConvertView in getView rebinds it to
		// the row currently being drawn.
		viewHolder = new ListItemViewHolder(context, R.layout.list_item_detailed);
		this.items = new ArrayList<>();
		for (Stat stat : items) {
			if (stat != null) {
				this.items.add(stat);
			}
		}
		iconSet = ThumbnailManager.getInstance().getIconSet();
		// The row sizing follows the orientation at construction time and is not updated if the
		// orientation changes later.
		resizer = ListResizer.forList(ListType.DETAILED,
				SEResources.get().getConfiguration().orientation);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Stat getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = viewHolder.setConvertView(convertView, parent);
		Stat stat = getItem(position);

		viewHolder.getTextView(R.id.title).setText(extractTypeName(stat.type));
		viewHolder
				.getTextView(R.id.subtitle1)
				.setText(
						ResUtils.getQuantity(R.plurals.files_count, stat.count)
								+ ", " + Utils.formatSize(stat.totalSize));

		// The share is taken against fragment.stats' total at bind time, so the fragment's stats
		// must be set before the list draws.
		String percent = Utils.formatPercent(stat.totalSize,
				fragment.stats.getTotalSize());
		viewHolder.getTextView(R.id.subtitle2).setText(percent);

		viewHolder.getImageView(R.id.image)
				.setImageDrawable(iconSet.getIcon(getFakeFile(stat.type)));
		resizer.apply(convertView);

		return convertView;
	}

	// Type codes: 0 images, 1 audio, 2 video, 3 documents, 4 archives
	String extractTypeName(int type) {
		String res;
		switch (type) {
		case 0:
			res = ResUtils.getString(R.string.images);
			break;

		case 1:
			res = ResUtils.getString(R.string.music);
			break;

		case 2:
			res = ResUtils.getString(R.string.videos);
			break;

		case 3:
			res = ResUtils.getString(R.string.documents);
			break;

		case 4:
			res = ResUtils.getString(R.string.archive_files);
			break;

		// Any code outside 0 to 4 falls back to the "other types" label.
		default:
			res = ResUtils.getString(R.string.other_types);
			break;
		}

		return res;
	}

	/**
	 * Returns a new SEFile whose name is only an extension matching the type code, used purely for
	 * icon lookup. Unknown codes get an empty name.
	 */
	SEFile getFakeFile(int type) {
		SEFile file;
		switch (type) {
		case 0:
			file = new SEFile().setName(".jpg");
			break;

		case 1:
			file = new SEFile().setName(".mp3");
			break;

		case 2:
			file = new SEFile().setName(".mp4");
			break;

		case 3:
			file = new SEFile().setName(".txt");
			break;

		case 4:
			file = new SEFile().setName(".zip");
			break;

		default:
			file = new SEFile().setName("");
			break;
		}

		return file;
	}
}
