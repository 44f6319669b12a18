/*
 * Declares an abstract contract for encrypting and decrypting stored passwords with a key that can
 * be created, set, checked and deleted, plus a password timeout setting.
 */
package com.velvatra.superexplorer2.common.security;

public abstract class PasswordEncryptor
{
	public abstract void setDefaultKey() throws SESecurityException;

	public abstract void setKey(String key) throws SESecurityException;

	public abstract void createKey(String key) throws SESecurityException;

	public abstract String encrypt(String text) throws SESecurityException;

	public abstract String decrypt(String encryptedText) throws SESecurityException;

	/**
	 * This method is package-private, so only code in this package can delete the key.
	 */
	abstract void deleteKey();

	public abstract boolean hasKeyCreated();

	public abstract boolean hasKeySet();

	public abstract boolean isKeyValid(String key);

	public abstract void setPasswordTimeout(int passwordTimeout);

}
