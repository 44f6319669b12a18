/*
 * Derives an AES key from a password with PBKDF2 and keeps two AES/CTR ciphers, one for encrypting
 * and one for decrypting, set up with that key and one IV. A new password gets a random salt and
 * IV. A known salt and IV rebuild the same key so earlier output can be decrypted. encrypt and
 * decrypt feed bytes through update or doFinal, and after a final chunk they put the cipher back
 * at the starting counter. seek moves both ciphers to the counter block for a byte position.
 * Instances hold cipher state, so copy gives each user its own pair of ciphers.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class CipherProvider
{
	public static final int AES_BLOCK_SIZE = 16; // AES cipher operates with 128
													// bit blocks (16 bytes)

	public static final int SALT_LENGTH = 16; // salt length in bytes

	// AES block cipher in CTR mode (counter mode). Padding is not required, we
	// have a stream.
	private static final String CIPHER_ALGORITHM = "AES/CTR/NoPadding";
	// Key generator algorithm
	private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";

	/**
	 * Encryption and decryption use separate Cipher objects so each keeps its own counter
	 * position; every init in this class gives them the same key and IV.
	 */
	private Cipher mEncryptor;

	private Cipher mDecryptor;

	private SecretKey mSecretKey;

	/**
	 * Starting counter block: seek adds block indexes to it, and reset and copy initialize ciphers
	 * back to it.
	 */
	private byte[] mIV; // Initialization vector required in CTR mode

	private SecureRandom mSecureRandom;

	/**
	 * Only builds the two uninitialized ciphers and the random source; the public constructors and
	 * copy must init them before use. A missing AES/CTR implementation becomes a RuntimeException.
	 */
	private CipherProvider()
	{
		try
		{
			mSecureRandom = new SecureRandom();
			try
			{
				// try the AndroidOpenSSL provider first
				mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM, "AndroidOpenSSL");
				mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM, "AndroidOpenSSL");
			}
			catch (NoSuchProviderException e)
			{
				// The named provider is absent, so the ciphers fall back to the platform's default
				// provider for the same transformation.
				SELog.w(e);
				mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
				mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			}
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fresh key material: a random 16-byte salt and a random 16-byte IV, both readable later
	 * through getSalt and getIV.
	 */
	public CipherProvider(String password) throws InvalidKeyException
	{
		this();

		try
		{
			mSecretKey = generateSecretKey(password);
			mIV = generateIV();

			mEncryptor.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));
			mDecryptor.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds a provider from a salt and IV returned earlier by getSalt and getIV; the same
	 * password then yields the same key, so data encrypted before can be decrypted.
	 */
	public CipherProvider(String password, byte[] salt, byte[] iv) throws InvalidKeyException
	{
		this();

		try
		{
			SecretKey key = generateSecretKey(password, salt);
			mEncryptor.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			mIV = iv;
			mSecretKey = key;
			mDecryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e);
		}
	}

	public byte[] getIV()
	{
		return mIV;
	}

	public byte[] getSalt()
	{
		// Gets the salt back from the derived key itself, so this works only while the key factory
		// returns a PBEKey; otherwise the cast throws ClassCastException.
		return ((PBEKey) mSecretKey).getSalt();
	}

	/**
	 * The copy reuses the same key and IV array but has its own Cipher objects at the starting
	 * counter, so streams using copies do not disturb each other. If init fails, the error is only
	 * logged and the copy is returned anyway.
	 */
	public CipherProvider copy()
	{
		CipherProvider copy = new CipherProvider();

		try
		{
			copy.mEncryptor.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));
			copy.mDecryptor.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));
			copy.mSecretKey = mSecretKey;
			copy.mIV = mIV;
		}
		catch (InvalidKeyException | InvalidAlgorithmParameterException e)
		{
			SELog.e(e);
		}

		return copy;
	}

	private SecretKey generateSecretKey(String password)
			throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return generateSecretKey(password, mSecureRandom.generateSeed(SALT_LENGTH));
	}

	private SecretKey generateSecretKey(String password, byte[] salt)
			throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// PBKDF2 with HMAC-SHA1 over 1 << 10 = 1024 iterations gives a 256-bit key, so the ciphers
		// run AES-256.
		return SecretKeyFactory.getInstance(KEYGEN_ALGORITHM).generateSecret(
				new PBEKeySpec(password.toCharArray(), salt, 1 << 10, 256));
	}

	private byte[] generateIV()
	{
		return mSecureRandom.generateSeed(AES_BLOCK_SIZE);
	}

	public void encrypt(byte[] buffer, int offset, int count, byte[] output, int outputOffset,
			boolean finalize)
	{
		process(mEncryptor, buffer, offset, count, output, outputOffset, finalize);
		if (finalize)
		{
			reset(mEncryptor, Cipher.ENCRYPT_MODE);
		}
	}

	public void decrypt(byte[] buffer, int offset, int count, byte[] output, int outputOffset,
			boolean finalize)
	{
		process(mDecryptor, buffer, offset, count, output, outputOffset, finalize);
		if (finalize)
		{
			reset(mDecryptor, Cipher.DECRYPT_MODE);
		}
	}

	/**
	 * CTR needs no padding, so the output is exactly as long as the input, for example 11 bytes in
	 * and 11 bytes out. Each call is a complete message that starts from the first counter.
	 */
	public byte[] encrypt(byte[] buffer)
	{
		byte[] output = new byte[buffer.length];

		process(mEncryptor, buffer, 0, buffer.length, output, 0, true);
		reset(mEncryptor, Cipher.ENCRYPT_MODE);

		return output;
	}

	public byte[] decrypt(byte[] buffer)
	{
		byte[] output = new byte[buffer.length];

		process(mDecryptor, buffer, 0, buffer.length, output, 0, true);
		reset(mDecryptor, Cipher.DECRYPT_MODE);

		return output;
	}

	/**
	 *
	 * Runs the chunk through the cipher, finishing it with doFinal when it is the final chunk.
	 * Cipher errors are logged, not thrown.
	 *
	 */
	private void process(Cipher cipher, byte[] buffer, int offset, int count, byte[] output, int outputOffset, boolean finalize) {
		try {
			if (finalize) {
				cipher.doFinal(buffer, offset, count, output, outputOffset);
			} else {
				cipher.update(buffer, offset, count, output, outputOffset);
			}
		} catch (ShortBufferException | IllegalBlockSizeException
				| BadPaddingException | IllegalArgumentException e) {
			SELog.e(e);
		}
	}

	/**
	 *
	 * Re-initializes the cipher with the current key and IV, unless {@link Utils#isLollipop()} is true.
	 *
	 */
	private void reset(Cipher cipher, int mode)
	{
		if (Utils.isLollipop())
		{
			return;
		}
		try {
			// Sets the counter back to mIV, which also undoes any earlier seek.
			cipher.init(mode, mSecretKey, new IvParameterSpec(mIV));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: pos 37 gives 37 % 16 = 5 in blockNumber, so pos becomes 32 and the IV is the one
	 * for block 32 / 16 = 2. Both ciphers then restart at the beginning of the block that holds
	 * pos.
	 */
	public void seek(long pos)
	{
		final int blockNumber = (int) (pos % AES_BLOCK_SIZE);
		pos -= blockNumber;
		IvParameterSpec iv = calculateIVForOffset(pos);

		try
		{
			mDecryptor.init(Cipher.DECRYPT_MODE, mSecretKey, iv);
			mEncryptor.init(Cipher.ENCRYPT_MODE, mSecretKey, iv);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

	}

	private IvParameterSpec calculateIVForOffset(long offset)
	{
		// Signum 1 reads the IV as an unsigned 128-bit number, so a high first byte is not taken
		// as negative before the block index is added.
		final BigInteger ivBigInt = new BigInteger(1, mIV);
		final BigInteger ivForOffset = ivBigInt.add(BigInteger.valueOf(offset / AES_BLOCK_SIZE));
		final byte[] ivForOffsetByteArray = ivForOffset.toByteArray();

		IvParameterSpec iv;
		// toByteArray can return 17 bytes, either because it adds a sign byte or because the
		// addition carried past 128 bits. Keeping the low 16 bytes makes the counter wrap modulo
		// 2^128.
		if (ivForOffsetByteArray.length >= AES_BLOCK_SIZE)
		{
			iv = new IvParameterSpec(ivForOffsetByteArray, ivForOffsetByteArray.length
					- AES_BLOCK_SIZE, AES_BLOCK_SIZE);
		}
		else
		{
			// A short array means the value has leading zero bytes, for example an IV starting
			// with 0x00. It is right-aligned into 16 bytes with zero padding so the counter value
			// stays the same.
			byte[] inputArray = new byte[AES_BLOCK_SIZE];
			int startIndex = AES_BLOCK_SIZE - ivForOffsetByteArray.length;
			System.arraycopy(ivForOffsetByteArray, 0, inputArray, startIndex,
					ivForOffsetByteArray.length);
			iv = new IvParameterSpec(inputArray);
		}

		return iv;
	}
}
