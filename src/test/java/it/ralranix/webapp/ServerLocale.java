/*
 * Serves canned HTTPS pages to tests: the constructor issues a certificate for localhost, has the
 * server present it, makes new HttpsURLConnection instances trust it, and starts on a free port.
 * Each request is recorded before lookup, so chiesto also sees paths that got a 404.
 */
package it.ralranix.webapp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** A local HTTPS server on this machine, trusted by the tests alone: path -> {content type, body}. */
class ServerLocale {
    final MockWebServer server = new MockWebServer();
    final Map<String, String[]> pagine = new ConcurrentHashMap<>();
    /**
     * The dispatcher appends from server threads while tests read, so a thread-safe list is used.
     */
    final List<RecordedRequest> richieste = new CopyOnWriteArrayList<>();

    ServerLocale() throws Exception {
        HeldCertificate certificato = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificato).build().sslSocketFactory());
        // This replaces the JVM-wide default, so it affects every HttpsURLConnection created
        // afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificato.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                richieste.add(r);
                // The lookup uses only the encoded path, so "/a?x=1" finds the page stored under
                // "/a".
                String[] pagina = pagine.get(r.getUrl().encodedPath());
                if (pagina == null) return new MockResponse.Builder().code(404).build();
                MockResponse.Builder risposta = new MockResponse.Builder().body(pagina[1]);
                // A null content type sends the body with no Content-Type header.
                if (pagina[0] != null) risposta.addHeader("Content-Type", pagina[0]);
                return risposta.build();
            }
        });
        // Port 0 lets the system choose a free port, which url reads back.
        server.start(0);
    }

    String url(String percorso) {
        return "https://localhost:" + server.getPort() + percorso;
    }

    boolean chiesto(String percorso) {
        return richieste.stream().anyMatch(r -> r.getUrl().encodedPath().equals(percorso));
    }
}
