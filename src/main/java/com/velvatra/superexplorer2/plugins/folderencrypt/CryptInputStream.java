package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * Wrapper stream to read and decrypt encrypted data from {@link SEInputStream}.
 * This stream also can encrypt internal data.
 *
 * <p>
 * This class require to read file header at first {@link #HEADER_LENGTH} bytes
 * to determine password.
 *
 * See {@link CipherProvider} for details.
 * </p>
 */
public class CryptInputStream extends SEInputStream {
    /**
     * Length of header
     */
    public static final int HEADER_LENGTH = 16 + 16 + 4;

    /**
     * Header bytes
     */
    private byte mHeader[] = new byte[HEADER_LENGTH];

    /**
     * Mode. See {@link #MODE_DECRYPT} and {@link #MODE_ENCRYPT}
     */
    private int mMode;

    /**
     * Stream to decrypt.
     */
    private SEInputStream mStream;

    private byte[] mReadBuffer = new byte[32768];

    private CipherProvider mCipher;

    /**
     * Use this mode to decrypt file.
     */
    public static final int MODE_DECRYPT = 0;

    /**
     * Use this mode to encrypt file.
     */
    public static final int MODE_ENCRYPT = 1;

    /**
     * Simple private constructor, doing common tasks. Some specific things
     * should be done in public one.
     *
     * @param stream SEInputStream to use.
     * @param file File file to create wrapper for.
     * @param mode Operation mode.
     * @throws SEException
     */
    private CryptInputStream(SEFile file, SEInputStream stream, int mode) throws SEException {
        // Length of a wrapped CryptInputStream is taken as is; otherwise the header
        // is removed on decryption and added on encryption
        super(stream instanceof CryptInputStream ? file.getSize()
                : mode == MODE_DECRYPT ? file.getSize() - HEADER_LENGTH : file.getSize() + HEADER_LENGTH, null);
        setFile(file);
        mStream = stream;
        mMode = mode;
        if(mode == MODE_DECRYPT) {
            try {
                // Read file header
                mStream.read(mHeader);
            }
            catch(IOException e) {
                // The constructor throws here, so the caller never gets an object to close; the
                // wrapped stream has to be closed before rethrowing.
                Utils.closeStream(mStream);
                throw SEException.unknownError(e);
            }
        }
    }

    /**
     * Constructor to wrap specified SEInputStream with decryption (using password).
     * <p>
     * Note: that constructor always requires password, even when stream already
     * is instance of CryptInputStream, received from other wrapper. Use {@link #getCipher()}
     * to get {@link CipherProvider} instance from previous wrapper, if possible.
     *
     * @param file File file to which stream belongs. Need to determine stream position.
     * @param stream Stream to wrap.
     * @param mode Mode of operation (decrypting or encrypting)
     * @param password Password to use.
     * @throws SEException If there was an error reading header or wrong password entered.
     */
    public CryptInputStream(SEFile file, SEInputStream stream, int mode, String password)
            throws SEException {
        this(file, stream, mode);
        try {
            if(mMode == MODE_ENCRYPT) {
                // If we are encrypting data - generate new salt and iv, build cipher
                mCipher = new CipherProvider(password);
                // Fill header
                buildheader(mCipher);
            }
            else {
                // We are decrypting data, so we have to verify password
                // Generate cipher from existing header and verify password
                byte[] salt = new byte[16];
                // Header layout: bytes 0-15 are the salt, 16-31 the IV, 32-35 the encrypted
                // verifier, 36 bytes in all.
                System.arraycopy(mHeader, 0, salt, 0, 16);
                byte[] iv = new byte[16];
                System.arraycopy(mHeader, 16, iv, 0, 16);
                mCipher = new CipherProvider(password, salt, iv);

                // Verify password
                byte[] verifier = new byte[VERIFIER.length];
                // The verifier is decrypted as a final chunk because buildheader encrypted it as
                // one; a wrong password yields bytes that differ from VERIFIER.
                mCipher.decrypt(mHeader, 16 * 2, verifier.length, verifier, 0, true);
                if(!Arrays.equals(VERIFIER, verifier)) {
                    Utils.closeStream(mStream);
                    throw new SEException(R.string.password_incorrect);
                }
            }
        }
        catch(InvalidKeyException e) {
            // A key the cipher rejects is reported the same way as a verifier mismatch.
            Utils.closeStream(mStream);
            throw new SEException(R.string.password_incorrect, e);
        }
    }

    /**
     * Constructor to wrap specified SEInputStream, using existing {@link CipherProvider}.
     * In {@link #MODE_ENCRYPT} the header is built from the cipher.
     *
     * @param file File to which I/O stream belongs.
     * @param stream Stream to wrap.
     * @param mode Mode of operation.
     * @param cipher CipherProvider to use.
     * @throws SEException
     */
    public CryptInputStream(SEFile file, SEInputStream stream, int mode, CipherProvider cipher)
            throws SEException {
        this(file, stream, mode);
                // The cipher is stored as given; only encrypt mode rebuilds the header from it.
                mCipher = cipher;
        if(mode == MODE_ENCRYPT) {
            // Fill header
            buildheader(mCipher);
        }
    }

    /**
     * Simple getter for operation mode this stream was initialized with.
     *
     * @return Operation mode this stream was initialized with.
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Magic constant to verify password. Encrypted and stored to header
     * to verify password on decryption
     */
    private static final byte[] VERIFIER = {0x04, 0x0a, (byte)0xfe, 0x37};

    /**
     * This method will fill the header array with data.
     * Header consist of two sequential 16-byte blocks containing
     * salt and IV. And next 4 byte verifier to be used in checking password.
     *
     * @param mCipher CipherProvider supplying data to build header.
     */
    private void buildheader(CipherProvider mCipher) {
        System.arraycopy(mCipher.getSalt(), 0, mHeader, 0, 16);
        System.arraycopy(mCipher.getIV(), 0, mHeader, 16, 16);
        // Encrypt the verifier as a final chunk
        mCipher.encrypt(VERIFIER, 0, VERIFIER.length, mHeader, 16 * 2, true);
    }

    /**
     * @return Copy of the {@link CipherProvider} used in this stream.
     */
    public CipherProvider getCipher() {
        // Other wrappers get a copy, so they can reuse the key parameters without sharing this
        // stream's cipher state.
        return mCipher.copy();
    }

    /**
     * Reopening is not supported.
     *
     * @return Always null.
     * @throws IOException
     */
    @Override

    public SEInputStream reopen() throws IOException {
        return null;
    }

    /**
     * Return header array (read from the stream in decrypt mode,
     * built from the cipher in encrypt mode).
     */
    public byte[] getHeader() {
        // This is the internal array, not a copy; changing it changes the header emitted in
        // encrypt mode.
        return mHeader;
    }

    /**
     * The buffer only grows, to the largest length requested so far. readImpl passes the full
     * length before subtracting header bytes, so the buffer always fits the read.
     */
    private void ensureBufferSize(int length) {
        if(mReadBuffer.length < length) {
            mReadBuffer = new byte[length];
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length) throws IOException {
        ensureBufferSize(length);

        // In encrypt mode, there will be header from offset = 0,
        // continue writing it, until it's finish
        int header_read = 0;
        // The header is emitted only in encrypt mode while the position is inside the first 36
        // bytes. For example, at position 10, 26 header bytes are copied and length and offset
        // shift by 26.
        if(mMode == MODE_ENCRYPT && mStreamPosition < HEADER_LENGTH) {
            // Write header to dest
            header_read = Math.min((int) (HEADER_LENGTH - mStreamPosition), length);
            System.arraycopy(mHeader, (int)mStreamPosition, buffer, offset, header_read);
            length -= header_read;
            offset += header_read;
        }

        // Read to buffer, then decrypt and write to dest.
        int read = mStream.read(mReadBuffer, 0, length);
        if(read > 0) {
            // The last chunk of the stream is marked as final
            if(mMode == MODE_ENCRYPT) {
                // length() is the source size plus 36 in encrypt mode, so header_read is counted
                // when checking for the last chunk. For example, a 100-byte file read from
                // position 0 in one call gives 36 + 100 = 136, which is final.
                mCipher.encrypt(mReadBuffer, 0, read, buffer, offset,
                        mStreamPosition + read + header_read == length());
            }
            else {
                mCipher.decrypt(mReadBuffer, 0, read, buffer, offset,
                        mStreamPosition + read + header_read == length());
            }
        }

        // When the source is exhausted but header bytes were copied, those are still reported; -1
        // is returned only when nothing was produced.
        int result = read <= 0 ? (header_read > 0 ? header_read : -1) : read + header_read;
        return result;
    }

    @Override
    public int read() throws IOException {
        // goes through the cipher like any other read
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    protected void seekFile(long offset) throws IOException {
        // For example, plaintext offset 37 gives skip 5: the source is sought to 32 + 36 = 68, the
        // cipher to 32, and then 5 bytes are decrypted and discarded.
        if(mMode == MODE_DECRYPT) {
            // We've got filePointer in terms of decrypted file,
            // but need accurate in terms of input stream.
            // We will round offset down to a multiple of 16
            int skip = (int)(offset % 16);
            // Plaintext byte 0 sits after the 36-byte header in the source.
            mStream.seek(offset - skip + HEADER_LENGTH, 0);
            mCipher.seek(offset - skip);

            // Advance the cipher over the remaining bytes of the block
            if(skip > 0) {
                // Decrypting the skipped bytes advances the cipher to the exact offset within the
                // 16-byte block.
                byte[] temp = new byte[skip];
                mStream.read(temp);
                mCipher.decrypt(temp, 0, skip, temp, 0, false);
            }
        }
        else {
            // encrypt mode: output offsets include the header, the source starts after it
            long plain = Math.max(offset - HEADER_LENGTH, 0);
            int skip = (int)(plain % 16);
            mStream.seek(plain - skip, 0);
            mCipher.seek(plain - skip);
            if(skip > 0) {
                byte[] temp = new byte[skip];
                mStream.read(temp);
                mCipher.encrypt(temp, 0, skip, temp, 0, false);
            }
        }
    }

    @Override
    public SEFile getFile() {
        return mStream.getFile();
    }

    @Override
    public boolean markSupported() {
        return mStream.markSupported();
    }

    @Override
    public boolean seekSupported() {
        return mStream.seekSupported();
    }

    @Override
    public boolean skipSupported() {
        return mStream.skipSupported();
    }

    @Override
    public void close() throws IOException {
        // This stream is closed first, then the wrapped one.
        super.close();
        mStream.close();
    }
}
