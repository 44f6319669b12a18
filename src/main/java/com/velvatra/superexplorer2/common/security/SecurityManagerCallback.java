/*
 * Callback that receives the outcome of a security prompt through onFinish, onCancel or onError,
 * with password and fingerprint prompt texts taken from string resources unless a subclass
 * overrides them.
 */
package com.velvatra.superexplorer2.common.security;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

public abstract class SecurityManagerCallback {
    public abstract void onFinish(String... data);

    public abstract void onCancel();

    public abstract void onError(String message);

    public String getPasswordPromptMessage() {
        return ResUtils.getString(R.string.enter_master_password);
    }

    public String getFingerprintPromptMessage() {
        return ResUtils.getString(R.string.confirm_fingerprint_to_continue);
    }
}
