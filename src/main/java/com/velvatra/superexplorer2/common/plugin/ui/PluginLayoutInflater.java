/*
 * Inflates layouts with the plugin's context while keeping the host's context for style lookups,
 * then post-processes each inflated view tree. Views named without a package are tried under
 * android.widget., android.webkit. and android.app. before the base inflater's own fallback. After
 * each parser-based inflate, traverseViews walks the returned view and its descendants and parses
 * any String tag of the form key=value;key=value. A style entry pulls the attributes StyleMap
 * lists for that host style and sets them directly on the view. mStyleMap is created on the first
 * traversal and then reused by this inflater.
 */
package com.velvatra.superexplorer2.common.plugin.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.TintedContextWrapper;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

public class PluginLayoutInflater extends LayoutInflater {

    /**
     * Tried in this order, so a class name that exists under more than one of these packages
     * resolves to the first match.
     */
    private static final String[] sClassPrefixList = {
        "android.widget.",
        "android.webkit.",
        "android.app.",
    };

    private Plugin mPlugin;
    /**
     * Context of the inflater this one wraps; styles are resolved and text appearances applied
     * against it rather than against the plugin context given to super.
     */
    private Context mAppThemedContext;
    private StyleMap mStyleMap;

    public PluginLayoutInflater(Plugin plugin, LayoutInflater original) {
        // Copies the original inflater's settings but makes the plugin context this inflater's
        // own, so views it constructs receive the plugin context.
        super(original, plugin.getPluginContext());
        mPlugin = plugin;
        mAppThemedContext = original.getContext();
    }

