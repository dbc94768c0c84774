/*
 * Tests CopiaOffline, the offline copy of the site. While online, it notes the pages the WebView
 * requests and, after a delay, crawls the home page and what it links to, storing each body and
 * its type under filesDir/offline. With no network, the WebViewClient answers from that store. The
 * setup serves a small site from a local server and swaps a copy aimed at that server into
 * Principale's private field, so requests pass through the activity's real WebViewClient. inCorso
 * is read by reflection to tell when a crawl has ended, and fineCopia waits on it before any check
 * of server requests.
 */
package it.ralranix.webapp;

import static it.ralranix.webapp.PrincipaleTest.richiesta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ralranix.webapp.stubs.ServiceWorkerSostituto;

@RunWith(RobolectricTestRunner.class)
public class CopiaOfflineTest {
    private Principale app;
    private WebView web;
    private ServerLocale server;
    private CopiaOffline copia;

    @Before
    public void avvia() throws Exception {
        app = PrincipaleTest.avvia(null).get();
        web = app.findViewById(R.id.web);
        server = new ServerLocale();
        // Of these links, the crawl should follow the same-host HTML, stylesheet and script ones,
        // dropping the #sez fragment. It should skip the .php link, the data: image and the script
        // on another host.
        server.pagine.put("/", new String[]{"text/html", "<a href='/pagina.html'>p</a><a href='/altra.html#sez'>a</a><link href=\"stile.css\">"
                + "<script src='app.js'></script><a href='/dati.php'>d</a><a href='/'>casa</a>"
                + "<img src='data:image/png;base64,AA'><script src='https://altrove.invalid/x.js'></script>"});
        // The charset parameter must reach the offline response. The two url() references check
        // that CSS is scanned: sfondo.png is fetched, while /modulo.php is not.
        server.pagine.put("/stile.css", new String[]{"text/css; charset=ISO-8859-1", "a{background:url('sfondo.png')} b{x:url(/modulo.php)}"});
        server.pagine.put("/sfondo.png", new String[]{"image/png", "PNG"});
        server.pagine.put("/app.js", new String[]{"application/javascript", "var a=1;"});
        server.pagine.put("/pagina.html", new String[]{"text/html", "<p>pagina</p>"});
        server.pagine.put("/altra.html", new String[]{"text/html", "<p>altra</p>"});
        server.pagine.put("/visitata", new String[]{"text/plain", "dati"});
        // The app's copy, pointed at the local server's port as its home URL.
        copia = new CopiaOffline(app.getFilesDir(), server.url("/"));
        copia.impostaAgente(web.getSettings().getUserAgentString());
        // Principale's own copy is replaced by reflection so that its WebViewClient uses this one.
        Field campo = Principale.class.getDeclaredField("copia");
        campo.setAccessible(true);
        campo.set(app, copia);
    }

    @After
    public void chiudi() throws Exception {
        server.server.close();
    }

