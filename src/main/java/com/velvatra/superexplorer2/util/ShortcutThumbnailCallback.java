/*
 * Completes a shortcut intent once ThumbnailManager has the file's thumbnail. The thumbnail is
 * drawn into a launcher icon and attached as the shortcut icon, and the intent is passed to the
 * waiting AsyncReturn. On failure only a toast is shown, and the AsyncReturn is never called.
 */
package com.velvatra.superexplorer2.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.thumbs.Thumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailCallback;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

final class ShortcutThumbnailCallback implements ThumbnailCallback {
	final Context context;
	final Intent intent;
	final AsyncReturn<Intent> callback;

	ShortcutThumbnailCallback(Context context, Intent intent, AsyncReturn<Intent> callback) {
		this.context = context;
		this.intent = intent;
		this.callback = callback;
	}

	@Override
	public void onThumbnailCreated(Thumbnail thumbnail) {
		Bitmap result = Utils.createLauncherIcon(context, thumbnail.getDrawable());
		// The intent is delivered whether or not an icon bitmap was attached.
		if (result != null) {
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, result);
		}
		callback.onReturn(intent);
	}

	@Override
	public void onFail() {
		Toast.makeText(context, R.string.shortcut_not_created, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean putInCache() {
		return false;
	}

	@Override
	public ThumbnailManager.Quality getQuality() {
		return ThumbnailManager.Quality.MEDIUM;
	}
}
