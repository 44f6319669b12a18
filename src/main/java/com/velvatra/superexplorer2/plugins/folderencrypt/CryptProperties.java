package com.velvatra.superexplorer2.plugins.folderencrypt;

import com.velvatra.superexplorer2.common.security.fingerprint.CryptoData;

/**
 * Represents parameters of encryption operation.
 */
public class CryptProperties {
    /**
     * If true, source files will be deleted after operation.
     */
    public boolean deleteSource;

    /**
     * Password to use.
     */
    public String password;

    /**
     * Encrypted fingerprint data
     */
    public CryptoData cryptoData;

}
