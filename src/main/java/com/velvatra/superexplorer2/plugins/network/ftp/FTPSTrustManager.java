/*
 * Checks FTPS server certificates with the platform's default X509 trust manager. When that
 * manager rejects a chain, it asks the app-wide SETrustStrategy whether to accept the chain
 * anyway. Client checks and accepted issuers pass straight through to the default manager.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import com.velvatra.superexplorer2.common.security.SETrustStrategy;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FTPSTrustManager implements X509TrustManager
{
   private SETrustStrategy trustStrategy=SETrustStrategy.getInstance();
   
   private X509TrustManager wrappedManager;


   public FTPSTrustManager() throws NoSuchAlgorithmException, KeyStoreException
   {
      // Initialising with a null KeyStore loads the system's default trusted certificates. The
      // first manager returned is taken as the X509 one.
      TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      f.init((KeyStore) null);
      wrappedManager = (X509TrustManager) f.getTrustManagers()[0];
   }


   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      return wrappedManager.getAcceptedIssuers();
   }   
   
   
   @Override
   public void checkClientTrusted(X509Certificate x509Certificates[], String s) throws CertificateException
   {
      wrappedManager.checkClientTrusted(x509Certificates, s);
   }


   @Override
   public void checkServerTrusted(X509Certificate x509Certificates[], String s) throws CertificateException
   {
      try
      {
         wrappedManager.checkServerTrusted(x509Certificates, s);         
      }
      catch(CertificateException e)
      {
         // The original CertificateException is rethrown, so when the strategy also declines, the
         // caller sees the default manager's reason.
         if(!trustStrategy.isTrusted(x509Certificates, s))
            throw e;
      }
   }
}
