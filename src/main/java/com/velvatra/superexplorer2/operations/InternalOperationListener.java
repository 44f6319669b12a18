/*
 * Package-private listener that adds a request for user action, passing a Summary and a creator
 * that builds the Notification for a Context and supplies its Intent.
 */
package com.velvatra.superexplorer2.operations;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
abstract class InternalOperationListener extends ForegroundOperationListener {
    public abstract void requestUserAction(Summary summary, InternalOperationListener.NotificationCreator notificationCreator);

    public interface NotificationCreator {
        Notification create(Context context);

        Intent getIntent();
    }
}
