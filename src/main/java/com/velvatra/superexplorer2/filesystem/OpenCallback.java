/*
 * Lets code on a worker thread block for answers that need the foreground activity: stored or
 * typed passwords and runtime permissions. Each request hands a callback to the activity side and
 * then waits until that callback supplies a result. Password requests wait on a SynchronousBrace,
 * and permission requests wait on mLock. Failures and interruptions surface as
 * SEInterruptedException. Subclasses supply promptPassword, which shows the actual prompt and
 * completes the brace.
 */
package com.velvatra.superexplorer2.filesystem;

import android.content.pm.PackageManager;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.security.PasswordStorage;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class OpenCallback {
	/**
	 * Holds a typed password and whether the user asked to keep it. The one-argument constructor
	 * leaves save false.
	 */
	public static class Password {
		String password;
		boolean save;
		public Password(String p) {
			password = p;
		}
		public Password(String p, boolean s) {
			password = p;
			save = s;
		}
	}

	
	
	/**
	 * Guards results and answered between the permission callback and the thread waiting in
	 * requestPermission.
	 */
	final Object mLock = new Object();

    /**
     * Activity used for password storage access and runtime permission requests.
     */
    protected BaseActivity getContext() {
        return BaseActivity.current;
    }

	/**
	 * Password storage is tried first, and a retrieved value is returned as is. The fallback
	 * callback yields null, which leads to a prompt. The prompt's flag is true only when storage
	 * has no entry for identifier, and a password the user chose to save is stored under
	 * identifier.
	 */
	public String getStoredPassword(String identifier, String file) throws SEInterruptedException {
		final SynchronousBrace<String> mBrace = new SynchronousBrace<>();
		final PasswordStorage storage = PasswordStorage.getInstance();
		
		storage.retrievePassword(getContext(), identifier, file, new PasswordStorage.RetrieveCallback() {
			@Override
			public void onPasswordRetrieved(String password) {
				mBrace.sendSuccess(password);
			}
			
			@Override
			public void onCancel() {
				mBrace.sendFail();
			}
			
			@Override
			public void onPasswordFallback() {
				mBrace.sendSuccess(null);
			}
		});
		
		try {

			String password = mBrace.getResult();
			if(password == null) {
				Password p = getPassword(
					ResUtils.getString(R.string.please_enter_the_password), !storage.hasEntry(identifier));
                if (p.save) {
                    storage.savePassword(getContext(), identifier, p.password, null);
                }
                password = p.password;
			}
			return password;
		} catch(Exception e) {
			throw new SEInterruptedException(e);
		}
	}
	public String getPassword() throws SEInterruptedException {
		return getPassword(ResUtils.getString(R.string.please_enter_the_password));
	}
	
	public String getPassword(String message) throws SEInterruptedException {
		return getPassword(message, false).password;
	}
	
	/**
	 * The caller waits on the brace that promptPassword receives. x is passed on unchanged.
	 */
	public Password getPassword(String message, boolean x) throws SEInterruptedException {
		SynchronousBrace<Password> mBrace = new SynchronousBrace<Password>();
		
		promptPassword(message, x, mBrace);
		
		try {
			return mBrace.getResult();
		} catch(Exception e) {
			throw new SEInterruptedException();
		}
	}
	
	protected abstract void promptPassword(String message, boolean x, SynchronousBrace<Password> brace);
	
	/**
	 * Grant results come back in the same order as permissions, and permissions already granted
	 * are not requested again. For example, with [A, B, C] and only B granted, just [A, C] are
	 * requested, and their answers are written back to indexes 0 and 2. If nothing needs
	 * requesting, no callback is registered and the method returns at once.
	 */
	public final int[] requestPermission(final String... permissions) throws SEInterruptedException {
		final int[] results = new int[permissions.length];
        final boolean[] answered = new boolean[1];
        BaseActivity activity = getContext();
        List<String> permissionsToRequest = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            results[i] = activity.checkSelfPermission(permissions[i]);
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissions[i]);
            }
        }

        if (permissionsToRequest.size() > 0) {
            String[] p = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(p);

            BaseActivity.AsyncPermissionCallback callback =
                    new BaseActivity.AsyncPermissionCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
                    synchronized (mLock) {
                        for (int i = 0; i < requestedPermissions.length; i++) {
                            // map each answered permission back to its position in the original request
                            int index = Utils.indexOf(permissions,
                                    requestedPermissions[i]);
                            results[index] = grantResults[i];
                        }
                        answered[0] = true;
                        mLock.notify();
                    }
                }
            };
            getContext().requestPermissionsAsync(callback, 0, p);
            synchronized (mLock) {
                try {
                    // The loop covers a callback that runs before wait is reached, as well as
                    // spurious wakeups.
                    while (!answered[0]) {
                        mLock.wait();
                    }
                } catch (InterruptedException e) {
                    throw new SEInterruptedException();
                }
            }
        }
		return results;
	}
}
