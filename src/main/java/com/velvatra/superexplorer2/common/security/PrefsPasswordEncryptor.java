/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a master password,
 * producing and accepting Base64 text. A password is accepted only if its SHA-512 string matches
 * the one stored in preferences under security_encrypt_key. For that reason createKey stores the
 * hash before calling setKey, and setKey checks the hash before init builds the ciphers. The two
 * ciphers are state shared with KeyReset and guarded by the instance's lock. After the configured
 * timeout the reset clears them when they came from a user password, and encrypt and decrypt then
 * fail until setKey is called again.
 */
package com.velvatra.superexplorer2.common.security;

import android.util.Base64;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.Utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
/**
 * Master password encryptor for passwords stored in preferences and such.
 * Classes must set password themselves by calling {@link #setKey(String)}
 */
public class PrefsPasswordEncryptor extends PasswordEncryptor {

    /**
     * Fixed initialization vector given to both ciphers in init.
     */
    private static final byte[] IV = new byte[] {
            0x12, 0x2D, (byte) 0x9D, 0x22, (byte) 0xA4, (byte) 0xFF, 0x49, 0x16,
            (byte) 0xC3, (byte) 0xF5, (byte) 0x83, 0x1D, (byte) 0xE8, 0x04, 0x6F, (byte) 0xE1 };

    // placeholder default key
    private static final char[] DEFAULT_KEY = new char[]{
            'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'
    };

    /**
     * Both stay null until setKey or setDefaultKey succeeds, and return to null when a
     * user-password key is reset; encrypt and decrypt test them for null.
     */
    Cipher encryptCipher, decryptCipher;
    private KeyReset keyReset;
    /**
     * True only while the ciphers come from a verified user password; KeyReset checks it so that
     * it leaves the default key in place.
     */
    boolean customKey = false;

    public PrefsPasswordEncryptor(){
        // Timeout in minutes, read from a preference stored as a string; without that preference,
        // Integer.MAX_VALUE minutes is used.
        final int priodTimeout = Preferences.getStringAsInt("master_password_timeout",
                Integer.MAX_VALUE);
        setPasswordTimeout(priodTimeout);
    }

    @Override
    public void setPasswordTimeout(int minutes) {
        // Cancelling the old task first keeps a replaced task from still clearing the key on its
        // old schedule.
        if (keyReset != null)
            keyReset.cancel();

        if (minutes == 0){
            // 0 means the shortest timeout of 2 seconds
            keyReset = new KeyReset(this, 2000L);
        } else {
            // The long literals make the product a long: 5 minutes gives 300000 ms, and
            // Integer.MAX_VALUE minutes gives about 1.29e14 ms, which would overflow an int.
            keyReset = new KeyReset(this, minutes * 60L * 1000L);
        }
    }

    @Override
    public String encrypt(String string) throws SESecurityException {
        // Input that Utils.isStringEmpty rejects never reaches the cipher.
        if (Utils.isStringEmpty(string))
            throw new SESecurityException("Nothing to decrypt");
        // A null cipher means no key was set or the reset has cleared it.
        if (encryptCipher == null)
            throw new SESecurityException(R.string.no_master_password_set);

        final byte[] input;

        // The lock serializes use of the shared Cipher object and keeps KeyReset from nulling it
        // in the middle of a call.
        synchronized (this) {
            try {
                try {
                    // convert to UTF-8 bytes
                    input = string.getBytes("UTF-8");

                    // encrypt input
                    byte[] encrypted = encryptCipher.doFinal(input);
                    // base64 encoded without line wrapping to keep a single string with no end of line characters
                    encrypted = Base64.encode(encrypted, Base64.NO_WRAP);

                    // base64 output is plain ASCII, so it can be stored as a string
                    final String encryptedString = new String(encrypted);

                    return encryptedString;
                } finally {
                    // Runs whether encryption succeeds or fails, so every call asks KeyReset to
                    // run once after its delay.
                    keyReset.runDelayedOnce();
                }
            } catch (Exception e) {
                // Every failure leaves as an SESecurityException with the cause kept, including a
                // NullPointerException if a reset cleared the cipher after the null check above.
                throw new SESecurityException(e.getMessage(), e);
            }
        }
    }

