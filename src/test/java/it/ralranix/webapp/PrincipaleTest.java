/*
 * Tests Principale, the activity that hosts the site in a WebView. It covers startup, saved state,
 * link routing, the AppNativa JavaScript bridge, permission requests, the back key, the error
 * fallback chain and the old-app notice. Its static helpers are shared with the other test
 * classes: avvia starts the activity online, richiesta fakes a WebView request, attendi runs the
 * main looper while waiting, titoloDialogo and premi read and press the latest dialog, and rete
 * signals the registered network callbacks. Every test begins with apri(null), and tests call apri
 * again for a fresh activity, which replaces controllore, app and web.
 */
package it.ralranix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PrincipaleTest {
    /**
     * Drives the lifecycle of the activity under test; it is replaced on each apri.
     */
    private ActivityController<Principale> controllore;
    private Principale app;
    private WebView web;

    @Before
    public void avvia() {
        apri(null);
    }

    /**
     * Starts a new activity, restoring stato when it is not null, and points the fields at it and
     * at its WebView.
     */
    private void apri(Bundle stato) {
        controllore = avvia(stato);
        app = controllore.get();
        web = app.findViewById(R.id.web);
    }

    /** Starts Principale from the manifest's launcher intent on a network with internet, as a phone online. */
    static ActivityController<Principale> avvia(Bundle stato) {
        ConnectivityManager gestore = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // There may be no active network; the capabilities are set only when one exists, so that
        // the activity sees internet access at start.
        if (gestore.getActiveNetwork() != null) {
            NetworkCapabilities capacita = ShadowNetworkCapabilities.newInstance();
            shadowOf(capacita).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(gestore).setNetworkCapabilities(gestore.getActiveNetwork(), capacita);
        }
        // Uses the launcher intent, so the activity is also checked to be the manifest's entry
        // point.
        Intent lancio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.ralranix.webapp");
        ActivityController<Principale> controllore = Robolectric.buildActivity(Principale.class, lancio);
        // setup(stato) passes the bundle on to onCreate and onRestoreInstanceState, as in a
        // restart.
        return stato == null ? controllore.setup() : controllore.setup(stato);
    }

    /**
     * A minimal request with no redirect, no gesture and an empty header map; pagina sets whether
     * it is a main-frame load.
     */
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

    /**
     * Moves the main looper's clock forward by the given time, running delayed work that falls due
     * within it.
     */
    private static void attendi(long millisecondi) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecondi));
    }

    /** Waits at most 10 s for work on real threads, running the main looper meanwhile. */
    static void attendi(BooleanSupplier fatto) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s; each round first runs main-looper work,
        // because background tasks may post their results there.
        for (int i = 0; i < 100 && !fatto.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One last pass runs whatever was posted after the condition turned true or the time ran
        // out, since callers assert right afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no dialog has been shown since the last ShadowAlertDialog.reset.
     */
    static CharSequence titoloDialogo() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    static void premi(int bottone) {
        // Throws NullPointerException when no dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(bottone).performClick();
        // Runs the work the click posted so its effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1
    @Test
    public void avvioConTemaIndirizzoAgenteEAvvioCheSvanisce() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(app.getComponentName(), 0);
        assertEquals(R.style.Tema, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.getIconResource());
        assertEquals("Ralranix", info.loadLabel(app.getPackageManager()).toString());
        // The first load is the indirizzo string resource.
        assertEquals(app.getString(R.string.indirizzo), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" RalranixApp/1.0"));
        View avvio = app.findViewById(R.id.avvio);
        // At progress 79 the splash view is still up a second later; at 80 it is hidden, so 80 is
        // the threshold.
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
        // A history entry whose URL must come back after a save and a restore.
        shadowOf(web).pushEntryToHistory("https://localhost/pagina");
        controllore.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controllore.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        Bundle stato = new Bundle();
        // Destroying must shut down text-to-speech and unregister every network callback.
        controllore.pause().saveInstanceState(stato).stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        apri(stato);
        // The restored WebView loads the saved page rather than the home address.
        assertEquals("https://localhost/pagina", shadowOf(web).getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void collegamentiEsterniSiApronoFuori() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Hosts are compared without case, and the subdomain riserva.localhost counts as inside,
        // on both http and https.
        for (String dentro : new String[]{"https://localhost/a", "http://LOCALHOST/a", "https://riserva.localhost/b", "http://riserva.localhost/b"}) {
            assertFalse(dentro, c.shouldOverrideUrlLoading(web, richiesta(dentro, "GET", true)));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another host or scheme returns true and hands the URL to an ACTION_VIEW activity.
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
        // Back first asks the page through JavaScript; a "true" answer means the page handled it,
        // so no dialog appears.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(titoloDialogo());
        app.onBackPressed();
        // A "null" answer leaves back to the app, which asks whether to exit; confirming finishes
        // the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("Vuoi uscire?", titoloDialogo());
        premi(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());

        apri(null);
        ShadowAlertDialog.reset();
        // On a fresh start with history present, back calls goBack once and shows no dialog.
        web.loadUrl("https://localhost/pagina");
        shadowOf(web).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(titoloDialogo());
        shadowOf(web).setCanGoBack(false);
        // Without history, goBack is not called again and the exit dialog appears.
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Vuoi uscire?", titoloDialogo());
    }

    // Job 13
    @Test
    public void vecchiaAppDaRimuovere() {
        assertNull(titoloDialogo());
        // The name of the package to remove comes from a string resource.
        String vecchio = app.getString(R.string.pacchetto_vecchio);
        PackageInfo pacchetto = new PackageInfo();
        pacchetto.packageName = vecchio;
        shadowOf(app.getPackageManager()).installPackage(pacchetto);
        // Restarting with that package installed must show the notice at once; its button opens
        // that app's details in Settings.
        apri(null);
        assertEquals("Vecchia app", titoloDialogo());
        premi(DialogInterface.BUTTON_POSITIVE);
        Intent dettagli = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, dettagli.getAction());
        assertEquals("package:" + vecchio, dettagli.getDataString());
    }

    private Object ponte(String metodo, Object... argomenti) throws Exception {
        Object ponte = shadowOf(web).getJavascriptInterface("AppNativa");
        for (Method m : ponte.getClass().getMethods()) {
            if (m.getName().equals(metodo) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(ponte, argomenti);
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    private static Voice voce(String nome, Locale lingua, Set<String> caratteristiche) {
        // Normal quality and latency, no network needed; caratteristiche can mark a voice as not
        // installed.
        return new Voice(nome, lingua, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, caratteristiche);
    }

    // Job 7
    @Test
    public void ponteAppNativaParlaElencaESceglieLaVoce() throws Exception {
        // Four voices: it-a and it-b are usable Italian ones, it-c is Italian but not installed,
        // and en-a is English.
        ShadowTextToSpeech.addVoice(voce("it-a", Locale.ITALIAN, Set.of()));
        ShadowTextToSpeech.addVoice(voce("it-b", Locale.ITALY, Set.of()));
        ShadowTextToSpeech.addVoice(voce("it-c", Locale.ITALY, Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        ShadowTextToSpeech.addVoice(voce("en-a", Locale.ENGLISH, Set.of()));
        ShadowTextToSpeech motore = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine is ready only after onInit, and its language is then Italian.
        motore.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ITALIAN, motore.getCurrentLanguage());
        ponte("parla", "Buongiorno");
        assertEquals("Buongiorno", motore.getLastSpokenText());
        // QUEUE_FLUSH means that speaking cuts off whatever was already queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, motore.getQueueMode());
        // voci returns names joined by "|" in no fixed order, hence the sort; it-c and en-a are
        // left out.
        List<String> voci = new ArrayList<>(Arrays.asList(((String) ponte("voci")).split("\\|")));
        Collections.sort(voci);
        assertEquals(Arrays.asList("it-a", "it-b"), voci);
        ponte("scegliVoce", "it-b");
        // The choice is kept in the shared preferences "voce" under the key "nome".
        assertEquals("it-b", app.getSharedPreferences("voce", Context.MODE_PRIVATE).getString("nome", ""));
        assertEquals("it-b", motore.getCurrentVoice().getName());
        // An unknown name leaves the engine's current voice unchanged.
        ponte("scegliVoce", "nessuna");
        assertEquals("it-b", motore.getCurrentVoice().getName());
        ponte("scegliVoce", "it-b");

        // A new activity with a new engine must apply the saved voice once its own onInit
        // succeeds.
        controllore.pause().stop().destroy();
        apri(null);
        ShadowTextToSpeech nuovo = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        nuovo.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("it-b", nuovo.getCurrentVoice().getName());
        // The bridge's chiudi finishes the activity.
        ponte("chiudi");
        assertTrue(app.isFinishing());
    }

    /**
     * A web permission request for the camera only, which records the resources granted or whether
     * it was denied.
     */
    private static class Fotocamera extends PermissionRequest {
        String[] concesse;
        boolean negata;
        public Uri getOrigin() { return Uri.parse("https://localhost/"); }
        public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] risorse) { concesse = risorse; }
        public void deny() { negata = true; }
    }

    /**
     * Answers the last system permission request with a single result code, even where two
     * permissions were asked for.
     */
    private void rispondi(int esito) {
        ShadowActivity.PermissionsRequest chiesta = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(chiesta.requestCode, chiesta.requestedPermissions, new int[]{esito});
    }

    // Job 8
    @Test
    public void permessiChiestiParcheggiatiERisposti() {
        List<String> posizioni = new ArrayList<>();
        GeolocationPermissions.Callback risposta = (origine, si, ricorda) -> posizioni.add(si + " " + ricorda);
        // The page asks for location; Android is asked for fine and coarse location, and the page
        // callback waits for the answer.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost", risposta);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        assertTrue(posizioni.isEmpty());
        // Granting calls back "true false": allowed, not remembered.
        rispondi(PackageManager.PERMISSION_GRANTED);
        // A second prompt while the first request is still open is dismissed by the system.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost", risposta);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh activity, where the location request is pending again.
        apri(null);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost", risposta);
        ShadowActivity.PermissionsRequest posizione = shadowOf(app).getLastRequestedPermission();
        // A camera request while location is asked is dismissed alone; location stays parked.
        Fotocamera negata = new Fotocamera();
        shadowOf(web).getWebChromeClient().onPermissionRequest(negata);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(negata.negata && negata.concesse == null);
        // The first grant and the dismissed second prompt, as "true false" and then "false false".
        assertEquals(2, posizioni.size());
        // Denying location answers the parked prompt with "false false".
        app.onRequestPermissionsResult(posizione.requestCode, posizione.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("true false", "false false", "false false"), posizioni);

        Fotocamera concessa = new Fotocamera();
        apri(null);
        // Without the camera permission, Android is asked for CAMERA and the page request waits.
        shadowOf(web).getWebChromeClient().onPermissionRequest(concessa);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(concessa.concesse);
        rispondi(PackageManager.PERMISSION_GRANTED);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, concessa.concesse[0]);

        // With both permissions already held, the camera and location requests are answered at
        // once.
        apri(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Fotocamera subito = new Fotocamera();
        shadowOf(web).getWebChromeClient().onPermissionRequest(subito);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost", risposta);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, subito.concesse[0]);
        // The fourth entry, which is the immediate location grant.
        assertEquals("true false", posizioni.get(3));
    }

    /**
     * An error with the given code and a fixed description.
     */
    private static WebResourceError errore(int codice) {
        return new WebResourceError() {
            public int getErrorCode() { return codice; }
            public CharSequence getDescription() { return "guasto"; }
        };
    }

    /** The network callback that Principale registered, told as Android would that the network came or went. */
    static void rete(Context app, boolean presente) {
        ConnectivityManager gestore = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback c : shadowOf(gestore).getNetworkCallbacks()) {
            if (presente) c.onAvailable(null); else c.onLost(null);
        }
    }

    // Job 5
    @Test
    public void catenaDiRiservaCopiaEPaginaSenzaRete() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        WebResourceRequest pagina = richiesta("https://localhost/", "GET", true);
        // For each of these four codes, the chain starts over after rete(app, true).
        for (int guasto : new int[]{WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE}) {
            rete(app, true);
            web.loadUrl("about:blank");
            // A failed subresource does not change what is loaded.
            c.onReceivedError(web, richiesta("https://localhost/a.png", "GET", false), errore(guasto));
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            c.onReceivedError(web, pagina, errore(guasto));
            // The first main-frame failure loads the backup host with app=1.
            assertEquals("https://riserva.localhost/?app=1", shadowOf(web).getLastLoadedUrl());
            c.onReceivedError(web, pagina, errore(guasto));
            // The second failure goes back to the home address.
            assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());
        }
        // No built-in page was shown during any of the loops.
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        // Without a reset, this is the third failure in a row after the two of the last loop, so
        // the built-in no-connection page loads with the home address as base URL.
        c.onReceivedError(web, pagina, errore(WebViewClient.ERROR_CONNECT));
        assertEquals("https://localhost/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String fissa = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(fissa.contains("Nessuna connessione") && fissa.contains("Riprova"));

        rete(app, true);
        web.loadUrl("about:blank");
        // An error outside the four codes skips the backup host and reloads the home address.
        c.onReceivedError(web, pagina, errore(WebViewClient.ERROR_BAD_URL));
        assertEquals("https://localhost/", shadowOf(web).getLastLoadedUrl());
    }
}
