package com.velvatra.superexplorer2.common.gui;

/**
 * Types shared by the progress graphs ({@link GraphProgressBar2}).
 */
public final class GraphProgressBar {

    /** Turns a graph value (e.g. bytes per second) into a label. */
    public interface LabelFormatter {
        String formatLabel(float value);
    }

    private GraphProgressBar() {
    }
}
