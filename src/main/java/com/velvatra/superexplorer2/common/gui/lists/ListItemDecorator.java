package com.velvatra.superexplorer2.common.gui.lists;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.Utils;

/**
 * Fills a list row for a file: title, up to three subtitles and the thumbnail. Plugins override
 * the subtitle getters or the thumbnail display for their own files.
 */
public class ListItemDecorator {

    protected ThumbnailManager mThumbnailManager = ThumbnailManager.getInstance();

    /** Lower-case filter text highlighted in titles, or null. */
    private String span;

    /**
     * Sets the text to highlight in titles (the quick filter text); null or empty clears it.
     */
    public void setSpan(String filterText) {
        span = filterText == null || filterText.length() == 0 ? null : filterText.toLowerCase();
    }

    public void setDetails(ListItemProvider provider, SEFile file) {
        ListItemViewHolder holder = provider.getViewHolder();
        TextView title = holder.getTextView(R.id.title);
        if (title != null) {
            title.setText(getTitle(file));
        }
        setSubtitle(holder.getTextView(R.id.subtitle1), getSubtitle1(file), false);
        setSubtitle(holder.getTextView(R.id.subtitle2), getSubTitle2(file), false);
        setSubtitle(holder.getTextView(R.id.subtitle3), getSubTitle3(file), true);
    }

    private static void setSubtitle(TextView view, CharSequence text, boolean hideWhenEmpty) {
        if (view == null) {
            return;
        }
        view.setText(text);
        if (hideWhenEmpty) {
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    protected CharSequence getTitle(SEFile file) {
        String name = file.getDisplayName();
        if (span == null || name == null) {
            return name;
        }
        int start = name.toLowerCase().indexOf(span);
        if (start < 0) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        text.setSpan(new ForegroundColorSpan(SEResources.getMainColor()), start, start + span.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** Size, item count or "directory". */
    protected CharSequence getSubtitle1(SEFile file) {
        return file.getFormattedSize();
    }

    /** Date of the last change. */
    protected CharSequence getSubTitle2(SEFile file) {
        return file.getTimestamp() > 0 ? Utils.formatDateTime(file.getTimestamp()) : null;
    }

    /** Extra line, hidden when null. */
    protected CharSequence getSubTitle3(SEFile file) {
        return null;
    }

    public void displayThumbnail(ListItemProvider provider, SEFile file) {
        ImageView image = provider.getViewHolder().getImageView(R.id.image);
        if (image != null) {
            mThumbnailManager.displayThumbnail(file, provider.getFileSystem(), image, provider.getDisplayRule());
        }
    }
}
