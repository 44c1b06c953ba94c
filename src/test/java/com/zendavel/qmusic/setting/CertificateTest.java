/*
 * Checks an SSL login to a NAS with its own certificate from the list page through to the main
 * screen. logIn opens the list, taps the first row, answers the certificate question with yes when
 * asked, and waits for the main screen. The test stores an SSL server, loads CertificateHelper's
 * kept certificates, then logs in once and accepts. After reloading the kept certificates, it
 * compares them with the certificate read from the NAS's own key store file. A second login has to
 * pass with no question, and removing the certificate ends the trust.
 */
package com.zendavel.qmusic.setting;

import static com.zendavel.qmusic.main.BrowseStand.await;
import static com.zendavel.qmusic.main.BrowseStand.awaitStarted;
import static com.zendavel.qmusic.setting.ServiceStand.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.serverlogin.ServerLoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An SSL login to a NAS with its own certificate: the user accepts it once, it is kept, and the
 * next login trusts exactly that certificate for that NAS without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    @Rule
    public final ServiceStand mStand = new ServiceStand();

    /**
     * With acceptCertificate false no dialog is awaited, so the login has to reach the main screen
     * on its own.
     */
    private void logIn(boolean acceptCertificate) {
        ServerLoginActivity login = mStand.open(ServerLoginActivity.class,
                ServerLoginActivity.createIntent(app()).setAction("navigatelogin"));
        ListView list = login.findViewById(R.id.listView_commonlist);
        list.performItemClick(null, 0, 0);
        if (acceptCertificate) {
            String question = app().getString(R.string.qbw_login_certificate);
            await("the certificate question", () -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog is picked out by its message text; contentEquals compares the String
                // with the CharSequence message.
                return d != null && d.isShowing() && question.contentEquals(shadowOf(d).getMessage());
            });
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertNotNull(awaitStarted(MainNavigationDrawerActivity.class));
        // Finishing the list page leaves the next logIn a fresh one to open.
        login.finish();
    }

    @Test
    public void theAcceptedCertificateIsKeptAndTrustedOnTheNextLogin() throws Exception {
        int sslPort = mStand.startNas(true).getSslPort();
        QCL_Server server = new QCL_Server();
        server.setName("Secure NAS");
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(sslPort));
        server.setSSL("1");
        server.setUsername("admin");
        server.setPassword("admin");
        server.setRememberPassword("1");
        QBW_ServerController store = new QBW_ServerController(app());
        store.newServer(server);
        CertificateHelper.setContext(app());
        // The kept certificates are loaded before the first login and again after it, as a new
        // launch would read them.
        CertificateHelper.loadCertificateFromDB(app());

        logIn(true);

        // a new launch reads the kept certificate: exactly the NAS's own one is trusted for it
        CertificateHelper.loadCertificateFromDB(app());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The NAS's certificate is read from its PKCS12 file under the test's temporary folder,
        // alias "nas", so the check is against that exact certificate.
        try (FileInputStream in = new FileInputStream(new File(mStand.mTemp.getRoot(), "music/.musicstation/tls.p12"))) {
            keys.load(in, "musicnas".toCharArray());
        }
        X509Certificate nasCertificate = (X509Certificate) keys.getCertificate("nas");
        // Trust is keyed by server unique ID: the same certificate under another ID is not
        // trusted.
        assertTrue(CertificateHelper.isTrusted(server.getUniqueID(), nasCertificate));
        assertFalse(CertificateHelper.isTrusted("another NAS", nasCertificate));
        // the next login of the stored NAS (not marked as accepted) goes through without a question
        QCL_Server stored = store.getServer(server.getUniqueID());
        // Clearing the stored server's certificate-pass flag leaves the kept certificate as the
        // only reason the second login isn't asked.
        stored.setSslCertificatePass(false);
        store.updateServer(stored.getUniqueID(), stored);
        logIn(false);

        // After removal and a reload, the certificate is no longer trusted for this server.
        CertificateHelper.removeCertification(server.getUniqueID(), app());
        CertificateHelper.loadCertificateFromDB(app());
        assertFalse(CertificateHelper.isTrusted(server.getUniqueID(), nasCertificate));
    }
}
