/*
 * Builds the breadcrumb tabs shown in a BreadcrumbStrip for an explorer's current directory, and
 * turns tab and root-switch taps into listener calls. The segments list holds one tab per path
 * level. Index 0 is always the RootSegment created by setFirstSegment, and currentIndex marks the
 * highlighted tab. updatePathView rebuilds the first segment, walks the directory path relative to
 * its root, and reuses matching segments or appends new ones. It then colours the current tab and
 * keeps deeper segments left over from earlier navigation. The helper listeners and
 * BreadcrumbTabProvider read and write currentIndex and segments directly, so those fields are
 * shared package state.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.BreadcrumbStrip;
import com.velvatra.superexplorer2.common.gui.SEListPopupWindow;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.search.SearchExplorer;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Breadcrumb {
    /**
     * Index into segments of the active tab. updatePathView sets it to the number of non-empty
     * path components, and a tab click sets it to the tapped position.
     */
    int currentIndex;
    /**
     * Segments past currentIndex are kept from earlier, deeper navigation so the user can jump
     * forward again. They are drawn in the normal colour.
     */
    List<Segment> segments = new ArrayList<>();
    /**
     * Hashcode of the explorer getting displayed
     */
    private int explorerHash;
    private BreadcrumbStrip strip;
    Context context;
    BreadcrumbListener listener;

    private LayoutInflater inflater;

    final int normalTextColor;
    final int activeTextColor;
    private int actionBarHeight;
    private int marginDefault;
    private int itemPadding;
    private int tabHeight;

    /**
     * Each listener object is created once and shared by every view it is attached to.
     */
    private View.OnClickListener rootSwitchClickListener = new RootSwitchClickListener(this);

    private BreadcrumbStrip.TabClickListener tabClickListener = new BreadcrumbTabClickListener(this);

    private AdapterView.OnItemClickListener rootItemClickListener = new RootItemClickListener(this);

    public Breadcrumb(Context context,
                      BreadcrumbStrip strip,
                      BreadcrumbListener listener)
    {
        this.strip = strip;
        this.strip.setTabClickListener(tabClickListener);

        this.context = context;
        this.listener = listener;

        inflater = LayoutInflater.from(this.context);

        // various colors and sizes
        normalTextColor = context.getResources().getColor(R.color.text_tertiary_dark);
        activeTextColor = Color.WHITE;
        actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
        marginDefault = context.getResources().getDimensionPixelSize(R.dimen.margin_default);
        itemPadding = context.getResources().getDimensionPixelSize(R.dimen.listItemPaddingCompact);
        tabHeight = context.getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
    }

    public void setBackgroundColor(int color) {
        strip.setBackgroundColor(color);
    }


    /**
     * Must run after every directory or explorer change. It resets currentIndex to 0 so that
     * removeInvalidSegments and appendSegment treat the root as the last valid segment while the
     * path is rebuilt.
     */
    public void updatePathView(Explorer explorer) {
        CharSequence title;
        String path;
        currentIndex = 0;
        // With currentIndex at 0 this drops every segment after the root, so a new explorer never
        // reuses another explorer's tabs.
        if (explorerHash != explorer.hashCode()) {
            removeInvalidSegments(); // new content, remove all child views
        }
        explorerHash = explorer.hashCode();
        SEFile root = explorer.getCurrentRoot();
        Explorer.DirectoryInfo info = explorer.getCurrentDirectory();

        if (explorer instanceof SearchExplorer) {
            // always show the query in case of search explorer
            title = explorer.getLabel();
        } else if (root != null && !Utils.isStringEmpty(root.getDisplayName())) {
            // root has a name, show it instead of label
            title = root.getDisplayName();
        } else {
            // default is to show explorer label
            title = explorer.getLabel();
        }

        StringBuilder pathText;
        RootSegment rootSegment;

        // Without a root or a current directory, the breadcrumb shows only the title segment.
        if (root != null && info != null) {
            String currentPath = info.directory.getPath();

            // Local file systems outside search are split from their storage device, so the first
            // tab names the storage rather than the explorer root.
            if (!(explorer instanceof SearchExplorer) &&
                    explorer.getFileSystem().getLocationType() == SEFile.LocationType.LOCAL)
            {
                LocalStorage storage = StorageManager.getInstance().getStorageDeviceForPath(currentPath);

                // path relative to the storage root
                path = currentPath.replaceFirst(Pattern.quote(storage.getPath()), "");
                // we should construct path start from root dir
                pathText = new StringBuilder(storage.getPath());
                // set first segment (storage name)
                rootSegment = setFirstSegment(storage.getLabel(), storage.getPath());

            } else {
                // relative path to root
                path = currentPath.replaceFirst(Pattern.quote(root.getPath()), "");
                pathText = new StringBuilder(root.getPath());
                // title as the name of first segment
                rootSegment = setFirstSegment(title, null);
            }

            // root is "/", clear it to avoid a double slash
            if (pathText.length() == 1) {
                // For a root of "/" the builder is emptied, so the first append yields "/DCIM"
                // rather than "//DCIM".
                pathText.setLength(0);
            }

        } else {
            path = "";
            // empty path
            pathText = new StringBuilder();
            // title as the name of first segment
            rootSegment = setFirstSegment(title, null);
        }

        setupRootSwitcher(rootSegment, explorer);

        // Example: storage "/storage/emulated/0" and directory "/storage/emulated/0/DCIM/Camera"
        // give path "/DCIM/Camera", which splits into "", "DCIM" and "Camera". The empty part is
        // skipped, segments for ".../DCIM" and ".../DCIM/Camera" are added or reused, and
        // currentIndex ends at 2.
        String[] paths = path.split("/");
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].length() != 0) {
                // full path of this segment
                pathText.append("/").append(paths[i]);
                // add or reuse the segment
                appendSegment(paths[i], pathText.toString());
                // increment index
                currentIndex++;
            }
        }

        // set current index active
        segments.get(currentIndex).setActive();

        // fill remaining segments
        fillRemaining();

        // attach data
        strip.setTabProvider(new BreadcrumbTabProvider(this));

        strip.notifyDataSetChanged();
    }


    /**
     * Returns the text of the active segment's R.id.text view, or an empty string when that view
     * is missing or is not a TextView.
     */
    public CharSequence getCurrentSelection() {
        View selectedSegmentView = segments.get(currentIndex).view;

        View selectedText = selectedSegmentView.findViewById(R.id.text);

        if (selectedText instanceof TextView) {
            return ((TextView) selectedText).getText();
        } else
            return "";
    }

    /**
     * The root directory becomes the view tag, and is null for search and non-local explorers.
     * BreadcrumbTabClickListener passes that tag to onPathClick, and TabMenuItemClickListener
     * copies it.
     */
    private RootSegment setFirstSegment(CharSequence text, String rootDir) {
        RootSegment segment = new RootSegment(this);
        segment.path = rootDir;
        segment.label = text;
        // The strip's first child only supplies layout parameters. The view is not attached here;
        // the strip receives it through the tab provider.
        segment.view = inflater.inflate(R.layout.panel_breadcrumb_dropdown,
                (ViewGroup) strip.getChildAt(0), false);

        segment.setText(text);
        segment.view.setTag(rootDir);

        Segment oldFirstSegment = null;
        if (segments.size() > 0) {
            oldFirstSegment = segments.get(0);
            segments.set(0, segment);
        } else {
            // no segments
            segments.add(segment);
        }

        // Segments compare by path and label, so a changed root label or path discards all deeper
        // segments, which belong to the old root.
        if (oldFirstSegment != null && !oldFirstSegment.equals(segment)) {
            // clear all child views
            for (int i = segments.size() - 1; i > 0; i--) {
                segments.remove(i);
            }
        }

        // reset state
        segment.resetState();
        return segment;
    }

    /**
     * Wires the first segment's root switch button to the explorer's file system roots. The popup
     * is stored both on the segment and as the button tag, where RootSwitchClickListener reads it.
     */
    private void setupRootSwitcher(RootSegment segment, Explorer explorer) {
        View rootSwitcher = segment.view.findViewById(R.id.root_switch);

        rootSwitcher.setOnClickListener(rootSwitchClickListener);
        
        segment.roots = explorer.getFileSystemRoots();

        // popup listing the roots, null if there is nothing to switch to
        segment.rootsPopup = createRootsPopup(rootSwitcher, segment.roots);

        // set padding
        if (segment.rootsPopup == null) {
            // no other roots available
            rootSwitcher.setVisibility(View.GONE);

            // increase padding start to actionbar height
            segment.setPadding(actionBarHeight, 0, itemPadding, 0);
        } else {
            // set popup as view tag (to be used on click)
            rootSwitcher.setTag(segment.rootsPopup);
            // set default padding
            segment.setPadding(0, 0, itemPadding, 0);
        }
    }

    /**
     * Returns null for a null list or a single root, which hides the switcher. Otherwise the
     * adapter lists display names in the same order as roots, so a clicked position indexes roots
     * directly in RootItemClickListener.
     */
    ListPopupWindow createRootsPopup(View rootSwitcher, List<SEFile> roots) {
        if (roots == null || roots.size() <= 1) {
            // no need to show roots for this explorer
            return null;
        }

        // create popupwindow
        SEListPopupWindow window = new SEListPopupWindow(strip.getContext(), rootSwitcher);
        List<CharSequence> rootItems = new ArrayList<>();
        for (SEFile file : roots) {
            rootItems.add(file.getDisplayName());
        }
        window.setAdapter(new ArrayAdapter<>(strip.getContext(),
                R.layout.textview_popup_item, rootItems));

        window.setOnItemClickListener(rootItemClickListener);
        return window;
    }

    /**
     * Reuses any existing segment with the same label and path. Otherwise it first trims segments
     * after currentIndex, which at that point is the parent level, and then appends the new one.
     * Example: with segments root, a, b, c, moving to /a/x finds a, misses x, removes b and c,
     * then adds x.
     */
    private void appendSegment(String text, String path) {
        Segment segment = find(text, path);
        if (segment == null) {
            // clear all child views
            removeInvalidSegments();
            // create new view
            View view = inflater.inflate(R.layout.panel_breadcrumb_text,
                    (ViewGroup) strip.getChildAt(0), false);
            view.setTag(path);

            segment = new Segment(this);
            segment.path = path;
            segment.label = text;
            segment.view = view; // attach

            // set default padding
            view.setPadding(itemPadding, 0, itemPadding, 0);
            // set label
            segment.setText(text);

            segments.add(segment);
        } else {
            segment.setText(text);
            segment.resetState();
        }
    }


    /**
     * Keeps indices 0 through currentIndex and removes the rest, iterating from the end so that a
     * removal does not shift indices still to be visited.
     */
    private void removeInvalidSegments() {
        final int firstRemoveIndex = currentIndex + 1;
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (i >= firstRemoveIndex) {
                segments.remove(i);
            }
        }
    }

    /**
     * Resets the colour of the segments after the current one, which an earlier call may have made
     * active. The last of them gets the default margin as end padding.
     */
    private void fillRemaining() {
        for (int i = currentIndex + 1; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            segment.resetState();

            // fix right padding for last view
            if (i == segments.size() - 1) {
                segment.setPadding(itemPadding, 0, marginDefault, 0);
            }
        }
    }

    /**
     * Searches all segments in order, including those past currentIndex; both the path and the
     * label must match.
     */
    private Segment find(String text, String path) {
        for (Segment segment : segments) {
            if (Utils.equals(segment.path, path) && text.equals(segment.label)) {
                return segment;
            }
        }

        return null;
    }

    /**
     * Implemented by the owner. onPathClick receives the tapped segment's view tag, and
     * onRootSelect receives the root picked from the popup.
     */
    public interface BreadcrumbListener {
        void onPathClick(String path);
        void onRootSelect(SEFile newRoot);
    }

}
