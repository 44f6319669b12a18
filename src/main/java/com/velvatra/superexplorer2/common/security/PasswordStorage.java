/*
 * Keeps passwords encrypted through the fingerprint sensor in a private SharedPreferences file,
 * "crypt_storage", with one CryptoData string per key. savePassword checks that a sensor is
 * available and hands off to save, which needs an enrolled fingerprint before Fingerprint encrypts
 * the password. retrievePassword decrypts with the stored IV only when the sensor, an enrollment,
 * the storage preference and an entry all exist; otherwise the caller falls back to password
 * entry. Results reach callers through AsyncReturn or RetrieveCallback.
 */
package com.velvatra.superexplorer2.common.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.security.fingerprint.CryptoData;
import com.velvatra.superexplorer2.common.security.fingerprint.Fingerprint;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;

public class PasswordStorage
{
	private Fingerprint fingerprint;
	private static PasswordStorage sInstance;
	SharedPreferences preferences;

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static PasswordStorage getInstance()
	{
		if (sInstance == null) sInstance = new PasswordStorage();
		return sInstance;
	}

	private PasswordStorage()
	{
		this.fingerprint = Fingerprint.getInstance();
		preferences = SEApp.get().getSharedPreferences("crypt_storage", Context.MODE_PRIVATE);
	}

	public boolean isFingerprintStorageEnabled()
	{
		return Preferences.get("password_storage_enabled", true);
	}

	public boolean shouldAskForFingerprint()
	{
		return fingerprint.isSensorAvailable();
	}

	public boolean isFingerprintSetUp()
	{
		return fingerprint.isFingerprintSetUp();
	}

	public void savePassword(final Context context, final String key, final String password,
		final String message, final AsyncReturn<Boolean> callback)
	{
		// Without an available sensor nothing is stored and the callback gets false at once.
		if (shouldAskForFingerprint())
		{
			save(context, key, password, message, callback);
		}
		else callback.onReturn(false);
	}

	/**
	 * Acquires crypto key from fingerprint manager and encrypts password,
	 * blocking until the operation has finished.
	 */
	public void savePassword(final Context context, final String key, final String password,
		final String message)
	{
		if (shouldAskForFingerprint())
		{
			// The brace turns the async result into a blocking wait: the callback passes the
			// outcome to the brace, and getResult waits for it. An exception from the wait is only
			// logged, and the outcome is not returned. With no sensor the method returns at once.
			final SynchronousBrace<Boolean> brace = new SynchronousBrace<>();
			AsyncReturn<Boolean> callback = new AsyncReturn<Boolean>()
			{
				@Override
				public void onReturn(Boolean success)
				{
					brace.sendSuccess(success);
				}
			};

			save(context, key, password, message, callback);

			try
			{
				brace.getResult();
			}
			catch (Exception e)
			{
				SELog.w(e);
			}
		}
	}

	public void savePassword(String key, CryptoData cryptoData)
	{
		// commit writes synchronously, so the entry is on disk when the method returns.
		preferences.edit().
			putString(key, cryptoData.toString()).
			commit();
	}

	private void save(final Context context, final String key, final String password,
		final String message, final AsyncReturn<Boolean> callback)
	{
		// When no fingerprint is enrolled, a hint toast is shown and false tells the caller to
		// fall back to password entry.
		if (!fingerprint.isFingerprintSetUp())
		{
			SEApp.toast(R.string.fingerprint_auth_hint);
			callback.onReturn(false); // ask for password
		}
		else fingerprint.encrypt(context, new Fingerprint.Callback()
		{
			@Override
			public void onCryptCompleted(CryptoData cryptoData)
			{
				preferences.edit().
					putString(key, cryptoData.toString()).
					commit();
				callback.onReturn(true);
			}

			@Override
			public void onCryptCancelled()
			{
				callback.onReturn(false);
			}

			@Override
			public void onKeyInvalidated()
			{
				// This clears the whole file, every key and not only this one, and makes no
				// callback.
				preferences.edit().clear().commit();
			}

			@Override
			public void onPasswordFallback()
			{
				// we're saving new password
				callback.onReturn(false);
			}

			@Override
			public byte[] getInput()
			{
				// The password is encoded in the platform default charset, which matches the new
				// String used on retrieval.
				return password.getBytes();
			}

			@Override
			public String getMessage()
			{
				return message;
			}
		});
	}

	public void retrievePassword(final Context context, final String key,
		final String message, final RetrieveCallback callback)
	{
		// All four conditions must hold. For example, with the storage preference turned off (it
		// defaults to true), the caller goes straight to onPasswordFallback.
		if (shouldAskForFingerprint() && isFingerprintSetUp() &&
			isFingerprintStorageEnabled() && preferences.contains(key))
		{
			// The stored string is parsed back to CryptoData: its IV starts the decryption and its
			// message is the ciphertext supplied through getInput.
			final CryptoData data = CryptoData.fromString(preferences.getString(key, null));

			fingerprint.decrypt(context, data.getIv(), new Fingerprint.Callback()
			{
				@Override
				public void onCryptCompleted(CryptoData result)
				{
					// The decrypted bytes become the password string in the default charset.
					callback.onPasswordRetrieved(new String(result.getMessage()));
				}

				@Override
				public void onCryptCancelled()
				{
					callback.onCancel();
				}

				@Override
				public void onKeyInvalidated()
				{
					preferences.edit().clear().commit();
				}

				@Override
				public void onPasswordFallback()
				{
					callback.onPasswordFallback();
				}

				@Override
				public byte[] getInput()
				{
					return data.getMessage();
				}

				@Override
				public String getMessage()
				{
					return message;
				}
			});
		}
		else callback.onPasswordFallback();
	}

	public void delete(String key)
	{
		preferences.edit().remove(key).commit();
	}

	/**
	 * This only checks that a value is stored, not that it can still be decrypted.
	 */
	public boolean hasEntry(String key)
	{
		return preferences.contains(key);
	}

	/**
	 * A callback interface that informs caller about fingerprint password retrieve
	 * operation.
	 */
	public interface RetrieveCallback
	{
		/**
		 * Invoked when password has been successfully decrypted.
		 * @param password Decrypted password.
		 */
		void onPasswordRetrieved(String password);

		/** Invoked when operation has been cancelled by user. */
		void onCancel();

		/** Invoked when user has chosen to use password authentication instead. Sensor may be defective */
		void onPasswordFallback();
	}
}
