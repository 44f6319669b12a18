/*
 * Creates one platform DragEvent and changes it through reflection, since the class offers no
 * public way to build or edit one. obtainNew must run before any setter: it creates the event,
 * fills it with the position, clip data and local state, starts it as ACTION_DRAG_STARTED and
 * stores the Field handles that the setters use. Each later call replaces the event and those
 * handles.
 */
package com.velvatra.superexplorer2.common.gui.drag;

import android.content.ClipData;
import android.view.DragEvent;

import com.velvatra.superexplorer2.util.Reflection;

import java.lang.reflect.Field;

public class DragEventWrapper {
    DragEvent event;
    private Field actionField;
    private Field xField;
    private Field yField;
    private Field resultField;

    public DragEvent obtainNew(float x, float y, ClipData clipData, Object localState) {
        // The event comes from DragEvent's static obtain method, called reflectively.
        event = (DragEvent) Reflection.callStatic(DragEvent.class, "obtain", null);

        actionField = Reflection.getPrivateField(event, "mAction");
        actionField.setAccessible(true);
        setAction(DragEvent.ACTION_DRAG_STARTED);

        xField = Reflection.getPrivateField(event, "mX");
        xField.setAccessible(true);
        setX(x);

        yField = Reflection.getPrivateField(event, "mY");
        yField.setAccessible(true);
        setY(y);

        // Clip data and local state are written once, as nothing here changes them during a drag.
        Reflection.setField(event, "mClipData", clipData);
        Reflection.setField(event, "mLocalState", localState);

        // The result field is only looked up here; setResult writes it later, when a drop is
        // dispatched.
        resultField = Reflection.getPrivateField(event, "mDragResult");
        resultField.setAccessible(true);
        return event;
    }

    public void setAction(int action) {
        try {
            actionField.setInt(event, action);
        } catch (IllegalAccessException e) { }
    }

    public void setX(float x) {
        try {
            xField.setFloat(event, x);
        } catch (IllegalAccessException ignored) { }
    }

    public void setY(float y) {
        try {
            yField.setFloat(event, y);
        } catch (IllegalAccessException ignored) { }
    }

    public void setResult(boolean result) {
        try {
            resultField.setBoolean(event, result);
        } catch (IllegalAccessException e) { }
    }
}
