/*
 * Wraps one web app in a WebView, taking the start address from resources and keeping a spare host
 * and an offline copy as fallbacks. Every request from the page or its service worker passes
 * through intercetta, where the two volatile flags senzaRete and usaCopia choose between the
 * network and CopiaOffline. When a main-frame load fails, onReceivedError moves through the spare
 * host, then the copy, then a fixed no-connection page. The page reaches native speech and closing
 * through the AppNativa bridge, and its permission prompts are parked in fields until
 * onRequestPermissionsResult answers them. Downloads from the app's own hosts are treated as
 * updates, fetched on a background thread and installed through a PackageInstaller session, with
 * an intent as fallback.
 */
package it.ralranix.webapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Principale extends Activity {

    /**
     * Request codes let onRequestPermissionsResult tell a location answer from a camera answer, so
     * the two values must stay distinct.
     */
    private static final int RICHIESTA_POSIZIONE = 1;
    private static final int RICHIESTA_FOTOCAMERA = 2;

    private WebView web;
    private View avvio;
    /**
     * principale is the host every own-site check compares against; riserva is the trimmed spare
     * host, and an empty string means there is no spare.
     */
    private String indirizzo, principale, riserva;
    /**
     * suRiserva records that the spare page is already loaded, so a second server fault goes on to
     * the copy instead of retrying the spare; mostrata lets the splash fade run only once.
     */
    private boolean suRiserva = false, mostrata = false;
    /**
     * Volatile because the network callback and WebView's request interception run on threads
     * other than the UI thread, yet all of them read or write these flags.
     */
    private volatile boolean senzaRete = false, usaCopia = false;
    // Registered in onCreate and unregistered in onDestroy, so no destroyed activity stays referenced.
    private ConnectivityManager.NetworkCallback ascolto;
    private CopiaOffline copia;
    private TextToSpeech voce;
    /**
     * Pending prompts are held here while the system permission dialog is open; only one of each
     * is kept, so a newer prompt replaces an older one.
     */
    private GeolocationPermissions.Callback attesaPosizione;
    private String originePosizione;
    private PermissionRequest attesaFotocamera;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle salvataggio) {
        super.onCreate(salvataggio);
        setContentView(R.layout.principale);
        // Indirizzo e dominio si leggono dal file risorse: cambiare il server
        // significa cambiare quel file, non cercare le parole nel codice Java.
        indirizzo = getString(R.string.indirizzo);
        principale = Uri.parse(indirizzo).getHost();
        riserva = getString(R.string.riserva).trim();
        web = findViewById(R.id.web);
        avvio = findViewById(R.id.avvio);

        WebSettings imp = web.getSettings();
        imp.setJavaScriptEnabled(true);
        imp.setDomStorageEnabled(true);
        imp.setDatabaseEnabled(true);
        imp.setGeolocationEnabled(true);
        imp.setMediaPlaybackRequiresUserGesture(false);
        imp.setAllowFileAccess(false);

        // "RalranixApp/x.y" in coda al nome normale del browser di questo telefono.
        String versione = "";
        try {
            versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignorata) {
        }
        // If the version lookup fails, versione stays empty and only " RalranixApp" is appended;
        // otherwise a suffix like " RalranixApp/1.2" is added.
        imp.setUserAgentString(imp.getUserAgentString() + " RalranixApp" + (versione.isEmpty() ? "" : "/" + versione));

        // Funzioni native chiamabili dalla pagina come AppNativa.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void chiudi() {
                runOnUiThread(Principale.this::finishAndRemoveTask);
            }

            @JavascriptInterface
            public void parla(String frase) {
                // QUEUE_FLUSH cuts off any phrase still being spoken, so the newest call always
                // wins.
                if (voce != null) voce.speak(frase, TextToSpeech.QUEUE_FLUSH, null, "saluto");
            }

            @JavascriptInterface
            public String voci() {
                // Builds a '|'-separated list of installed Italian voice names, for example "a|b";
                // if the engine is not ready or throws, the exception is swallowed and the list
                // may be empty.
                StringBuilder elenco = new StringBuilder();
                try {
                    for (Voice v : voce.getVoices()) {
                        if ("it".equals(v.getLocale().getLanguage()) && !v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            if (elenco.length() > 0) elenco.append('|');
                            elenco.append(v.getName());
                        }
                    }
                } catch (Exception ignorata) {
                }
                return elenco.toString();
            }

            @JavascriptInterface
            public void scegliVoce(String nome) {
                // The choice is stored before impostaVoce runs, because impostaVoce reads it back
                // from preferences, and storing it also keeps the choice across restarts.
                getSharedPreferences("voce", MODE_PRIVATE).edit().putString("nome", nome).apply();
                impostaVoce();
            }
        }, "AppNativa");

        // The voice is applied only after the engine reports SUCCESS; the third argument asks for
        // a specific engine package.
        voce = new TextToSpeech(this, stato -> {
            if (stato == TextToSpeech.SUCCESS) impostaVoce();
        }, "com.google.android.tts"); // motore di Google

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The agent is passed only after the user agent string has been extended, so requests made
        // by the copy identify themselves the same way as the WebView.
        copia = new CopiaOffline(getFilesDir(), indirizzo);
        copia.impostaAgente(imp.getUserAgentString());
        ConnectivityManager gestore = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // The starting state is read once here; from then on the callback below keeps it current.
        senzaRete = !inRete(gestore);
        // Se il telefono cambia stato della rete senza ricaricare la pagina,
        // le richieste che partono dopo scelgono di nuovo tra rete e copia.
        gestore.registerDefaultNetworkCallback(ascolto = new ConnectivityManager.NetworkCallback() {
            // A newly available network clears both flags, so the next requests go back to the
            // network even after a fallback to the copy.
            @Override
            public void onAvailable(Network rete) {
                senzaRete = false;
                usaCopia = false;
            }

            @Override
            public void onLost(Network rete) {
                // Losing the network sets only senzaRete; usaCopia is left as it is until a
                // network appears again.
                senzaRete = true;
            }
        });

        // Service worker fetches do not pass through the WebViewClient, so they are sent to the
        // same intercetta to follow the same network-or-copy choice.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest richiesta) {
                return intercetta(richiesta);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                // Returns false for the app's own hosts so the WebView loads them itself; any
                // other link is opened outside the app.
                return apriFuori(r.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
                return intercetta(r);
            }

            @Override
            public void onPageFinished(WebView w, String link) {
                mostra();
                // Quando siamo online, approfittiamone per rinfrescare le copie delle pagine.
                if (!senzaRete && !usaCopia && link != null && link.startsWith("https://" + principale + "/")) {
                    copia.aggiorna();
                }
            }

            @Override
            public void onReceivedError(WebView w, WebResourceRequest r, WebResourceError e) {
                // Errors on images, scripts and other subresources are ignored; only a failed page
                // load starts the fallback chain.
                if (!r.isForMainFrame()) return;
                // Telefono senza rete: niente riserva, si va diretti alla copia.
                // Server principale a terra -> pagina di riserva; riserva pure
                // a terra -> copia; altri guasti -> copia.
                if (!senzaRete && !usaCopia && !suRiserva && !riserva.isEmpty() && guastoServer(e.getErrorCode())) {
                    suRiserva = true;
                    w.loadUrl("https://" + riserva + "/?app=1");
                } else {
                    // Resetting suRiserva lets the spare be tried again on a later fault once
                    // onAvailable has cleared usaCopia.
                    suRiserva = false;
                    if (!usaCopia) { usaCopia = true; w.loadUrl(indirizzo); }
                    else paginaSenzaRete();
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView w, int progresso) {
                // The splash is hidden once loading passes 80%, without waiting for
                // onPageFinished.
                if (progresso >= 80) mostra();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origine, GeolocationPermissions.Callback ricorda) {
                if (haPermesso(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The third argument, false, tells WebView not to remember the grant, so each
                    // prompt from the page comes back here.
                    ricorda.invoke(origine, true, false);
                } else {
                    attesaPosizione = ricorda;
                    originePosizione = origine;
                    // Both fine and coarse location are asked for, but the answer is judged only
                    // on the first entry, fine location.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, RICHIESTA_POSIZIONE);
                }
            }

            // Il sito chiede la fotocamera, e la richiesta arriva qui perché
            // l'app è una cornice, non un browser.
            @Override
            public void onPermissionRequest(PermissionRequest richiesta) {
                // Once camera permission is held, every resource the page requested is granted,
                // not only the camera.
                runOnUiThread(() -> {
                    if (haPermesso(Manifest.permission.CAMERA)) {
                        richiesta.grant(richiesta.getResources());
                    } else {
                        attesaFotocamera = richiesta;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, RICHIESTA_FOTOCAMERA);
                    }
                });
            }
        });

        web.setDownloadListener((link, agente, contenuto, tipo, lunghezza) -> {
            Uri origine = Uri.parse(link);
            // A download counts as an update only if it is an APK or comes from /scarica_app.php,
            // and only if dalServer accepts its host; any other download is handed outside.
            if ((link.contains("/scarica_app.php") || "application/vnd.android.package-archive".equals(tipo)) && dalServer(origine)) aggiornaApp(link);
            else apriFuori(origine);
        });

        // Da Android 13 il tasto indietro arriva anche da qui.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::indietro);
        }

        // After a recreation such as a rotation, WebView history is restored from saveState;
        // otherwise the start address is loaded.
        if (salvataggio != null) web.restoreState(salvataggio);
        else web.loadUrl(indirizzo);

        chiediRimozioneVecchia();
    }

    // La vecchia app ha un pacchetto diverso e resta installata accanto:
    // l'unica pulizia possibile e' chiedere all'utente di rimuoverla. Se
    // non c'e' piu', non si chiede nulla.
    private void chiediRimozioneVecchia() {
        // An empty resource, or one naming this app's own package, means there is nothing to ask.
        String vecchio = getString(R.string.pacchetto_vecchio).trim();
        if (vecchio.isEmpty() || vecchio.equals(getPackageName())) return;
        // getPackageInfo throws when the package is not installed, and in that case the method
        // returns without showing a dialog.
        try { getPackageManager().getPackageInfo(vecchio, 0); }
        catch (Exception assente) { return; }
        new AlertDialog.Builder(this)
            .setTitle("Vecchia app")
            .setMessage("Sul telefono c'e' ancora la vecchia app delle ralranix: non serve piu'.\n\nTocca Rimuovi, poi Disinstalla e conferma.")
            .setPositiveButton("Rimuovi", (d, x) -> {
                try {
                    // Opens the system details screen of the old package, where the user can
                    // uninstall it.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + vecchio)));
                } catch (ActivityNotFoundException nonSuccede) {
                }
            })
            .setNegativeButton("Dopo", null)
            .show();
    }

    // Decide se una richiesta parte verso la rete o si serve dalle copie.
    // Online la richiesta si annota e va in rete; senza rete, o dopo un
    // guasto, si risponde dalla copia.
    private WebResourceResponse intercetta(WebResourceRequest r) {
        // Offline or in copy mode, the copy's answer is returned. Otherwise the request is
        // recorded in the copy and null lets WebView fetch it from the network.
        if (senzaRete || usaCopia) return copia.rispondi(r);
        copia.annota(r);
        return null;
    }

    private static boolean inRete(ConnectivityManager gestore) {
        Network attiva = gestore.getActiveNetwork();
        NetworkCapabilities capacita = attiva == null ? null : gestore.getNetworkCapabilities(attiva);
        // True only when an active network exists and reports the INTERNET capability.
        return capacita != null && capacita.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean haPermesso(String permesso) {
        return checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED;
    }

    // Gli aggiornamenti si scaricano solo in https dal server principale o di riserva.
    private boolean dalServer(Uri link) {
        String sito = link.getHost() == null ? "" : link.getHost();
        // Only https counts: an http download from the app's own host is not accepted as an
        // update. Hosts are compared case-insensitively.
        return "https".equals(link.getScheme()) && (principale.equalsIgnoreCase(sito) || (!riserva.isEmpty() && riserva.equalsIgnoreCase(sito)));
    }

    private boolean apriFuori(Uri link) {
        String schema = link.getScheme() == null ? "" : link.getScheme();
        String sito = link.getHost() == null ? "" : link.getHost();
        // Unlike dalServer, http is accepted here too. A null scheme or host becomes "", which
        // fails the check, so such a link is sent to an outside app.
        if (("https".equals(schema) || "http".equals(schema)) && (principale.equalsIgnoreCase(sito) || (!riserva.isEmpty() && riserva.equalsIgnoreCase(sito)))) return false;
        // If no app can open the link, nothing happens, but true is still returned, so the WebView
        // does not load it either.
        try { startActivity(new Intent(Intent.ACTION_VIEW, link)); } catch (ActivityNotFoundException nonSuccede) { }
        return true;
    }

    private void mostra() {
        if (mostrata) return;
        mostrata = true;
        // Fades out over 300 ms, then sets the splash to GONE so it no longer covers the page or
        // takes touches.
        avvio.animate().alpha(0f).setDuration(300).withEndAction(() -> avvio.setVisibility(View.GONE));
    }

    // Né rete né copia: pagina fissa con il tasto per riprovare.
    private void paginaSenzaRete() {
        // The Riprova button reloads indirizzo; whether that goes to the network or the copy
        // depends on the flags at that moment.
        String pagina = "<!doctype html><html><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>body{font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;color:#1c1c1e;text-align:center;padding:0 24px;box-sizing:border-box}"
            + "h1{font-size:20px;margin:0 0 8px}p{color:#6b7280;font-size:15px;margin:0 0 24px;line-height:1.5}"
            + "button{background:#007AFF;color:#fff;border:0;border-radius:12px;padding:14px 28px;font-size:16px}</style></head><body>"
            + "<h1>Nessuna connessione</h1>"
            + "<p>Per il primo avvio serve internet. Dopo, l'app si apre e timbra anche senza rete.</p>"
            + "<button onclick=\"location.href='" + indirizzo + "'\">Riprova</button></body></html>";
        // Using indirizzo as the base URL makes the fixed page belong to the main site's origin.
        web.loadDataWithBaseURL(indirizzo, pagina, "text/html", "UTF-8", null);
        mostra();
    }

    @Override
    public void onRequestPermissionsResult(int codice, String[] permessi, int[] risultati) {
        // Only the first result is read; an empty array, as when the dialog is dismissed, counts
        // as refused.
        boolean concesso = risultati.length > 0 && risultati[0] == PackageManager.PERMISSION_GRANTED;
        // Each pending prompt is cleared after it is answered, so a later result cannot answer it
        // a second time.
        if (codice == RICHIESTA_POSIZIONE && attesaPosizione != null) {
            attesaPosizione.invoke(originePosizione, concesso, false);
            attesaPosizione = null;
        }
        if (codice == RICHIESTA_FOTOCAMERA && attesaFotocamera != null) {
            if (concesso) attesaFotocamera.grant(attesaFotocamera.getResources());
            else attesaFotocamera.deny();
            attesaFotocamera = null;
        }
    }

    // Tasto indietro del telefono: fuori dalla pagina iniziale torna indietro,
    // sulla pagina iniziale lascia decidere alla pagina (appIndietro) e
    // altrimenti chiede di uscire. Atterra qui in due modi (vedi
    // registrazione in onCreate).
    @Override
    public void onBackPressed() { indietro(); }

    private void indietro() {
        String link = web.getUrl();
        String percorso = link == null ? "" : Uri.parse(link).getPath();
        if (link != null && percorso != null && !percorso.isEmpty() && !"/".equals(percorso)) {
            if (web.canGoBack()) web.goBack(); else chiediChiusura();
        } else {
            // evaluateJavascript returns the result as JSON, so only the string "true" counts as
            // handled. A missing appIndietro, a false return or an exception in the page all lead
            // to the exit prompt.
            web.evaluateJavascript("(function(){try{return window.appIndietro?appIndietro():false}catch(e){return false}})()", risposta -> {
                if (!"true".equals(risposta)) chiediChiusura();
            });
        }
    }

    // Scarica l'APK dell'aggiornamento e lo installa dall'app stessa.
    private void aggiornaApp(String link) {
        // From API 26 the app needs permission to install packages. Without it, the dialog only
        // points to settings and returns, so the user must tap update again.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                .setTitle("Aggiornamento dell'app")
                .setMessage("Per aggiornarsi l'app deve poter installare aggiornamenti.\n\nNella schermata che si apre attiva \"Consenti da questa fonte\", poi torna indietro e tocca di nuovo Aggiorna.")
                .setPositiveButton("Apri impostazioni", (d, w) -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton("Annulla", null)
                .show();
            return;
        }
        // The bar cannot be dismissed while the download runs; it becomes cancelable only after
        // the install session has started.
        android.app.ProgressDialog barra = new android.app.ProgressDialog(this);
        barra.setMessage("Scaricamento dell'aggiornamento...");
        barra.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        barra.setMax(100);
        barra.setCancelable(false);
        barra.show();
        // The agent is read on the UI thread before the worker starts, because WebView settings
        // belong to that thread.
        String agente = web.getSettings().getUserAgentString();
        new Thread(() -> {
            File destinazione = FileAggiornamento.file(this);
            // The download goes to a .tmp file that is renamed when finished, so the destination
            // only ever holds a complete file.
            File temporaneo = new File(destinazione.getPath() + ".tmp");
            boolean pronto = false;
            HttpURLConnection collegamento = null;
            try {
                collegamento = (HttpURLConnection) new URL(link).openConnection();
                collegamento.setInstanceFollowRedirects(true);
                collegamento.setConnectTimeout(15000);
                collegamento.setReadTimeout(30000);
                collegamento.setRequestProperty("User-Agent", agente);
                collegamento.setRequestProperty("Cache-Control", "no-cache");
                // Risposta diversa da 200: pronto resta false.
                if (collegamento.getResponseCode() == 200) {
                    // getContentLength is -1 when the size is unknown; the bar then gets no
                    // updates.
                    int totale = collegamento.getContentLength();
                    int letto = 0;
                    try (InputStream dalla = collegamento.getInputStream(); OutputStream alla = new FileOutputStream(temporaneo)) {
                        byte[] buffer = new byte[16384];
                        int quanti;
                        while ((quanti = dalla.read(buffer)) > 0) {
                            alla.write(buffer, 0, quanti);
                            letto += quanti;
                            if (totale > 0) {
                                // Long arithmetic keeps large files from overflowing int. For
                                // example, 30,000,000 bytes read of 40,000,000 gives 3,000,000,000
                                // / 40,000,000 = 75.
                                int percento = (int) (letto * 100L / totale);
                                runOnUiThread(() -> barra.setProgress(percento));
                            }
                        }
                    }
                    // A failed rename leaves pronto false, which leads to the same "not
                    // downloaded" message as a network error.
                    pronto = temporaneo.renameTo(destinazione);
                }
            } catch (Exception errore) {
                pronto = false;
            } finally {
                if (collegamento != null) collegamento.disconnect();
            }
            // A final copy is needed so the UI lambda can capture the result.
            boolean fatto = pronto;
            runOnUiThread(() -> {
                if (!fatto) {
                    barra.dismiss();
                    new AlertDialog.Builder(this).setMessage("Aggiornamento non scaricato. Controlla la connessione e riprova.").setPositiveButton("Ok", null).show();
                    return;
                }
                barra.setMessage("Installazione dell'aggiornamento...\nL'app si chiudera' e si riaprira' da sola.");
                barra.setIndeterminate(true);
                // Copying the APK into the session is file I/O, so it runs on another thread as
                // well.
                new Thread(() -> {
                    boolean partita = installaSessione(FileAggiornamento.file(this));
                    runOnUiThread(() -> {
                        if (!partita) {
                            barra.dismiss();
                            // If the session could not be started, the bar is closed and
                            // installation falls back to the intent.
                            installaVecchioModo();
                        } else {
                            // Se nessuno chiude mai la barra, un tocco fuori
                            // deve poterla levare.
                            barra.setCancelable(true);
                        }
                    });
                }).start();
            });
        }).start();
    }

    // Installa con PackageInstaller; se non riesce si passa al vecchio modo.
    @SuppressLint("WrongConstant")
    private boolean installaSessione(File file) {
        try {
            android.content.pm.PackageInstaller installatore = getPackageManager().getPackageInstaller();
            android.content.pm.PackageInstaller.SessionParams parametri =
                new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            String quale = null;
            try {
                // Reads the package name from the downloaded APK; if it cannot be read, quale
                // stays null and the APK is treated as this app.
                PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (info != null) quale = info.packageName;
            } catch (Exception ignorare) {}
            boolean stessa = quale == null || quale.equals(getPackageName());
            parametri.setAppPackageName(stessa ? getPackageName() : quale);
            parametri.setSize(file.length());
            // The silent options apply only to an update of this same app: no user action from API
            // 31, and an update-ownership request from API 34.
            if (stessa && Build.VERSION.SDK_INT >= 31) {
                parametri.setRequireUserAction(android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            if (stessa && Build.VERSION.SDK_INT >= 34) {
                parametri.setRequestUpdateOwnership(true);
            }
            // The session number is also used as the PendingIntent request code, so each session
            // gets its own result intent.
            int numero = installatore.createSession(parametri);
            android.content.pm.PackageInstaller.Session sessione = installatore.openSession(numero);
            try {
                try (InputStream da = new FileInputStream(file);
                     OutputStream in = sessione.openWrite("aggiornamento.apk", 0, file.length())) {
                    byte[] buffer = new byte[65536];
                    int quanti;
                    while ((quanti = da.read(buffer)) > 0) in.write(buffer, 0, quanti);
                    // fsync makes sure the written bytes are stored before commit reads them.
                    sessione.fsync(in);
                }
                Intent ritorno = new Intent(this, EsitoAggiornamento.class);
                // FLAG_MUTABLE from API 31 lets the installer add its status extras to the result
                // intent.
                int bandiera = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent esito = PendingIntent.getBroadcast(this, numero, ritorno, bandiera);
                // The result arrives later as a broadcast to EsitoAggiornamento; returning true
                // only means the session was committed.
                sessione.commit(esito.getIntentSender());
            } finally {
                // The session is closed in finally, whether the copy and commit succeed or throw.
                sessione.close();
            }
            return true;
        } catch (Exception errore) {
            // Any failure while creating, writing or committing the session returns false, which
            // sends the caller to installaVecchioModo.
            return false;
        }
    }

    // Installazione classica: apre l'APK tramite il provider dell'app.
    private void installaVecchioModo() {
        Intent installa = new Intent(Intent.ACTION_VIEW);
        installa.setDataAndType(
            Uri.parse("content://" + getPackageName() + ".aggiornamento/aggiornamento.apk"),
            "application/vnd.android.package-archive");
        installa.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(installa); } catch (ActivityNotFoundException nonSuccede) { }
    }

    // Chiede conferma prima di chiudere l'app.
    private void chiediChiusura() {
        // Skips the dialog when the activity is already finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle("Vuoi uscire?")
            .setMessage("Potrai riaprire l'app in qualsiasi momento.")
            .setPositiveButton("Esci", (d, w) -> finishAndRemoveTask())
            .setNegativeButton("Annulla", null)
            .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle salvataggio) {
        super.onSaveInstanceState(salvataggio);
        // Paired with restoreState in onCreate, so the WebView's history survives a recreation.
        web.saveState(salvataggio);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with web.onPause in onPause.
        web.onResume();
    }

    // Imposta l'italiano e la voce scelta dal menu della app, salvata sul
    // telefono. Vuoto = nessuna scelta = resta la voce di sistema.
    private void impostaVoce() {
        if (voce == null) return;
        // Italian is set on every call; a saved voice found below then replaces the default voice.
        voce.setLanguage(Locale.ITALIAN);
        String scelta = getSharedPreferences("voce", MODE_PRIVATE).getString("nome", "");
        if (scelta.isEmpty()) return;
        try {
            // Names must match exactly; if none does, or getVoices throws, the default Italian
            // voice stays.
            for (Voice v : voce.getVoices()) {
                if (v.getName().equals(scelta)) {
                    voce.setVoice(v);
                    return;
                }
            }
        } catch (Exception ignorata) {
        }
    }

    @Override
    protected void onDestroy() {
        // Libera il motore vocale.
        if (voce != null) { voce.shutdown(); voce = null; }
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(ascolto);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        web.onPause();
        // Writes cookies to storage when the app goes to the background, so the session survives
        // if the process is ended.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    // Solo questi guasti del server fanno scattare la pagina di riserva; gli
    // altri errori passano alla copia.
    private static boolean guastoServer(int codice) {
        // Connection, DNS, timeout and TLS handshake errors count as a server fault; any other
        // code, such as ERROR_BAD_URL, goes straight to the copy.
        return codice == WebViewClient.ERROR_CONNECT
            || codice == WebViewClient.ERROR_HOST_LOOKUP
            || codice == WebViewClient.ERROR_TIMEOUT
            || codice == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
    }
}
