/*
 * Serves the three built-in icon sets as plugin interfaces, picking the set from the identifier's
 * interface index.
 */
package com.velvatra.superexplorer2.thumbs.iconset;

import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;

public class DefaultIconSets extends LocalPlugin {

    @Override
    public PluginInterface getInterface(Identifier id) {

        // Index 0 and any unknown index give the circle set, 1 gives squares and 2 gives classic.
        // getInterfaceCount returns 3 for every type to match these cases.
        switch (id.getInterfaceIndex()) {
        case 0:
            return new CircleIconSet(this, id);
        case 1:
            return new SquareIconSet(this, id);
        case 2:
            return new ClassicIconSet(this, id);
        default:
            return new CircleIconSet(this, id);
        }

    }

    @Override
    public int getTypes() {
        return 256;
    }

    @Override
    public int getInterfaceCount(int interfaceType) {
        return 3; // CIRCLE, SQUARE, CLASSIC
    }

    @Override
    protected String getPluginName() {
        return "Icon sets";
    }

}