    /**
     * Sends a main-frame GET through the activity's WebViewClient; a null result means the WebView
     * loads the page from the network itself.
     */
    private WebResourceResponse intercetta(String link) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, richiesta(link, "GET", true));
    }

    private boolean inCorso() {
        try {
            Field inCorso = CopiaOffline.class.getDeclaredField("inCorso");
            inCorso.setAccessible(true);
            return inCorso.getBoolean(copia);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than being read as false.
            throw new AssertionError(e);
        }
    }

    /**
     * attendi polls for up to 10 s; the assertion catches a crawl that is still running after
     * that.
     */
    private void fineCopia() throws Exception {
        PrincipaleTest.attendi(() -> !inCorso());
        assertFalse(inCorso());
    }

    private static String testo(WebResourceResponse risposta) throws Exception {
        return new String(risposta.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Job 3
    @Test
    public void registraLeRichiesteEScaricaIlSito() throws Exception {
        CookieManager.getInstance().setCookie(server.url("/"), "sessione=abc");
        // While online, an intercepted page is not served from the copy; it is only noted for the
        // later crawl.
        assertNull(intercetta(server.url("/visitata")));
        // None of these four is expected to be fetched: a .php path, plain http, another host and
        // a POST.
        intercetta(server.url("/visitata.php"));
        intercetta(server.url("/chiaro.html").replace("https", "http"));
        intercetta("https://altrove.invalid/a.html");
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, richiesta(server.url("/modulo.html"), "POST", true));
        // 4900 ms after the last request the crawl has not begun; 200 ms more, 5100 in all, starts
        // it, so the delay lies between those two values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(server.richieste.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        fineCopia();
        for (String p : new String[]{"/", "/pagina.html", "/stile.css", "/sfondo.png", "/app.js", "/visitata", "/altra.html"}) assertTrue(p, server.chiesto(p));
        for (String p : new String[]{"/visitata.php", "/dati.php", "/modulo.php", "/modulo.html", "/chiaro.html"}) assertFalse(p, server.chiesto(p));
        // The home page links to itself with href='/', yet it is fetched only once.
        assertEquals(1, server.richieste.stream().filter(r -> r.getUrl().encodedPath().equals("/")).count());
        // The crawl sends the WebView's cookie for the site and the app's user agent.
        assertEquals("sessione=abc", server.richieste.get(0).getHeaders().get("Cookie"));
        assertTrue(server.richieste.get(0).getHeaders().get("User-Agent").endsWith(" RalranixApp/1.0"));
        // A body and its type for each of the seven pages.
        assertEquals(14, new File(app.getFilesDir(), "offline").list().length);

        // A finished page of the main host crawls at once; one of another host does not.
        server.richieste.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://altrove.invalid/");
        fineCopia();
        assertTrue(server.richieste.isEmpty());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost/pagina.html");
        fineCopia();
        assertTrue(server.chiesto("/"));
    }

    // Job 4
    @Test
    public void senzaReteRispondeLaCopiaConTipoECodifica() throws Exception {
        server.pagine.put("/vuota", new String[]{null, "x"});
        // The link to /vuota is put in front of the existing home page so the crawl reaches the
        // page served with no content type.
        server.pagine.put("/", new String[]{"text/html", "<a href='/vuota'>v</a>" + server.pagine.get("/")[1]});
        // aggiorna starts a crawl at once, without the delay that recorded requests wait for.
        copia.aggiorna();
        fineCopia();
        assertNull(intercetta(server.url("/stile.css")));
        // Tells Principale's network callback that the network is lost; from here on the copy
        // answers.
        PrincipaleTest.rete(app, false);
        WebResourceResponse css = intercetta(server.url("/stile.css"));
        assertEquals("text/css", css.getMimeType());
        // "text/css; charset=ISO-8859-1" is split into a type and an encoding.
        assertEquals("ISO-8859-1", css.getEncoding());
        assertTrue(testo(css).contains("sfondo.png"));
        WebResourceResponse casa = intercetta(server.url(""));
        assertEquals("text/html", casa.getMimeType());
        // HTML and script stored without a charset come back as UTF-8, while the PNG gets no
        // encoding.
        assertEquals("UTF-8", casa.getEncoding());
        assertEquals("UTF-8", intercetta(server.url("/app.js")).getEncoding());
        assertNull(intercetta(server.url("/sfondo.png")).getEncoding());
        // A page served with no type falls back to application/octet-stream.
        assertEquals("application/octet-stream", intercetta(server.url("/vuota")).getMimeType());
        assertNull(intercetta(server.url("/mancante.html")));
        // .php pages are never stored, so offline they get no answer.
        assertNull(intercetta(server.url("/dati.php")));
        // The service worker controller is the test stub; cliente holds the client the app
        // registered, which must also serve subresources from the copy.
        ServiceWorkerSostituto.Controllore lavoratore = (ServiceWorkerSostituto.Controllore) ServiceWorkerController.getInstance();
        assertEquals("PNG", testo(lavoratore.cliente.shouldInterceptRequest(richiesta(server.url("/sfondo.png"), "GET", false))));
        PrincipaleTest.rete(app, true);
        // Once the network is back, the copy stops answering.
        assertNull(intercetta(server.url("/stile.css")));
    }
}
