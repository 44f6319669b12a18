/*
 * Runs fingerprint-gated encryption or decryption through a shared singleton. encrypt or decrypt
 * stores the caller's Callback, prepares a keystore cipher and opens FingerprintAuthFragment. The
 * fragment calls startListening on resume and cancelListening on pause, and reports the outcome
 * through onAuthenticated, onPasswordFallback or onAuthenticationCancelled. onAuthenticated runs
 * the authenticated cipher over the callback's input and hands back the output with its IV. The
 * cipher, callback and cancellation signal are instance fields, so a second request before the
 * first ends replaces them.
 */
package com.velvatra.superexplorer2.common.security.fingerprint;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class Fingerprint
{
	private FingerprintManagerCompat fingerprintManager;
	private KeyguardManager keyguardManager;
	private Cipher cipher;
	private CancellationSignal cancellationSignal;
	private CryptoProvider cryptoProvider;
	private static Fingerprint sInstance;
	private Callback callback;

	public static Fingerprint getInstance()
	{
		if(sInstance==null)
			sInstance=new Fingerprint();
		return sInstance;
	}

	/**
	 * Without a sensor both views keep their visibility; with a sensor but no enrolled fingerprint
	 * the hint is shown, and once one is enrolled the checkbox is shown instead.
	 */
	public static void applyUI(TextView messageView, CheckBox allowChangesCheckbox)
	{
		Fingerprint fingerprint=Fingerprint.getInstance();
		if(fingerprint.isSensorAvailable())
		{
			if(!fingerprint.isFingerprintSetUp())
			{
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.fingerprint_auth_hint);
			}
			else
				allowChangesCheckbox.setVisibility(View.VISIBLE);
		}
	}

	public Fingerprint()
	{
		fingerprintManager=FingerprintManagerCompat.from(SEApp.get());
		keyguardManager=(KeyguardManager)SEApp.get().getSystemService(
				Context.KEYGUARD_SERVICE);
		cryptoProvider=new CryptoProvider();
	}

	public boolean isSensorAvailable()
	{
		return fingerprintManager.isHardwareDetected();
	}

	public boolean isFingerprintSetUp()
	{
		return fingerprintManager.hasEnrolledFingerprints();
	}

	public void encrypt(Context context, Callback callback)
	{
		this.callback=callback;
		try
		{
			// Keystore and provider failures arrive as RuntimeException and propagate out of this
			// method; only key invalidation is handled here.
			cipher=initEncryptionCipher();
			FingerprintAuthFragment.show(context,callback.getMessage(),true);
		}
		catch(InvalidKeyException e)
		{
			// InvalidKeyException covers a key the keystore has permanently invalidated, such as
			// after the enrolled fingerprints change; deleting it lets the next call generate a
			// new key, and the caller is sent to the password path.
			SELog.i(e);
			cryptoProvider.resetKey();
			callback.onKeyInvalidated();
			callback.onPasswordFallback();
		}
	}

	public void decrypt(Context context, byte[] iv, Callback callback)
	{
		this.callback=callback;
		try
		{
			cipher=initDecryptionCipher(iv);
			FingerprintAuthFragment.show(context,callback.getMessage(),false);
		}
		catch(InvalidKeyException e)
		{
			// Data encrypted under the deleted key can no longer be decrypted with a new one, so
			// the caller has to fall back to the password.
			SELog.i(e);
			cryptoProvider.resetKey();
			callback.onKeyInvalidated();
			callback.onPasswordFallback();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	void startListening(FingerprintManagerCompat.AuthenticationCallback callback)
	{
		cancellationSignal=new CancellationSignal();
		// The cipher prepared by encrypt or decrypt goes into the CryptoObject, so a successful
		// scan unlocks the key for that cipher; this call must therefore follow one of them.
		fingerprintManager.authenticate(new FingerprintManagerCompat.CryptoObject(cipher),0,
				cancellationSignal,callback,null);
	}

	void cancelListening()
	{
		// Nulling the signal after cancelling makes repeated onPause calls harmless.
		if(cancellationSignal!=null)
		{
			cancellationSignal.cancel();
			cancellationSignal=null;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	void onAuthenticated(FingerprintManagerCompat.AuthenticationResult result)
	{
		if(callback!=null)
		{
			Cipher cipher=result.getCryptoObject().getCipher();
			try
			{
				// The input is plaintext when encrypting and ciphertext when decrypting; on
				// decryption the IV read back is the one passed to decrypt.
				byte[] output=cipher.doFinal(callback.getInput());
				byte[] iv=cipher.getParameters().getParameterSpec(
						IvParameterSpec.class).getIV();
				callback.onCryptCompleted(new CryptoData(output,iv));
			}
			catch(Exception e)
			{
				SELog.e(e);
				callback.onCryptCancelled();
			}
		}
		// Clearing the callback here, even after a failure, turns later events from the same
		// dialog into no-ops.
		callback=null;
	}

	void onPasswordFallback()
	{
		if(callback!=null)
		{
			callback.onPasswordFallback();
			callback=null;
		}
	}

	void onAuthenticationCancelled()
	{
		if(callback!=null)
		{
			callback.onCryptCancelled();
			callback=null;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Cipher initEncryptionCipher() throws InvalidKeyException
	{
		try
		{
			return cryptoProvider.initEncryptionCipher();
		}
		catch(KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| NoSuchProviderException | NoSuchPaddingException e)
		{
			throw new RuntimeException("Failed to init Cipher",e);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Cipher initDecryptionCipher(byte[] iv) throws InvalidKeyException
	{
		try
		{
			return cryptoProvider.initDecryptionCipher(iv);
		}
		catch(KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| NoSuchProviderException | NoSuchPaddingException e)
		{
			throw new RuntimeException("Failed to init Cipher",e);
		}
	}

	/**
	 * Implemented by the requester; getMessage is read when the dialog opens and getInput when
	 * authentication succeeds.
	 */
	public interface Callback
	{
		void onCryptCompleted(CryptoData data);
		String getMessage();
		byte[] getInput();

		void onCryptCancelled();
		void onKeyInvalidated();
		void onPasswordFallback();

	}
}
