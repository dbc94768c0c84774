/*
 * Handles the app's own package-replaced broadcast and the status broadcasts sent by
 * PackageInstaller. After a self-update it reopens Principale. For a pending user action, it
 * forwards the confirmation intent only when that intent resolves to an activity of a system app.
 * On success with a different package it tries that package's Principale, and any other status
 * shows a failure toast.
 */
package it.ralranix.webapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class EsitoAggiornamento extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // App aggiornata: riaprila
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task of its own.
            Intent home = new Intent(context, Principale.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { context.startActivity(home); } catch (Exception ignorato) {}
            return;
        }

        // A missing status counts as failure and ends in the toast branch.
        int stato = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (stato == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // L'installazione richiede conferma dell'utente
            Intent conferma = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirmation intent, or one that does not resolve to a system app, nothing
            // is launched.
            ComponentName installatore = conferma == null ? null : installatoreDiSistema(context, conferma);
            if (installatore != null) {
                // Pins the intent to the component that was checked, so it cannot resolve
                // elsewhere.
                conferma.setComponent(installatore);
                // Strips URI grant flags, so the launched activity gets no URI permissions through
                // this intent.
                conferma.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                conferma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(conferma);
                } catch (Exception e) {
                }
            }
        } else if (stato == PackageInstaller.STATUS_SUCCESS) {
            // Installazione andata a buon fine:
            // se e' stata installata un'app con pacchetto diverso, aprila
            String nuovoPkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            // A success for this same package launches nothing here, since reopening is handled by
            // the package-replaced branch.
            if (nuovoPkg != null && !nuovoPkg.equals(context.getPackageName())) {
                Intent nuovaApp = new Intent(Intent.ACTION_MAIN);
                // Assumes the new package has an activity with the same class name; if it does
                // not, startActivity throws and the toast tells the user to open the app by hand.
                nuovaApp.setClassName(nuovoPkg, Principale.class.getName());
                nuovaApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(nuovaApp);
                } catch (Exception e) {
                    Toast.makeText(context, "Nuova app installata: aprila dall'icona.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Qualunque altro esito: installazione non riuscita
            Toast.makeText(context, "Aggiornamento non installato. Riprova da Aggiorna.", Toast.LENGTH_LONG).show();
        }
    }

    /** Attivita' di conferma, se appartiene a un'app di sistema (l'installatore); altrimenti null. */
    private static ComponentName installatoreDiSistema(Context context, Intent conferma) {
        // Resolves the intent as the system would launch it, then accepts it only if the owning
        // app has FLAG_SYSTEM.
        PackageManager pm = context.getPackageManager();
        ComponentName comp = conferma.resolveActivity(pm);
        if (comp == null) return null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(comp.getPackageName(), 0);
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? comp : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
