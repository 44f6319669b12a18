/*
 * Base for the file comparators. It holds the sort direction, the shared folders-first switch and
 * a type tag, and maps each type to its concrete comparator class and its sort menu id. Subclasses
 * supply the type and a section creator.
 */
package com.velvatra.superexplorer2.common.ordering;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.preferences.Preferences;

import java.util.Comparator;

public abstract class OrderedComparator<T> implements Comparator<T> {

    protected int order;
    /**
     * Read from preferences once when the class loads and shared by every comparator; changing it
     * later affects all instances.
     */
    public static boolean sFoldersFirst = Preferences.get("folders_first", true);

    public OrderedComparator() {
        this(ASCENDING);
    }

    public OrderedComparator(int order) {
        this.setOrder(order);
    }

    public enum Type {
        NAME, DATE, SIZE, TYPE
    }

    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Any value other than ASCENDING reverses to ASCENDING.
     */
    public int getReversedOrder() {
        return order == ASCENDING ? DESCENDING : ASCENDING;
    }

    public int getOrder() {
        return order;
    }

    public abstract Type getType();

    public abstract SectionCreator<T> getSectionCreator();

    /**
     * Equality covers only type and direction.
     */
    public boolean sameAs(OrderedComparator<T> other) {
        return this.getType() == other.getType() && this.order == other.order;
    }

    /**
     * Builds a fresh comparator through ofType, so settings beyond type and direction, such as a
     * name comparator's number awareness, start at their defaults.
     */
    public OrderedComparator<T> copy() {
        OrderedComparator<T> o = ofType(getType());
        o.setOrder(order);
        return o;
    }

    /**
     * NAME and any unmatched type yield a FileNameComparator, which starts in ascending order.
     */
    public static <T> OrderedComparator<T> ofType(Type comparatorType) {
        OrderedComparator comparator;
        switch (comparatorType) {
            case DATE:
                comparator = new FileDateComparator();
                break;
            case SIZE:
                comparator = new FileSizeComparator();
                break;
            case TYPE:
                comparator = new FileTypeComparator();
                break;
            case NAME:
            default:
                comparator = new FileNameComparator();
                break;
        }
        return comparator;
    }

    /**
     * Uses the same mapping as ofType, with NAME as the default.
     */
    public static int getResourceId(Type sortType) {
        int resource;
        switch (sortType) {
            case DATE:
                resource = R.id.sort_byDate;
                break;
            case SIZE:
                resource = R.id.sort_bySize;
                break;
            case TYPE:
                resource = R.id.sort_byType;
                break;
            case NAME:
            default:
                resource = R.id.sort_byName;
                break;
        }
        return resource;
    }

}
