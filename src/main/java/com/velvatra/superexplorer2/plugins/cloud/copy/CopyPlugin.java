/*
 * Registers the Copy plugin. getInterface builds a new CopyInterface for any identifier, and
 * getInterfaceCount reports one interface for every type.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

public class CopyPlugin extends LocalPlugin {

	/**
	 * Consumer credentials that CopyAuthFragment uses to build the OAuth consumer.
	 */
	public static final String KEY = "YOUR_COPY_CONSUMER_KEY";
	public static final String SECRET = "YOUR_COPY_CONSUMER_SECRET";

	@Override
	protected String getPluginName() {
		return "Copy";
	}

	@Override
	public PluginInterface getInterface(Identifier id) {
		return new CopyInterface(this, id);
	}

	@Override
	public int getTypes() {
		return 4;
	}

	@Override
	public int getInterfaceCount(int type) {
		return 1;
	}
}
