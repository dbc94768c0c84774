/*
 * Keeps an offline mirror of a same-domain web app plus map tiles, so a WebView can be served
 * stored copies. annota records each eligible visited URL in visti. After 5 seconds with no new
 * page, aggiorna crawls on a background thread, starting from the home page and every recorded
 * page. scarica fetches each URL with the WebView's cookies and user agent and stores the body and
 * its content type under SHA-1-named files. It returns HTML/CSS text so riferimenti can queue
 * further links. rispondi later serves a stored pair when both files exist, and inCorso makes
 * aggiorna postpone itself while a crawl runs.
 */
package it.ralranix.webapp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copia offline del sito: dopo ogni pagina VISITATA, 5 secondi dopo,
 * scarica in modo RICORSIVO cio' che le pagine collegano:
 * HTML, pagine collegate, JS, stili CSS, immagini, seguendo anche le url(...)
 * dentro ai CSS (font, sfondi).
 * I contenuti .php vengono ignorati; le altre risorse dello stesso dominio
 * e le caselle della mappa si conservano.
 */
class CopiaOffline {

    /**
     * Requests to this host are kept even though it is not the app's domain, and scarica never
     * downloads a tile again once it is on disk.
     */
    private static final String MAPPA = "tile.openstreetmap.org";

    // riferimenti href/src nell'HTML; un eventuale #frammento si scarta
    private static final Pattern RIF_HTML = Pattern.compile(
            "(?:src|href)\\s*=\\s*[\"']([^\"'#]+)(?:#[^\"']*)?[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the target of url(...) without its optional quotes, so url('fonts/a.woff') yields
     * fonts/a.woff.
     */
    private static final Pattern RIF_CSS = Pattern.compile(
            "url\\(\\s*[\"']?([^\"')]+)[\"']?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * The offline subfolder holding, for each URL, a body file and a matching .tipo file with the
     * content type.
     */
    private final File cartella;
    /**
     * The configured home URL: it is the key for every root-path request and is always the first
     * crawl start.
     */
    private final String pagina;
    /**
     * Host of the home URL; apart from map tiles, only this host is stored or followed.
     */
    private final String dominio;

    // pagine visitate, da copiare
    private final Set<String> visti = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * User agent sent by scarica, empty until impostaAgente is called; volatile because the crawl
     * thread reads it.
     */
    private volatile String agente = "";

    /**
     * Set by aggiorna and cleared in the crawl thread's finally; volatile so the main thread sees
     * the clear.
     */
    private volatile boolean inCorso = false;

    /**
     * Bound to the main looper, so aggiornaDopo and every aggiorna scheduled through it run on the
     * main thread.
     */
    private final Handler attesa = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending run before a new one
     * is posted.
     */
    private final Runnable aggiornaDopo = this::aggiorna;

    /**
     * The mkdirs result is ignored; if the folder cannot be created, later file writes throw,
     * scarica returns null and nothing is stored.
     */
    CopiaOffline(File dir, String homeUrl) {
        cartella = new File(dir, "offline");
        //noinspection ResultOfMethodCallIgnored
        cartella.mkdirs();
        pagina = homeUrl;
        dominio = Uri.parse(homeUrl).getHost();
    }

    void impostaAgente(String ua) {
        agente = ua;
    }

    /** Conservabile = GET https: caselle della mappa, oppure risorse del dominio non .php.
     */
    private boolean conservabile(WebResourceRequest r) {
        Uri u = r.getUrl();
        if (!"GET".equalsIgnoreCase(r.getMethod())) return false;
        if (!"https".equals(u.getScheme())) return false;

        // Caselle della mappa: sempre conservabili
        if (MAPPA.equalsIgnoreCase(u.getHost())) return true;

        // dominio diverso = esterno = mai
        if (!dominio.equalsIgnoreCase(u.getHost())) return false;
        // A URL with no path is treated as the root.
        String path = u.getPath() == null ? "/" : u.getPath();
        // niente contenuti .php
        if (path.endsWith(".php")) return false;

        return true;
    }

    /** Normalizza: la home della webapp (path radice) e la pagina iniziale configurata sono la stessa pagina.
     */
    private String chiave(Uri u) {
        // Both an empty path and "/" count as the root.
        String p = u.getPath();
        if (p == null || p.isEmpty()) p = "/";
        if ("/".equals(p)) return pagina;
        return u.toString();
    }

    /** Segna la pagina come da copiare e programma la copia dopo 5 secondi. */
    void annota(WebResourceRequest r) {
        // Lets through only requests that conservabile accepts.
        if (!conservabile(r)) return;
        // add returns false for a URL already recorded, so revisiting a page does not push the
        // crawl back.
        if (visti.add(chiave(r.getUrl()))) {
            // Each new page cancels the pending run and restarts the 5-second wait, so the crawl
            // starts only once navigation pauses.
            attesa.removeCallbacks(aggiornaDopo);
            attesa.postDelayed(aggiornaDopo, 5_000); // 5 sec dopo l'ultima pagina nuova
        }
    }

    /** Se c'e' la copia, risponde con quella; altrimenti null (procede online). */
    WebResourceResponse rispondi(WebResourceRequest r) {
        // Requests that are never stored always go online.
        if (!conservabile(r)) return null;
        File file = new File(cartella, nome(chiave(r.getUrl())));
        File meta = new File(cartella, nome(chiave(r.getUrl())) + ".tipo");
        // The .tipo file is written before the body is renamed into place, so a body file normally
        // has its type beside it.
        if (!file.isFile() || !meta.isFile()) return null;
        try {
            String ct = leggi(meta);
            // For example, "text/html; charset=ISO-8859-1" gives mime text/html and enc
            // ISO-8859-1.
            String[] pezzi = ct.split(";", 2);
            // An empty stored type, for example when the server sent none, becomes
            // application/octet-stream.
            String mime = pezzi[0].trim().isEmpty() ? "application/octet-stream" : pezzi[0].trim();
            String enc = null;
            if (pezzi.length > 1 && pezzi[1].toLowerCase().contains("charset=")) {
                // The 8 skips the characters of "charset=" itself.
                enc = pezzi[1].substring(pezzi[1].toLowerCase().indexOf("charset=") + 8).trim();
            } else if (mime.startsWith("text/") || mime.contains("javascript")) {
                enc = "UTF-8";
            }
            Map<String, String> intestazioni = new HashMap<>();
            intestazioni.put("Cache-Control", "no-cache");
            intestazioni.put("Access-Control-Allow-Origin", "*");
            // The open stream is handed to the WebView, which reads it.
            return new WebResourceResponse(mime, enc, 200, "OK", intestazioni, new FileInputStream(file));
        } catch (Exception e) {
            // Any read or parse error falls back to the network.
            return null;
        }
    }

    /** Copia ricorsiva di tutte le pagine visitate + file collegati. */
    void aggiorna() {
        // A crawl is already running, so this one is postponed by another 5 seconds instead of
        // starting a second crawl.
        if (inCorso) { // un giro e' gia' in corso: riprogramma dopo
            attesa.removeCallbacks(aggiornaDopo);
            attesa.postDelayed(aggiornaDopo, 5_000);
            return;
        }
        inCorso = true;
        // Insertion order keeps the home page first, followed by the pages in the order they were
        // visited.
        final Set<String> partenze = new LinkedHashSet<>();
        partenze.add(pagina); // sempre la pagina iniziale, anche se mai visitata
        // Iterating a synchronizedSet requires holding its lock, because annota may add URLs
        // concurrently.
        synchronized (visti) {
            partenze.addAll(visti);
        }
        // The network work leaves the main thread, which is where the handler runs aggiorna.
        new Thread(() -> {
            try {
                // Breadth-first crawl: coda holds the URLs to fetch and fatti the URLs already
                // taken from it.
                Deque<String> coda = new ArrayDeque<>(partenze);
                Set<String> fatti = new LinkedHashSet<>();
                // Stops after 3000 distinct URLs, even if links remain queued.
                while (!coda.isEmpty() && fatti.size() < 3000) { // tetto di sicurezza
                    String u = coda.poll();
                    // The same URL can be queued twice before it is processed, so duplicates are
                    // skipped here.
                    if (!fatti.add(u)) continue;
                    String testo = scarica(u); // scarica e, se e' HTML/CSS, ritorna il testo per i collegati
                    if (testo != null) {
                        // Only HTML/CSS bodies come back as text, so only they add links to the
                        // queue.
                        for (String collegato : riferimenti(u, testo)) {
                            if (!fatti.contains(collegato)) coda.add(collegato);
                        }
                    }
                }
            } finally {
                // Cleared even if the crawl throws, otherwise every later aggiorna would postpone
                // itself forever.
                inCorso = false;
            }
        }).start();
    }

    /** Estrae dai contenuti testuali le risorse collegate (stesso dominio, non .php), in assoluto. */
    private Set<String> riferimenti(String u, String testo) {
        Set<String> trovati = new LinkedHashSet<>();
        // The choice depends on the URL suffix, not the content type: style.css?v=2 does not end
        // in .css, so it is scanned with both patterns.
        boolean css = u.endsWith(".css");
        // CSS: solo le url(...) ; altro (HTML): href/src + url(...)
        Pattern[] modelli = css ? new Pattern[]{RIF_CSS} : new Pattern[]{RIF_HTML, RIF_CSS};
        for (Pattern p : modelli) {
            Matcher m = p.matcher(testo);
            while (m.find()) {
                String r = m.group(1).trim();
                // Skips inline data and non-fetchable schemes.
                if (r.startsWith("data:") || r.startsWith("javascript:")
                        || r.startsWith("tel:") || r.startsWith("mailto:")) continue;
                try {
                    String abs = new URL(new URL(u), r).toString(); // resolve
                    Uri au = Uri.parse(abs);
                    if (!"https".equals(au.getScheme())) continue;
                    // This also drops map tiles, which are therefore fetched only when they were
                    // recorded by annota.
                    if (!dominio.equalsIgnoreCase(au.getHost())) continue; // niente esterni/CDN
                    String path = au.getPath() == null ? "/" : au.getPath();
                    if (path.endsWith(".php")) continue; // niente contenuti .php
                    // The root is never followed because it maps to pagina, which is already a
                    // start.
                    if ("/".equals(path)) continue; // radice: mai
                    trovati.add(au.toString());
                } catch (Exception ignorato) { /* url malformata: salta */ }
            }
        }
        return trovati;
    }

    /** Scarica una risorsa in cache offline. Ritorna il testo se HTML/CSS (per estrarne i collegati), altrimenti null.
     */
    private String scarica(String u) {
        // Tiles are recognised by host substring in the URL string.
        boolean tile = u.contains("://" + MAPPA + "/");
        // caselle e pagine /mappa/ gia' copiate non si riscaricano
        if ((tile || u.contains("://" + dominio + "/mappa/")) && new File(cartella, nome(u)).isFile()) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", agente);
            // Sends the WebView's cookies, so pages that need the user's session come back as the
            // user sees them.
            String cookie = CookieManager.getInstance().getCookie(u); // stessa sessione del WebView
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            // A non-200 reply keeps any existing copy untouched.
            if (c.getResponseCode() != 200) return null;

            String chiave = nome(u);
            // The body goes to a .tmp file first, so the final name never points at a half-written
            // download.
            File tmp = new File(cartella, chiave + ".tmp");
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // A missing header is stored as an empty type, which rispondi turns into
            // application/octet-stream.
            String ct = c.getContentType() == null ? "" : c.getContentType();
            scrivi(new File(cartella, chiave + ".tipo"), ct);
            File dest = new File(cartella, chiave);
            //noinspection ResultOfMethodCallIgnored
            tmp.renameTo(dest);
            // The text is read back from the stored file only for HTML and CSS.
            return (ct.contains("text/html") || ct.contains("text/css")) ? leggi(dest) : null;
        } catch (Exception e) {
            // Any network or file error just skips this URL.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // firma univoca della URL -> nome file
    private static String nome(String u) {
        try {
            // Gives 40 hex characters for any URL, whatever characters it contains, so it is
            // always a valid file name.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(u.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // The fallback name is the decimal hash code of the URL.
            return String.valueOf(u.hashCode());
        }
    }

    private static String leggi(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // Sized to the whole file and read once; Math.max turns the -1 returned by an empty
            // file into an empty string.
            byte[] b = new byte[(int) f.length()];
            int l = in.read(b);
            // Always decodes as UTF-8, whatever charset was stored.
            return new String(b, 0, Math.max(0, l), StandardCharsets.UTF_8);
        }
    }

    private static void scrivi(File f, String s) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            // Replaces any previous contents of the file.
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
