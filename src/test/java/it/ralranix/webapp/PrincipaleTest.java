package it.ralranix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PrincipaleTest {
    private ActivityController<Principale> controllore;
    private Principale app;
    private WebView web;

    @Before
    public void avvia() {
        apri(null);
    }

    private void apri(Bundle stato) {
        controllore = avvia(stato);
        app = controllore.get();
        web = app.findViewById(R.id.web);
    }

    /** Starts Principale from the manifest's launcher intent on a network with internet, as a phone online. */
    static ActivityController<Principale> avvia(Bundle stato) {
        ConnectivityManager gestore = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (gestore.getActiveNetwork() != null) {
            NetworkCapabilities capacita = ShadowNetworkCapabilities.newInstance();
            shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(gestore).setNetworkCapabilities(gestore.getActiveNetwork(), capacita);
        }
        Intent lancio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.ralranix.webapp");
        ActivityController<Principale> controllore = Robolectric.buildActivity(Principale.class, lancio);
        return stato == null ? controllore.setup() : controllore.setup(stato);
    }

    static WebResourceRequest richiesta(String link, String metodo, boolean pagina) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return pagina; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return metodo; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static void attendi(long millisecondi) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecondi));
    }

    static CharSequence titoloDialogo() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static void premi(int bottone) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(bottone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1
    @Test
    public void avvioConTemaIndirizzoAgenteEAvvioCheSvanisce() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(app.getComponentName(), 0);
        assertEquals(R.style.Tema, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.getIconResource());
        assertEquals("Ralranix", info.loadLabel(app.getPackageManager()).toString());
        assertEquals(app.getString(R.string.indirizzo), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" RalranixApp/1.0"));
        View avvio = app.findViewById(R.id.avvio);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 79);
        attendi(1000);
        assertEquals(View.VISIBLE, avvio.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 80);
        attendi(1000);
        assertEquals(View.GONE, avvio.getVisibility());
    }

    // Job 2
    @Test
    public void statoSalvatoERipristinatoECicloDiVita() {
        shadowOf(web).pushEntryToHistory("https://localhost/pagina");
        controllore.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controllore.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        Bundle stato = new Bundle();
        controllore.pause().saveInstanceState(stato).stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        apri(stato);
        assertEquals("https://localhost/pagina", shadowOf(web).getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void collegamentiEsterniSiApronoFuori() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        for (String dentro : new String[]{"https://localhost/a", "http://LOCALHOST/a", "https://riserva.localhost/b", "http://riserva.localhost/b"}) {
            assertFalse(dentro, c.shouldOverrideUrlLoading(web, richiesta(dentro, "GET", true)));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String fuori : new String[]{"https://altrove.invalid/c", "mailto:a@b.it"}) {
            assertTrue(c.shouldOverrideUrlLoading(web, richiesta(fuori, "GET", true)));
            Intent aperto = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, aperto.getAction());
            assertEquals(fuori, aperto.getDataString());
        }
    }

    // Job 9
    @Test
    public void tastoIndietroTornaOChiedeDiUscire() {
        // A back gesture on API 33+, as the window's dispatcher delivers it.
        app.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(titoloDialogo());
        app.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("Vuoi uscire?", titoloDialogo());
        premi(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());

        apri(null);
        ShadowAlertDialog.reset();
        web.loadUrl("https://localhost/pagina");
        shadowOf(web).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(titoloDialogo());
        shadowOf(web).setCanGoBack(false);
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Vuoi uscire?", titoloDialogo());
    }

    // Job 13
    @Test
    public void vecchiaAppDaRimuovere() {
        assertNull(titoloDialogo());
        String vecchio = app.getString(R.string.pacchetto_vecchio);
        PackageInfo pacchetto = new PackageInfo();
        pacchetto.packageName = vecchio;
        shadowOf(app.getPackageManager()).installPackage(pacchetto);
        apri(null);
        assertEquals("Vecchia app", titoloDialogo());
        premi(DialogInterface.BUTTON_POSITIVE);
        Intent dettagli = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dettagli.getAction());
        assertEquals("package:" + vecchio, dettagli.getDataString());
    }
}
