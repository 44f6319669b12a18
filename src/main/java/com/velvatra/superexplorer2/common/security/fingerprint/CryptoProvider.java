/*
 * Builds AES/CBC/PKCS7 ciphers backed by one 256-bit key kept in the Android keystore under an
 * alias derived from the package name. Both init methods look the key up and generate it if it is
 * absent, so the first call of either creates it. The key requires user authentication, so a
 * returned cipher can only run doFinal after the platform authenticates the user for it, which
 * Fingerprint arranges through a CryptoObject. resetKey deletes the entry so the next init call
 * generates a fresh key.
 */
package com.velvatra.superexplorer2.common.security.fingerprint;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class CryptoProvider
{
	private final String keyAlias=SEApp.get().getPackageName()+
			".solidexplorer_default";

	public Cipher initEncryptionCipher() throws InvalidKeyException,
			NoSuchAlgorithmException,NoSuchPaddingException,NoSuchProviderException,
			InvalidAlgorithmParameterException,UnrecoverableKeyException,
			CertificateException,KeyStoreException,IOException
	{
		Cipher cipher=createCipher();
		// No IV is given, so the provider picks a random one on init; the caller must read it back
		// from the cipher parameters after encrypting and keep it for decryption.
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,findOrCreateKey(keyAlias));
		return cipher;
	}

	public Cipher initDecryptionCipher(byte[] iv) throws CertificateException,
			NoSuchAlgorithmException,IOException,InvalidKeyException,
			UnrecoverableKeyException,KeyStoreException,
			InvalidAlgorithmParameterException,NoSuchPaddingException,
			NoSuchProviderException
	{
		Cipher cipher=createCipher();
		// The IV must be the one read from the encrypting cipher; in CBC any other IV yields a
		// wrong first plaintext block.
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
				findOrCreateKey(keyAlias),new IvParameterSpec(iv));
		return cipher;
	}

	private Cipher createCipher() throws NoSuchPaddingException,
			NoSuchAlgorithmException
	{
		return javax.crypto.Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES+"/"+
				KeyProperties.BLOCK_MODE_CBC+"/"+KeyProperties.ENCRYPTION_PADDING_PKCS7);
	}

	private SecretKey findOrCreateKey(String alias) throws NoSuchProviderException,
			NoSuchAlgorithmException,InvalidAlgorithmParameterException,
			UnrecoverableKeyException,CertificateException,KeyStoreException,
			IOException
	{
		KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
		// The keystore must be loaded before any lookup; the Android keystore takes no stream or
		// password, hence null.
		keyStore.load(null);
		SecretKey key=(SecretKey)keyStore.getKey(alias,null);
		if(key==null)
			key=createKey(alias);
		return key;
	}

	private SecretKey createKey(String alias) throws NoSuchAlgorithmException,
			NoSuchProviderException,InvalidAlgorithmParameterException
	{
		KeyGenerator keyGenerator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore");
		// Block mode and padding here must match the transformation in createCipher, or cipher
		// init is rejected for this key.
		keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
				KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
				.setKeySize(256)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setUserAuthenticationRequired(true)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.build());
		return keyGenerator.generateKey();
	}

	public void resetKey()
	{
		try
		{
			KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry(keyAlias);
		}
		catch(Exception e)
		{
			SELog.e(e);
		}
	}
}
