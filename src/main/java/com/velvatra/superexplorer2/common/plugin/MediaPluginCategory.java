/*
 * Groups FILE_AGGREGATOR plugins under the collections header string and reports 5 as the
 * category's order.
 */
package com.velvatra.superexplorer2.common.plugin;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.util.ResUtils;

public class MediaPluginCategory extends PluginCategory<FileAggregatorPlugin> {
	public MediaPluginCategory() {
		super(Plugin.FILE_AGGREGATOR, ResUtils.getString(R.string.collections_header));
	}

	@Override
	public int getOrder() {
		return 5;
	}
}
