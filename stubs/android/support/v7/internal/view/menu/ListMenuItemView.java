// Stand-in for the old appcompat class android.support.v7.internal.view.menu.ListMenuItemView, not the
// library's code: appcompat 28 inflates android.support.v7.view.menu.ListMenuItemView, which this extends.
package android.support.v7.internal.view.menu;

import android.content.Context;
import android.util.AttributeSet;

public class ListMenuItemView extends android.support.v7.view.menu.ListMenuItemView {

    public ListMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
