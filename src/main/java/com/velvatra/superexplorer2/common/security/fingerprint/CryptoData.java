package com.velvatra.superexplorer2.common.security.fingerprint;

import android.util.Base64;

/**
 * Output of a fingerprint cipher run: the message and the IV it was encrypted with. The string
 * form "iv:message" (both Base64) is what gets stored in preferences.
 */
public class CryptoData
{
	private final byte[] message;
	private final byte[] iv;

	public CryptoData(byte[] message, byte[] iv)
	{
		this.message = message;
		this.iv = iv;
	}

	public byte[] getMessage()
	{
		return message;
	}

	public byte[] getIv()
	{
		return iv;
	}

	/**
	 * Inverse of {@link #toString()}; throws IllegalArgumentException for other strings.
	 */
	public static CryptoData fromString(String s)
	{
		int sep = s == null ? -1 : s.indexOf(':');
		if (sep < 0)
		{
			throw new IllegalArgumentException("Invalid crypto data");
		}
		byte[] iv = Base64.decode(s.substring(0, sep), Base64.NO_WRAP);
		byte[] message = Base64.decode(s.substring(sep + 1), Base64.NO_WRAP);
		return new CryptoData(message, iv);
	}

	@Override
	public String toString()
	{
		return Base64.encodeToString(iv != null ? iv : new byte[0], Base64.NO_WRAP) + ":"
			+ Base64.encodeToString(message != null ? message : new byte[0], Base64.NO_WRAP);
	}
}
