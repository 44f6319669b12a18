/*
 * Thumbnails draw themselves into the view, while plain icons are set directly and fitted centred
 * inside the view.
 */
package com.velvatra.superexplorer2.thumbs.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvatra.superexplorer2.thumbs.Thumbnail;

public class DefaultDisplayRule implements DisplayRule {
	@Override
	public void displayThumbnail(Thumbnail thumb, ImageView view) {
		thumb.display(view);
	}

	@Override
	public void displayIcon(Drawable source, ImageView to) {
		to.setImageDrawable(source);
		to.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
}
