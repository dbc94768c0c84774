package it.ralranix.webapp.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's service-worker controller, which Robolectric (the host) lacks:
 * ServiceWorkerController.getInstance() returns one controller that keeps the client the app sets,
 * so the service-worker requests can be handed to it as the engine would.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerSostituto {

    public static class Controllore extends ServiceWorkerController {
        public ServiceWorkerClient cliente;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            this.cliente = cliente;
        }
    }

    private static final Controllore CONTROLLORE = new Controllore();

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLORE;
    }
}
