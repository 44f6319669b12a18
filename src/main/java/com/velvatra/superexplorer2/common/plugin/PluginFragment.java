/*
 * Base fragment for plugin screens hosted by a PluginActivity. The plugin, its identifier and its
 * interface are all read from the host activity. These getters throw IllegalStateException when
 * the fragment is detached, and a ClassCastException if the host is a different activity type.
 * View and menu creation are final and forward to plugin hooks, passing inflaters bound to the
 * plugin.
 */
package com.velvatra.superexplorer2.common.plugin;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.common.plugin.ui.PluginLayoutInflater;

public abstract class PluginFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public Plugin getPlugin() {
		if (getActivity() == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return ((PluginActivity) getActivity()).getPlugin();
	}
	
	public Identifier getPluginIdentifier() {
		if (getActivity() == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return ((PluginActivity) getActivity()).getPluginIdentifier();
	}
	public Object getPluginInterface() {
		if (getActivity() == null) {
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		}
		return ((PluginActivity) getActivity()).getPluginInterface();
	}
	
	/**
	 * There is no explicit check here, but a detached call still fails inside getPlugin with the
	 * same exception.
	 */
	public Resources getPluginResources() {
		return getPlugin().getPluginResources();
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The supplied inflater is ignored and replaced by one built on the plugin's context, so
		// menu resources resolve against the plugin package.
		onCreatePluginOptionsMenu(menu, new MenuInflater(getPlugin().getPluginContext()));
	}
	
	/**
	 * Empty by default, so subclasses add menu items only by overriding it.
	 */
	public void onCreatePluginOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses implement onCreatePluginView instead and receive an inflater that wraps the
		// host's one together with the plugin.
		return onCreatePluginView(createLayoutInflater(inflater), container, savedInstanceState);
	}
	
	PluginLayoutInflater createLayoutInflater(LayoutInflater inflater) {
		return new PluginLayoutInflater(getPlugin(), inflater);
	}
	
	public abstract View onCreatePluginView(PluginLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
