/*
 * Decides whether a server certificate chain is accepted. A chain already saved in private
 * preferences passes at once. Otherwise a dialog activity is started, and the calling thread
 * blocks until notifyTrusted delivers the user's answer, which is saved when positive. All callers
 * share one eagerly created instance.
 */
package com.velvatra.superexplorer2.common.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;

import com.velvatra.superexplorer2.SEApp;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SETrustStrategy implements TrustStrategy {
    private static final SETrustStrategy instance = new SETrustStrategy();
    /**
     * Written by notifyTrusted and read by the thread blocked in askUser once it wakes.
     */
    private volatile boolean userAnswer;
    /**
     * Held for the whole prompt, so only one thread shows a dialog and waits at a time.
     */
    private final Object promptLock = new Object();

    private SharedPreferences trustedCerts;

    public synchronized static SETrustStrategy getInstance() {
        return instance;
    }

    private SETrustStrategy() {
        trustedCerts = SEApp.get().getSharedPreferences("trusted_certs", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        boolean isTrusted = false;
        if (chain != null && chain.length != 0) {
            // The encoded chain is the preference key, so only an identical chain matches later.
            String chainString = encodeChain(chain);

            isTrusted = isTrusted(chainString);
            if (!isTrusted) {
                // display dialog to user
                try {
                    // Blocks until answered; if interrupted, the result stays false.
                    isTrusted = askUser(chain);
                } catch (InterruptedException e) {
                    // keep the interrupt status for callers
                    Thread.currentThread().interrupt();
                }

                if (isTrusted) {
                    // save it so we won't bother asking next time
                    trustedCerts.edit().putBoolean(chainString, true).commit();
            }
        }
    }

    return isTrusted;
}

    private boolean askUser(X509Certificate[] chain) throws InterruptedException {
        synchronized (promptLock) {
        synchronized (instance) {
            // The dialog shows only the last certificate of the chain.
            final X509Certificate cert = chain[chain.length - 1];
            final Context context = SEApp.get();

            final Intent intent = new Intent(context, CertDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("certificate", cert);
            context.startActivity(intent);

            // Reset under the same monitor before waiting, so a previous answer is not reused.
            userAnswer = false;
            // wait releases the instance monitor so notifyTrusted can enter, while promptLock
            // stays held.
            instance.wait();

            return userAnswer;
        }
        }
    }

    void notifyTrusted(boolean isTrusted) {
        synchronized (instance) {
            userAnswer = isTrusted;
            instance.notify();
        }
    }

    private boolean isTrusted(String encodedChain) {
        return trustedCerts.getBoolean(encodedChain, false);
    }

    private String encodeChain(X509Certificate[] chain) throws CertificateException {
        if (chain.length <= 0)
            throw new CertificateException();

        StringBuilder sb = new StringBuilder();

        for (X509Certificate x509Certificate : chain) {
            byte[] encodedCert = x509Certificate.getEncoded();
            // For certificates A and B the result is "base64(A)|base64(B)".
            String encoded = Base64.encodeToString(encodedCert, Base64.NO_WRAP);
            sb.append(encoded).append('|');
        }

        // Drops the trailing '|'; the length check guarantees one was appended.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

}
