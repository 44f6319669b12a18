/*
 * Flattens the registered categories into a single ListView position space. rebuild walks the
 * categories sorted by getOrder and gives each non-empty one a header position followed by
 * getItemCount rows. For every position it records the owning category and, for rows only, the
 * index inside that category. notifyDataSetChanged runs rebuild before notifying, so
 * Category.onDataChanged refreshes the mapping. A category with no items is moved to
 * emptyCategories and returns on a later rebuild once it has items. getItemViewType tells header,
 * expander, loading and item rows apart from that mapping, and onItemClick routes each kind to the
 * CategoryController or to the category's own click listener.
 */
package com.velvatra.superexplorer2.panel.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An adapter responsible for managing all registered (
 * through {@link #addCategory(Category) addCategory()} call)
 * categories, managing their order and translating their state into ListAdapter and ListView operations
 * in order to display their items. This implementation keeps all available categories sorted and
 * arranged in the order which might differ from the one registered to allow loose coupling between
 * sections and proper handling when some of them is to be hidden.
 */
public class DrawerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Filled for both header and row positions; rebuilt from scratch on every
     * notifyDataSetChanged.
     */
    private HashMap<Integer, Category> categoryByPosition = new HashMap<>();

    private List<Category> emptyCategories = new ArrayList<>();
    private List<Category> activeCategories = new ArrayList<>();
    /**
     * Only row positions get an entry. Lookups with default -1 therefore identify headers.
     */
    private SparseIntArray itemIndexes = new SparseIntArray();
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Total of headers plus rows from the last rebuild; it stays 0 until the first
     * notifyDataSetChanged.
     */
    private int count;
    private CategoryController controller;

    public DrawerAdapter(ListView listView) {
        this.inflater = LayoutInflater.from(listView.getContext());
        this.listView = listView;
        // The adapter installs itself on the list, so callers only need to add categories and
        // notify.
        this.listView.setAdapter(this);
    }

    /**
     * No rebuild happens here; the category appears only after the next notifyDataSetChanged.
     */
    public void addCategory(Category category) {
        activeCategories.add(category);
        category.setAdapter(this);
        category.onAttach(inflater.getContext());
    }

    /**
     * Covers both lists, so categories currently hidden for being empty also clear their icon
     * caches.
     */
    public void detachCategories() {
        Context context = inflater.getContext();
        for (Category category : activeCategories) {
            category.onDetach(context);
        }
        for (Category category : emptyCategories) {
            category.onDetach(context);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        Category category = categoryByPosition.get(position);
        int itemIndex = itemIndexes.get(position, -1);
        Object item;
        // Headers return the category title. Rows fall back to the title while the category is
        // loading, because Category.getItem returns null in that state.
        if (itemIndex == -1) {
            item = category.getTitle();
        } else {
            Object given = category.getItem(itemIndex);
            item = given != null ? given : category.getTitle();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids declared, the id comes from the hash of the item, or of the title for
        // headers and loading rows.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Category category;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                category = categoryByPosition.get(position);
                if (view == null) {
                    TextView header = (TextView) inflater.inflate(R.layout.textview_drawer_header, parent, false);
                    // mutate() lets each header set its own drawable level without changing other
                    // headers that share the same drawable state.
                    Drawable right = header.getCompoundDrawables()[2].mutate();
                    header.setCompoundDrawables(null, null, right, null);
                    view = header;
                }
                TextView headerLabel = (TextView) view;
                headerLabel.setText(category.getTitle());
                // Level 5000 marks a fully collapsed category and 0 any other state; how each
                // level looks is up to the drawable resource.
                headerLabel.getCompoundDrawables()[2].setLevel(category.getExpandState() == Category.STATE_COLLAPSED ? 5000 : 0);
                break;
            case 1:
                category = categoryByPosition.get(position);
                // Counts the items hidden by folding; it is shown as text on the expander row.
                int remaining = category.getRemainingItemCount();
                if (view == null) {
                    view = createExpanderView(parent);
                    TextView label = (TextView) view.findViewById(R.id.label);
                    // The label is cached in a tag, so reused views skip findViewById.
                    view.setTag(R.id.label, label);
                }
                TextView label = (TextView) view.getTag(R.id.label);
                label.setText(String.valueOf(remaining));
                break;
            case 2:
                if (view == null) {
                    view = inflater.inflate(R.layout.row_loading, parent, false);
                }
                break;
            default:
                // Any type of 3 or more is an item row, and the category renders it with its own
                // index.
                int index = itemIndexes.get(position);
                category = categoryByPosition.get(position);
                view = category.getView(index, view, parent);
                break;
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // A position missing from itemIndexes is a header.
        int index = itemIndexes.get(position, -1);
        int viewType;
        if (index == -1) {
            viewType = 0;
        } else {
            Category category = categoryByPosition.get(position);
            if (category.isLoading()) {
                viewType = 2;
            } else if (category.isPartiallyCollapsed() && index == category.getItemCount() - 1) {
                viewType = 1;
            } else {
                // Each category gets its own item view type so views are recycled only within a
                // category. With 10 types reported, this covers orders 0 to 6.
                viewType = 3 + category.getOrder();
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public void notifyDataSetChanged() {
        // The mapping and count must be rebuilt before the ListView is told to re-read them.
        rebuild();
        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void rebuild() {
        categoryByPosition.clear();
        itemIndexes.clear();
        // move categories which are no longer empty back to active
        for (int i = emptyCategories.size() - 1; i >= 0; i--) {
            // Iterating backwards keeps unvisited indices valid while items are removed.
            Category category = emptyCategories.get(i);
            if (category.getRealItemCount() > 0) {
                activeCategories.add(category);
                emptyCategories.remove(i);
            }
        }
        // sort active categories and move those which are empty to the empty collection
        Collections.sort(activeCategories);
        int currentPosition = 0;
        for (int i = 0; i < activeCategories.size(); i++) {
            Category category = activeCategories.get(i);
            if (category.getRealItemCount() == 0) {
                emptyCategories.add(category);
                // After removal the next category shifts into slot i, and i-- makes the loop visit
                // it.
                activeCategories.remove(i);
                i--;
            } else {
                // The header takes a position with no item index, which is how later lookups
                // recognise it.
                categoryByPosition.put(currentPosition, category);
                currentPosition++;
                // getItemCount is 1 while loading, displayed items plus one when partially
                // collapsed, 0 when fully collapsed (header only) and all items when expanded.
                for (int j = 0; j < category.getItemCount(); j++) {
                    categoryByPosition.put(currentPosition, category);
                    itemIndexes.put(currentPosition, j);
                    currentPosition++;
                }
            }
        }
        // For example, one category with 3 expanded items and one fully collapsed category give
        // 1+3+1 = 5 positions.
        count = currentPosition;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is shifted down by one before lookup, so list position 1 maps to
        // adapter position 0.
        position--;
        int type = getItemViewType(position);
        Category category = categoryByPosition.get(position);
        switch (type) {
            // Loading rows take no action.
            case 2:
                // do nothing when item currently loads
                break;
            case 0:
                if (controller != null) {
                    controller.onHeaderClick((TextView) view, category);
                }
                break;
            case 1:
                if (controller != null) {
                    controller.onExpanderClick(category);
                }
                break;
            default:
                int index = itemIndexes.get(position);
                if (category.mClickListener != null) {
                    category.mClickListener.onItemClick(index, category);
                }
                break;
        }
    }

    /**
     * The label background must be a GradientDrawable. It gets a 1dp stroke in the theme's
     * tertiary text color.
     */
    View createExpanderView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_expand, parent, false);
        GradientDrawable background = (GradientDrawable) view.findViewById(R.id.label).getBackground();
        int color = inflater.getContext().getResources().getColor(SEResources.getResourceId(inflater.getContext(), android.R.attr.textColorTertiary));
        background.setStroke(ResUtils.convertDpToPx(1), color);
        return view;
    }

    /**
     * Until a controller is set, header and expander clicks are ignored.
     */
    void setCategoryController(CategoryController controller) {
        this.controller = controller;
    }
}
