package com.velvatra.superexplorer2.operations;

abstract class InternalOperationListener extends ForegroundOperationListener {
    public abstract void requestUserAction(Summary summary, InternalOperationListener$NotificationCreator notificationCreator);
}
