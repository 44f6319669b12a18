// Stand-in for the old appcompat class android.support.v7.internal.view.menu.MenuBuilder, not the
// library's code: appcompat 28 has it as android.support.v7.view.menu.MenuBuilder, which this extends.
package android.support.v7.internal.view.menu;

import android.content.Context;

public class MenuBuilder extends android.support.v7.view.menu.MenuBuilder {

    public MenuBuilder(Context context) {
        super(context);
    }
}
