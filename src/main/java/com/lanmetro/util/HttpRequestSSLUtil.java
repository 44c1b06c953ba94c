/*
 * Builds the TLS setup for one HTTPS connection to a NAS. setConnectionInfo wraps the platform's
 * default X509 trust manager in NasTrustManager, installs it through a new TLS context, and
 * replaces the connection's host name verifier. During the handshake NasTrustManager records in
 * mSystemTrusted whether the platform accepted the chain. The verifier runs after that and checks
 * the host name only in that case. A chain the platform rejects passes when CertificateHelper
 * already lists its leaf for this NAS id, or is held as pending when the pass flag given to the
 * constructor is set.
 */
package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for a request to one NAS: its certificate is trusted when the system trusts it,
 * when it is the certificate accepted earlier for this NAS (CertificateHelper), or when the user
 * has just accepted this NAS's certificate (it is then held for CertificateHelper.addWhiteList).
 * Otherwise the handshake fails. The host name is checked only for certificates the system trusts.
 */
public class HttpRequestSSLUtil {
    private final String mNasUniqueId;
    private final boolean mSslCertificatePass;
    /**
     * This is written during the handshake and read later by the host name verifier, which may run
     * on another thread, so it is volatile. It is shared by every connection set up through this
     * instance.
     */
    private volatile boolean mSystemTrusted = false;

    public HttpRequestSSLUtil(Context context, String nasUniqueId, boolean isSslCertificatePass) {
        mNasUniqueId = nasUniqueId;
        mSslCertificatePass = isSslCertificatePass;
    }

    public void setConnectionInfo(HttpsURLConnection connection) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            X509TrustManager systemTrust = null;
            // If several X509 managers are returned, the last one is kept. With none, systemTrust
            // stays null and only CertificateHelper decides.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    systemTrust = (X509TrustManager) manager;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new NasTrustManager(systemTrust)}, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return !mSystemTrusted || systemVerifier.verify(hostname, session);
                }
            });
        } catch (GeneralSecurityException e) {
            // On failure the connection keeps the socket factory and verifier it already had.
            DebugLog.log(e);
        }
    }

    private class NasTrustManager implements X509TrustManager {
        private final X509TrustManager mSystemTrust;

        NasTrustManager(X509TrustManager systemTrust) {
            mSystemTrust = systemTrust;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (mSystemTrust == null) {
                throw new CertificateException("no system trust store");
            }
            mSystemTrust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("the NAS sent no certificate");
            }
            if (mSystemTrust != null) {
                try {
                    mSystemTrust.checkServerTrusted(chain, authType);
                    mSystemTrusted = true;
                    return;
                } catch (CertificateException e) {
                    // not publicly trusted: only an accepted certificate will do
                }
            }
            // Only the leaf certificate, chain[0], is compared with the one accepted for this NAS.
            if (CertificateHelper.isTrusted(mNasUniqueId, chain[0])) {
                return;
            }
            if (mSslCertificatePass) {
                // The leaf is held under this NAS id and the handshake goes on.
                CertificateHelper.putPending(mNasUniqueId, chain[0]);
                return;
            }
            throw new CertificateException("the NAS certificate has not been accepted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Without a platform manager, no issuers are advertised.
            return mSystemTrust != null ? mSystemTrust.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}
