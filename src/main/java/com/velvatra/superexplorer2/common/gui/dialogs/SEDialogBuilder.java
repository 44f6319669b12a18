/*
 * Inflates a dialog layout once in the constructor and fills its title, message, custom view, list
 * and up to three buttons through chained setters that each return this. The root view, the
 * current customView and buttonCount are shared by all setters. build() should come last: it hides
 * the panels left empty and centres a lone button. buildDialog() places that result in a new
 * SEDialog. buttonCount grows on every button setter call, so setting the same button twice counts
 * as two buttons.
 */
package com.velvatra.superexplorer2.common.gui.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

public class SEDialogBuilder {

    private int buttonCount;
    private View root;
    private View customView;

    public SEDialogBuilder(Context context) {
        this(context, R.layout.dialog);
    }

    /**
     * The layout is inflated with no parent and is attached later, for example by
     * SEDialog.setContentView in buildDialog().
     */
    public SEDialogBuilder(Context context, int layout) {
        super();
        root = LayoutInflater.from(context).inflate(layout, null);
    }

    public SEDialogBuilder setTitle(CharSequence title) {
        ((TextView) root.findViewById(R.id.alertTitle)).setText(title);
        return this;
    }

    public SEDialogBuilder setTitle(int title) {
        ((TextView) root.findViewById(R.id.alertTitle)).setText(title);
        return this;
    }

    /**
     * The content panel is made visible here only when a custom view was set earlier; otherwise
     * its visibility is left as the layout defines it.
     */
    public SEDialogBuilder setMessage(CharSequence message) {
        ((TextView) root.findViewById(R.id.message)).setText(message);
        if (customView != null)
            root.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
        return this;
    }

    public SEDialogBuilder setMessage(int message) {
        return setMessage(SEApp.getRes().getText(message));
    }