    public static LayoutInflater from(Context context, Plugin plugin) {
        LayoutInflater original = LayoutInflater.from(context);
        return new PluginLayoutInflater(plugin, original);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Wraps the inflater obtained for newContext rather than copying this one, so newContext
        // becomes the host-themed context while the plugin is kept; the style map starts empty
        // again in the new instance.
        return from(newContext, mPlugin);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        // A ClassNotFoundException for one prefix only moves on to the next; if none yields a
        // view, the base implementation makes the last attempt and its exception propagates to the
        // caller.
        for (String prefix : sClassPrefixList) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null)
                    return view;

            } catch (ClassNotFoundException e) {
                // ignored, try next prefix
            }
        }

        return super.onCreateView(name, attrs);
    }

    @Override
    public View inflate(XmlPullParser parser, ViewGroup parent, boolean attachToRoot) {
        // When attachToRoot is true and parent is non-null the framework returns parent itself, so
        // the traversal below also covers parent's existing children and reapplies their tag
        // styles.
        View view = super.inflate(parser, parent, attachToRoot);
        traverseViews(view);
        return view;
    }

    /**
     * Depth-first, parent before children; only String tags are parsed, but children of views with
     * other tags or none are still visited.
     */
    private void traverseViews(View parent) {
        if (mStyleMap == null)
            mStyleMap = new StyleMap();

        Object tag = parent.getTag();
        if (tag != null && tag instanceof String)
            parseStyle(parent, (String) tag);

        if (parent instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
                traverseViews(((ViewGroup) parent).getChildAt(i));
    }

    private void parseStyle(View view, String tag) {
        // Example: "style=Widget.Title;textColor=x" splits into two items and the first applies
        // style Widget.Title. An item without '=', or with an empty value ("style=" splits to one
        // part), is skipped, and text after a second '=' is dropped.
        String[] items  = tag.split(";");
        for (String item : items) {
            String[] parts = item.split("=");
            if (parts.length <= 1)
                continue;
            switch (parts[0]) {
                case "style":
                    applyStyle(view, parts[1]);
                    break;

                case "textAppearance":
                case "textColor":
                case "background":
                case "icon":
                case "src":
            }
        }
    }

    private void applyTextAppearance(View view, String val) {
        String type = null;
        String id = null;
        String[] parts = val.split("/");
        if (parts.length == 0)
            return;

        if (parts.length == 1)
            id = parts[0];
        else {
            type = parts[0];
            id = parts[1];
        }

        switch (type) {

            case "attr":

        }
    }

    /**
     * Looks up the named style in the host package and reads only the attributes StyleMap lists
     * for that name, through the host-themed context. A name with no style resource (id 0), or
     * none that StyleMap lists, changes nothing.
     */
    private void applyStyle(View view, String styleName) {
        SEResources res = SEResources.get();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Style names are resolved only in the host package, whatever plugin this inflater serves.
        int resId = res.getIdentifier(styleName, "style", "com.velvatra.superexplorer2");
        if (resId == 0)
            return;

        int[] theseAttrs = mStyleMap.getForStyle(styleName);
        if (theseAttrs == null)
            return;
        // The returned array holds values only for the attributes the style actually defines.
        TypedArray array = mAppThemedContext.obtainStyledAttributes(resId, theseAttrs);

        int[] paddings = new int[4];
        boolean setPadding = false;

        // getIndex(i) is a position in theseAttrs, so theseAttrs[...] recovers the framework
        // attribute id the switch matches; attributes the style leaves unset are never visited.
        for (int i = 0, n = array.getIndexCount(); i < n; i++) {
            TypedValue v = array.peekValue(array.getIndex(i));

            switch (theseAttrs[array.getIndex(i)]) {

                case android.R.attr.textColor:
                    if (view instanceof TextView) {
                        // The raw data word is used as an ARGB colour; when Utils.isM() is true it
                        // is first passed through SEResources.getSchemeColor.
                        int color = v.data;
                        if (Utils.isM())
                            color = SEResources.getSchemeColor(color);

                        ((TextView) view).setTextColor(color);
                    }
                    break;

                case android.R.attr.textAppearance:
                    if (view instanceof TextView)
                        ((TextView) view).setTextAppearance(mAppThemedContext, v.resourceId);
                    break;

                case android.R.attr.background:
                    int backgroundRes = v.resourceId;
                    // Loaded through SEResources by resource id; when Utils.isM() is true the
                    // colour scheme is applied to the drawable before it becomes the background.
                    Drawable drawable = SEResources.get().getDrawable(backgroundRes);
                    if (Utils.isM())
                        TintedContextWrapper.applyColorScheme(drawable);

                    view.setBackgroundDrawable(drawable);
                    break;

                case android.R.attr.gravity:
                    if (view instanceof TextView)
                        ((TextView) view).setGravity(v.data);
                    break;

                case android.R.attr.padding:
                    // padding fills all four slots and each side attribute overwrites only its
                    // own, so visit order matters: padding 8 then paddingLeft 16 gives 16,8,8,8.
                    // The int cast truncates, so 10.7px becomes 10.
                    Arrays.fill(paddings, (int) v.getDimension(metrics));
                    setPadding = true;
                    break;

                case android.R.attr.paddingLeft:
                    paddings[0] = (int) v.getDimension(metrics);
                    setPadding = true;
                    break;

                case android.R.attr.paddingTop:
                    paddings[1] = (int) v.getDimension(metrics);
                    setPadding = true;
                    break;

                case android.R.attr.paddingRight:
                    paddings[2] = (int) v.getDimension(metrics);
                    setPadding = true;
                    break;

                case android.R.attr.paddingBottom:
                    paddings[3] = (int) v.getDimension(metrics);
                    setPadding = true;
                    break;

                case android.R.attr.layout_width:
                    // Layout params are edited in place and only when present; a view with none
                    // ignores the value.
                    if (view.getLayoutParams() != null)
                        view.getLayoutParams().width = getDimension(v, metrics);
                    break;

                case android.R.attr.layout_height:
                    if (view.getLayoutParams() != null)
                        view.getLayoutParams().height = getDimension(v, metrics);
                    break;

                case android.R.attr.layout_margin:
                    if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        // One layout_margin value is copied to all four margins, and only for
                        // params that support margins.
                        lp.leftMargin = lp.bottomMargin = lp.rightMargin = lp.topMargin = getDimension(v, metrics);
                    }
                    break;

                case android.R.attr.minWidth:
                    view.setMinimumWidth(getDimension(v, metrics));
                    break;

                case android.R.attr.textAllCaps:
                    if (view instanceof TextView)
                        ((TextView) view).setAllCaps(v.data != 0);
                    break;

            }

        }

        array.recycle();

        // Padding is applied once, after every attribute is read; sides the style never set are
        // written as 0, so a style with only paddingTop 4 yields setPadding(0, 4, 0, 0) and clears
        // any existing left, right and bottom padding.
        if (setPadding) {
            view.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        }

    }

    private int getDimension(TypedValue v, DisplayMetrics metrics) {
        // Dimension values are converted to whole pixels with the display metrics; any other value
        // type, such as the negative layout size constants, is returned as its raw data.
        return v.type == TypedValue.TYPE_INT_DEC ? v.data : v.type == TypedValue.TYPE_DIMENSION ? (int) v.getDimension(metrics) : v.data;
    }

}