    @Override
    public String decrypt(String string) throws SESecurityException {
        if (Utils.isStringEmpty(string))
            throw new SESecurityException("Nothing to decrypt");
        if (decryptCipher == null)
            throw new SESecurityException(R.string.no_master_password_set);

        synchronized (this) {
            try {
                // Text that is not valid Base64 fails in decode, and input whose padding does not
                // check out under this key fails in doFinal; both are wrapped below.
                try {
                    // base64 decode
                    byte[] input = Base64.decode(string, Base64.NO_WRAP);

                    // decrypt input
                    final byte[] decrypted = decryptCipher.doFinal(input);

                    // convert UTF-8 bytes into a string
                    final String decryptedString = new String(decrypted, "UTF-8");

                    return decryptedString;
                } finally {
                    // As in encrypt, the reset is requested even when decryption fails.
                    keyReset.runDelayedOnce();
                }
            } catch (Exception e) {
                throw new SESecurityException(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean hasKeyCreated() {
        // Only tells whether a password hash is stored, not whether the ciphers are currently set.
        return SEApp.getPreferences().contains("security_encrypt_key");
    }

    @Override
    public void createKey(String password) throws SESecurityException {
        if (Utils.isStringEmpty(password))
            throw new SESecurityException(R.string.invalid_master_password);

        try {
            // commit writes synchronously, so the hash is in place before setKey verifies the same
            // password against it.
            SEApp.getPreferences().edit()
                    .putString("security_encrypt_key", Utils.sha512String(password.getBytes()))
                    .commit();

            setKey(password);
        } catch (Exception e) {
            throw new SESecurityException(e.getMessage(), e);
        }
    }

    @Override
    public void setKey(String password) throws SESecurityException {
        // A wrong password throws and leaves any existing ciphers and customKey unchanged.
        if (isKeyValid(password)) {
            init(password.toCharArray());
            customKey = true;
        } else
            throw new SESecurityException(R.string.invalid_master_password);
    }

    @Override
    public void setDefaultKey() throws SESecurityException {
        // Setting customKey to false keeps KeyReset from clearing the default key.
        init(DEFAULT_KEY);
        customKey = false;
    }

    private void init(final char[] password) throws SESecurityException {
        try {
            // placeholder salt
            final byte[] SALT = new byte[] {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00 };
            // Derives 256 bits from the password with 1024 iterations over SALT, then rewraps the
            // raw bytes as an AES key so the plain AES/CBC ciphers accept it.
            final SecretKeyFactory factory = SecretKeyFactory
                    .getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
            final SecretKey secretKey = factory
                    .generateSecret(new PBEKeySpec(password, SALT, 1024, 256));
            final SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), "AES");

            // Both ciphers are replaced under the lock, so no encrypt, decrypt or reset runs while
            // the pair is half built.
            synchronized (this) {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));

                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
            }
        } catch (Exception e) {
            throw new SESecurityException(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasKeySet() {
        synchronized (this) {
            // Asking for the key also cancels the pending reset through cancel(false); the next
            // encrypt or decrypt requests it again through runDelayedOnce.
            keyReset.cancel(false);

            return encryptCipher != null && decryptCipher != null;
        }
    }

    @Override
    public boolean isKeyValid(String password) {
        final String pass = SEApp.getPreferences().getString("security_encrypt_key", null);
        // Only a stored value of exactly 128 characters is compared; a missing value or one of any
        // other length rejects every password.
        boolean correctPasswordGiven = pass != null && pass.length() == 128;
        if (correctPasswordGiven)
            correctPasswordGiven = pass.equals(Utils.sha512String(password.getBytes()));

        return correctPasswordGiven;
    }

    @Override
    void deleteKey() {
        // Removes only the stored hash: ciphers already built keep working, while hasKeyCreated
        // and isKeyValid now report false.
        SEApp.getPreferences().edit().remove("security_encrypt_key").commit();
    }

    /**
     * Scheduled task whose delay is the timeout in milliseconds computed by setPasswordTimeout,
     * bound to a single encryptor.
     */
    static class KeyReset extends ScheduledRunnable {

        final PrefsPasswordEncryptor encryptor;

        public KeyReset(PrefsPasswordEncryptor encryptor, long millis) {
            super(millis);
            this.encryptor = encryptor;
        }

        @Override
        protected void runBitchRun() {
            // only a key made from the user's password is dropped from memory
            if (encryptor.customKey)
                synchronized (encryptor) {
                    // Taking the encryptor's lock makes the clear wait for any encrypt or decrypt
                    // in progress.
                    encryptor.decryptCipher = null;
                    encryptor.encryptCipher = null;
                }
        }

    }
}
