/*
 * Plugin category for file aggregator plugins, built with type 8 and the toolbox header string as
 * its title, with order 6.
 */
package com.velvatra.superexplorer2.common.plugin;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Tools category
 */
public class ToolsCategory extends PluginCategory<FileAggregatorPlugin> {

    public ToolsCategory() {
        super(8, ResUtils.getString(R.string.toolbox_header));
    }

    @Override
    public int getOrder() {
        return 6;
    }
}
