package com.velvatra.superexplorer2.operations;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

public interface InternalOperationListener$NotificationCreator {
    Notification create(Context context);

    Intent getIntent();
}
