/*
 * Holds one of two SFTP credentials, a password or a private key, which other classes turn into
 * JSON with Gson and store in the descriptor's password field; each setter returns this so calls
 * can be chained.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

public class AuthBundle {
    private String password;
    private String privateKey;

    public String getPassword() {
        return password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public AuthBundle setPassword(String password) {
        this.password = password;
        return this;
    }

    public AuthBundle setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }
}
