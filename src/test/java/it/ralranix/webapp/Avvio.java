/*
 * Has no assertions, so it fails only if the activity cannot be built or set up; the loaded URL,
 * user agent and splash visibility go to standard output to be read.
 */
package it.ralranix.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens Principale from the manifest's launcher intent and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() {
        Intent lancio = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.ralranix.webapp");
        Principale app = Robolectric.buildActivity(Principale.class, lancio).setup().get();
        WebView web = app.findViewById(R.id.web);
        System.out.println("Indirizzo caricato: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        // Read right after setup, while no page progress has been reported yet.
        System.out.println("Avvio visibile: " + (app.findViewById(R.id.avvio).getVisibility() == View.VISIBLE));
    }
}
