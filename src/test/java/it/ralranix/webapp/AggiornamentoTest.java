/*
 * Exercises the app's self-update path through Robolectric. A download handed to the WebView's
 * download listener is fetched from a local test server, saved as aggiornamento.apk in the cache
 * directory and committed to a PackageInstaller session. Install results then arrive as broadcasts
 * to EsitoAggiornamento. Each test starts a fresh Principale and server in avvia and closes the
 * server in chiudi, so pages put in pagine last for one test only. The helpers installatore and
 * inAttesa fake installer apps and pending-action results, so the confirmation step can be checked
 * against system and non-system handlers.
 */
package it.ralranix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AggiornamentoTest {
    private static final String APK = "application/vnd.android.package-archive";
    private Application applicazione;
    private PackageManager pm;
    private Principale app;
    private DownloadListener scarica;
    private ServerLocale server;

    @Before
    public void avvia() throws Exception {
        applicazione = RuntimeEnvironment.getApplication();
        pm = applicazione.getPackageManager();
        app = PrincipaleTest.avvia(null).get();
        // The listener Principale set on its WebView; calling it stands in for the page starting a
        // download.
        scarica = shadowOf((WebView) app.findViewById(R.id.web)).getDownloadListener();
        server = new ServerLocale();
        // The body "APK-NUOVO" is nine characters, which matches the content length 9 passed in
        // each onDownloadStart call below.
        server.pagine.put("/scarica_app.php", new String[]{APK, "APK-NUOVO"});
    }

    @After
    public void chiudi() throws Exception {
        server.server.close();
    }

    // Job 10
    @Test
    public void scaricaEInstallaLAggiornamento() throws Exception {
        // Without install permission, confirming the dialog must send the user to this package's
        // unknown-sources settings page instead of installing.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        // The MIME type argument is empty here, yet the test expects the update dialog, so the
        // download is recognised without it.
        scarica.onDownloadStart(server.url("/scarica_app.php"), "", "", "", 9);
        assertEquals("Aggiornamento dell'app", PrincipaleTest.titoloDialogo());
        PrincipaleTest.premi(DialogInterface.BUTTON_POSITIVE);
        Intent impostazioni = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, impostazioni.getAction());
        assertEquals("package:it.ralranix.webapp", impostazioni.getDataString());

        // With permission granted, the same download must go through to an installer session.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        PackageInstaller installatore = pm.getPackageInstaller();
        scarica.onDownloadStart(server.url("/scarica_app.php"), "", "", "", 9);
        // The download runs off the main thread, so this polls for up to 10 s until a session
        // exists.
        PrincipaleTest.attendi(() -> !installatore.getAllSessions().isEmpty());
        assertEquals("APK-NUOVO", new String(Files.readAllBytes(new File(applicazione.getCacheDir(), "aggiornamento.apk").toPath())));
        PackageInstaller.SessionInfo sessione = installatore.getAllSessions().get(0);
        assertEquals("it.ralranix.webapp", sessione.getAppPackageName());
        // The committed session reports to EsitoAggiornamento (job 11: a failure).
        shadowOf(installatore).setSessionFails(sessione.getSessionId());
        // Runs the queued failure callback so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aggiornamento non installato. Riprova da Aggiorna.", ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        // A path the server does not serve must end in a "not downloaded" dialog rather than in a
        // session.
        scarica.onDownloadStart(server.url("/mancante.apk"), "", "", APK, 9);
        PrincipaleTest.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Aggiornamento non scaricato"));

        // An APK on another host is not downloaded; the test expects an external activity to be
        // started with the same URL.
        scarica.onDownloadStart("https://altrove.invalid/app.apk", "", "", APK, 9);
        assertEquals("https://altrove.invalid/app.apk", shadowOf(app).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        // A plain-http localhost URL is ignored entirely: no activity and no dialog, and the
        // session count below stays at the one from the successful download.
        scarica.onDownloadStart("http://localhost/app.apk", "", "", APK, 9);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, installatore.getAllSessions().size());
    }

    // Job 11
    @Test
    public void esitiDellInstallazione() {
        // The test expects the app to relaunch Principale once it has been replaced by an update.
        applicazione.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Principale.class.getName(), shadowOf(applicazione).getNextStartedActivity().getComponent().getClassName());

        Intent riuscita = new Intent(applicazione, EsitoAggiornamento.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // A success result for this app's own package starts nothing.
        applicazione.sendBroadcast(riuscita.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "it.ralranix.webapp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(applicazione).getNextStartedActivity());
        // The same Intent is reused, and this putExtra replaces the package name; a success for a
        // different package must launch Principale inside that package.
        applicazione.sendBroadcast(riuscita.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "it.ralranix.nuova"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName("it.ralranix.nuova", Principale.class.getName()), shadowOf(applicazione).getNextStartedActivity().getComponent());

        // The confirmation starts only when it resolves to a system app.
        ComponentName estranea = installatore("it.altro.installatore", 0);
        // Both fake installers answer an implicit action, but only the one flagged FLAG_SYSTEM may
        // be started.
        ComponentName conferma = installatore("it.sistema.installatore", ApplicationInfo.FLAG_SYSTEM);
        applicazione.sendBroadcast(inAttesa(estranea));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(applicazione).getNextStartedActivity());
        applicazione.sendBroadcast(inAttesa(conferma));
        shadowOf(Looper.getMainLooper()).idle();
        Intent avviata = shadowOf(applicazione).getNextStartedActivity();
        assertEquals(conferma, avviata.getComponent());
        // inAttesa adds FLAG_GRANT_READ_URI_PERMISSION to the requested intent; the intent that is
        // started must no longer carry it.
        assertEquals(0, avviata.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Registers a fake package nome with an activity nome.Conferma that resolves the action nome +
     * ".CONFERMA". bandiere becomes its ApplicationInfo flags, so 0 gives an ordinary app and
     * FLAG_SYSTEM gives a system one.
     */
    private ComponentName installatore(String nome, int bandiere) {
        ComponentName conferma = new ComponentName(nome, nome + ".Conferma");
        PackageInfo pacchetto = new PackageInfo();
        pacchetto.packageName = nome;
        pacchetto.applicationInfo = new ApplicationInfo();
        pacchetto.applicationInfo.packageName = nome;
        pacchetto.applicationInfo.flags = bandiere;
        shadowOf(pm).installPackage(pacchetto);
        shadowOf(pm).addActivityIfNotPresent(conferma);
        IntentFilter filtro = new IntentFilter(nome + ".CONFERMA");
        // Implicit startActivity only resolves activities whose filter has CATEGORY_DEFAULT, so
        // without it neither installer would be found.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(conferma, filtro);
        return conferma;
    }

    /**
     * Builds the result an installer sends when the user must confirm: STATUS_PENDING_USER_ACTION,
     * with the confirmation intent as EXTRA_INTENT, aimed explicitly at EsitoAggiornamento.
     */
    private Intent inAttesa(ComponentName conferma) {
        Intent chiesta = new Intent(conferma.getPackageName() + ".CONFERMA").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return new Intent(applicazione, EsitoAggiornamento.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, chiesta);
    }
}
