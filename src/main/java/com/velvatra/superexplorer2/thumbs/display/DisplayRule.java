/*
 * Strategy for putting either a generated thumbnail or a fallback icon drawable into an ImageView.
 */
package com.velvatra.superexplorer2.thumbs.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.thumbs.Thumbnail;

public interface DisplayRule {
	public void displayThumbnail(Thumbnail thumb, ImageView view);
	public void displayIcon(Drawable source, ImageView to);
}