    /**
     * This does nothing before setView, because it needs a custom view. It clears the side margins
     * of the R.id.content view, not those of the custom view itself.
     */
    public SEDialogBuilder removeViewMargins() {
        if (customView != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.findViewById(R.id.content).getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
        return this;
    }

    /**
     * Like removeViewMargins, but both side margins become the margin_compact dimension in pixels.
     */
    public SEDialogBuilder shrinkViewMargins() {
        if (customView != null) {
            int padding = SEResources.get().getDimensionPixelSize(R.dimen.margin_compact);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.findViewById(R.id.content).getLayoutParams();
            lp.leftMargin = padding;
            lp.rightMargin = padding;
        }
        return this;
    }

    /**
     * Each call adds one more child to customPanel and replaces customView. The message gets 16 dp
     * of bottom padding so it sits apart from the custom view.
     */
    public SEDialogBuilder setView(View view) {
        // Views that do not scroll on their own are wrapped in a ScrollView
        if (view instanceof AbsListView || view instanceof ScrollView) {
            customView = view;
        } else {
            ScrollView scrollView = new ScrollView(view.getContext());
            scrollView.addView(view);
            customView = scrollView;
        }

        ((ViewGroup) root.findViewById(R.id.customPanel)).addView(customView);

        root.findViewById(R.id.message).setPadding(0, 0, 0, ResUtils.convertDpToPx(16));
        return this;
    }

    /**
     * With attachToRoot set to true, inflate returns the parent, so customView becomes customPanel
     * itself and the layout is not wrapped in a ScrollView.
     */
    public SEDialogBuilder setView(int id) {
        customView = LayoutInflater.from(root.getContext()).inflate(id, (ViewGroup) root.findViewById(R.id.customPanel), true);
        root.findViewById(R.id.message).setPadding(0, 0, 0, ResUtils.convertDpToPx(16));
        return this;
    }

    public SEDialogBuilder setPositiveButton(View.OnClickListener action) {
        return setPositiveButton(R.string.ok, action);
    }

    public SEDialogBuilder setPositiveButton(int caption, View.OnClickListener action) {
        return setPositiveButton(root.getResources().getText(caption), action);
    }

    /**
     * The positive button is button1 and is made visible here, so a button left unset keeps
     * whatever visibility the layout gives it.
     */
    public SEDialogBuilder setPositiveButton(CharSequence caption, View.OnClickListener action) {
        TextView button = (TextView) root.findViewById(R.id.button1);
        button.setVisibility(View.VISIBLE);
        button.setText(caption);
        button.setOnClickListener(action);
        ++buttonCount;
        return this;
    }

    /**
     * This only recolours button1 with the accent colour; it neither shows the button nor sets an
     * action.
     */
    public SEDialogBuilder promotePositiveButton() {
        TextView button = (TextView) root.findViewById(R.id.button1);
        button.setTextColor(SEResources.getAccentColor());
        return this;
    }

    public SEDialogBuilder setNegativeButton(View.OnClickListener action) {
        return setNegativeButton(R.string.cancel, action);
    }

    public SEDialogBuilder setNegativeButton(int caption, View.OnClickListener action) {
        return setNegativeButton(root.getResources().getText(caption), action);
    }

    public SEDialogBuilder setNegativeButton(CharSequence caption, View.OnClickListener action) {
        TextView button = (TextView) root.findViewById(R.id.button2);
        button.setVisibility(View.VISIBLE);
        button.setText(caption);
        button.setOnClickListener(action);
        ++buttonCount;
        return this;
    }

    public SEDialogBuilder setNeutralButton(int caption, View.OnClickListener action) {
        return setNeutralButton(root.getResources().getText(caption), action);
    }

    /**
     * The neutral button is shown by making its parent visible, not the button itself.
     */
    public SEDialogBuilder setNeutralButton(CharSequence caption, View.OnClickListener action) {
        TextView button = (TextView) root.findViewById(R.id.button3);
        ((View) button.getParent()).setVisibility(View.VISIBLE);
        button.setText(caption);
        button.setOnClickListener(action);
        ++buttonCount;
        return this;
    }

    /**
     * The icon is drawn at the start of the button and any caption is left as it is.
     */
    public SEDialogBuilder setNeutralButton(Drawable icon, View.OnClickListener action) {
        TextView button = (TextView) root.findViewById(R.id.button3);
        ((View) button.getParent()).setVisibility(View.VISIBLE);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        button.setOnClickListener(action);
        ++buttonCount;
        return this;
    }

    /**
     * An existing list with id android.R.id.list is reused, so repeated calls only swap the
     * adapter and listener. Otherwise a list without dividers or a scroll bar is created and
     * passed to setView, which adds it without a ScrollView because it is an AbsListView.
     */
    public SEDialogBuilder setAdapter(BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        ListView list = (ListView) root.findViewById(android.R.id.list);
        if (list == null) {
            list = new ListView(root.getContext());
            list.setId(android.R.id.list);
            list.setDividerHeight(0);
            list.setVerticalScrollBarEnabled(false);
            setView(list);
        }

        list.setOnItemClickListener(listener);
        list.setAdapter(adapter);
        return this;
    }

    /** Hides the empty title, message and button panels */
    public View build() {
        TextView alertTitle = (TextView) root.findViewById(R.id.alertTitle);
        // The layout may have no title view, hence the null check. When the title exists but is
        // empty, the title's parent panel is hidden.
        if (alertTitle != null && alertTitle.getText().length() == 0)
            ((View) alertTitle.getParent()).setVisibility(View.GONE);

        TextView messageView = ((TextView) root.findViewById(R.id.message));
        // When a custom view is present and the message is empty, the whole content panel is
        // hidden so that only the custom view shows.
        if (customView != null && messageView.getText().length() == 0)
            root.findViewById(R.id.contentPanel).setVisibility(View.GONE);

        // For example, one setPositiveButton call gives a count of 1, so the panel is centred.
        // Adding a negative button gives 2, and the layout's own gravity stays.
        if (buttonCount == 0)
            root.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
        else if (buttonCount == 1) {
            ((LinearLayout) root.findViewById(R.id.buttonPanel)).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        return root;
    }

    public SEDialog buildDialog() {
        // The dialog uses the context given to the constructor.
        SEDialog dialog = new SEDialog(root.getContext());
        dialog.setContentView(build());
        return dialog;
    }
}
