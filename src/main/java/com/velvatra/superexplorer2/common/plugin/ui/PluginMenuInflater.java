/*
 * Declares an empty class with no fields or methods.
 */
package com.velvatra.superexplorer2.common.plugin.ui;

public class PluginMenuInflater {

}
