package com.velvatra.superexplorer2.common.security;

import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;

class KeyReset extends ScheduledRunnable {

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
                encryptor.decryptCipher = null;
                encryptor.encryptCipher = null;
            }
    }

}
