package com.velvatra.superexplorer2.common.gui.lists;

/**
 * How a folder is shown. Ordinals are persisted (preferences, directory metadata, plugins), so the
 * order must never change; the preference default ordinal 1 is DETAILED.
 */
public enum ListType {
    COMPACT, DETAILED, GRID, GALLERY, HYBRID, HYBRID_COMPACT
}
