/*
 * Drawer category listing every interface of one plugin type that installed plugins offer. The
 * constructor marks the category as loading and asks the plugin registry asynchronously. The
 * callback turns each plugin's matching interfaces into Items and passes them to setData. Rows are
 * drawn with a holder that is only created in onAttach, so items must not be rendered before the
 * category is attached.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.panel.drawer.Category;

import java.util.ArrayList;
import java.util.List;

public abstract class PluginCategory<T extends MenuInterface> extends Category<PluginCategory.Item>
{
	/**
	 * Pairs a plugin interface with its identifier. It defines no equals or hashCode, so the icon
	 * cache treats each instance as a separate key.
	 */
	public static class Item {
		public MenuInterface mPlugin;
		public Identifier mIdentifier;
		
		public Item(MenuInterface plugin, Identifier identifier) {
			mPlugin = plugin;
			mIdentifier = identifier;
		}
	}
	
	int mPluginType;
	private String mLabel;
	private ListItemViewHolder mHolder;
	
	public PluginCategory(final int pluginType, String label) {
		mPluginType = pluginType;
		mLabel = label;
		
		// Loading stays true until the registry callback runs, which may happen after the
		// constructor has returned.
		setLoading(true);
		PluginRegistry.getInstance().getPlugins(mPluginType, new AsyncReturn<List<Plugin>>() {
			public void onReturn(List<Plugin> plugins) {
				setLoading(false);
				
				final ArrayList<Item> list = new ArrayList<Item>();
				// One plugin can expose several interfaces of the type, and each becomes its own
				// row. An empty result still clears loading and sets an empty list.
				for (Plugin plugin: plugins) {
					plugin.iterateInterfaces(mPluginType, new Plugin.InterfaceIterator<PluginInterface>() {
						@Override
						public void onIterate(PluginInterface p) {
							list.add(new Item((T) p, p.getIdentifier()));
						}
					});
				}
				setData(list);
			}
		});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mHolder = new ListItemViewHolder(context, R.layout.list_item_iconic_drawer);
	}
	
	@Override
	public String getTitle() {
		return mLabel;
	}
	
	@Override
	public int getCollapseItemCount() {
		return getRealItemCount();
	}
	
	@Override
	protected View getItemView(Item item, View convertView, ViewGroup parent)
	{
		// mHolder is only assigned in onAttach, so binding a row before attachment would
		// dereference null.
		convertView = mHolder.setConvertView(convertView, parent);
		
		mHolder.getTextView(R.id.title).setText(item.mPlugin.getLabel());
		
		// Each Item's dark-variant icon is wrapped in a circle background once and reused on later
		// binds of the same Item.
		Drawable background = mIconCache.get(item);
		if (background == null) {
			background = new CircleBackgroundDrawable(item.mPlugin.getIcon(MenuInterface.Variant.DARK), getContext());
			mIconCache.put(item, background);
		}
		
		mHolder.getImageView(R.id.image).setImageDrawable(background);
		
		return convertView;
	}
}
