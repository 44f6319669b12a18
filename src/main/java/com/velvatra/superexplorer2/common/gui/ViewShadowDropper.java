package com.velvatra.superexplorer2.common.gui;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;

/**
 * Adds drop-shadow support to any Toolbar-derived (smart, floating) component.
 */
@SuppressWarnings("WeakerAccess")
public class ViewShadowDropper {
	private Drawable toolbarShadow;
	private Drawable bigShadow;
	private Rect paddingRect = new Rect();
	private Rect clipRect = new Rect();
	private int orientation;
	/**
	 * Bits: 1 left, 2 top. 0xF draws the big shadow on every side; 4 and 8 draw nothing.
	 */
	private int shadowEdges = 0; // Bit flags
	private int shadowHeight;

	public ViewShadowDropper(View toolbar, AttributeSet attrs) {
		toolbarShadow = toolbar.getResources().getDrawable(R.drawable.toolbar_shadow);
		bigShadow = SEResources.get().getDrawable(R.drawable.shadow_big);
		// The big shadow's padding is how far it reaches past the view on each side.
		bigShadow.getPadding(paddingRect);
		orientation = toolbar.getResources().getConfiguration().orientation;
		shadowHeight = toolbarShadow.getIntrinsicHeight();

		// Read the shadow edge flags from the XML attributes of the toolbar
		if(attrs != null) {
			TypedArray a = toolbar.getContext().obtainStyledAttributes(attrs, com.velvatra.superexplorer2.R.styleable.ViewShadowDropper);
			shadowEdges = a.getInt(0, 0);
			a.recycle();
		}
	}

	public void onAttachedToWindow(final View view) {
		// Parent must not clip children so the view can paint its drop-shadow outside its bounds
		ViewGroup parent = (ViewGroup) view.getParent();
			parent.setClipChildren(false);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
	}

	public void onDraw(View view, Canvas canvas) {
		int savedCount = canvas.save();

        canvas.getClipBounds(clipRect);
		//Draw shadow un-clipped such that is is fully visible
		if (shadowEdges == 0xF) {
			clipRect.left -= paddingRect.left;
			clipRect.top -= paddingRect.top;
			clipRect.right += paddingRect.right;
			clipRect.bottom += paddingRect.bottom;
			// REPLACE lets the clip grow past the view's bounds, which an intersecting op could
			// not do.
			canvas.clipRect(clipRect, Region.Op.REPLACE);

			// Draw the drop shadow
			bigShadow.setBounds(clipRect);
			bigShadow.draw(canvas);
		}
		else {
			// Negative insets grow the clip by shadowHeight on every side.
			clipRect.inset(-shadowHeight, -shadowHeight);
			canvas.clipRect(clipRect, Region.Op.REPLACE);

			// Draw the drop shadow
            if ((shadowEdges & 2) != 0) {
                // The top shadow fills the strip just above the view, with y running from
                // -shadowHeight to 0.
                toolbarShadow.setBounds(0, -shadowHeight, view.getWidth(), 0);
                toolbarShadow.draw(canvas);
            }

			// Top is drawn first because this branch rotates and translates the canvas.
			if ((shadowEdges & 1) != 0) {
				// Rotate the canvas to draw the shadow along the left edge
				toolbarShadow.setBounds(0, -shadowHeight, view.getHeight(), 0);
				canvas.rotate(-90);
				canvas.translate(-view.getHeight(), 0);
				toolbarShadow.draw(canvas);
			}

			if ((shadowEdges & 4) != 0) {
				// TODO Not supported
			}

			if ((shadowEdges & 8) != 0) {
				// TODO Not supported
			}
		}

		// Restoring undoes the clip, rotation and translation, so later drawing on this canvas is
		// unaffected.
		canvas.restoreToCount(savedCount);
	}
}
