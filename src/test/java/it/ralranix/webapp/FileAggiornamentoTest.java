/*
 * Checks the content provider that exposes the downloaded update: a content URI under the
 * authority it.ralranix.webapp.aggiornamento maps to aggiornamento.apk in the cache directory. The
 * provider reports the APK MIME type even before the file exists. Opening fails until the file is
 * written; after that it serves the file's bytes and an OpenableColumns row.
 */
package it.ralranix.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAggiornamentoTest {

    // Job 12
    @Test
    public void serveIlPacchettoScaricato() throws Exception {
        ContentResolver risolutore = RuntimeEnvironment.getApplication().getContentResolver();
        Uri pacchetto = Uri.parse("content://it.ralranix.webapp.aggiornamento/aggiornamento.apk");
        assertEquals("application/vnd.android.package-archive", risolutore.getType(pacchetto));
        // No file has been written yet, so opening must fail.
        assertThrows(FileNotFoundException.class, () -> risolutore.openInputStream(pacchetto));

        // Five bytes, so the SIZE column must read 5.
        byte[] contenuto = {'P', 'K', 3, 4, 9};
        Files.write(RuntimeEnvironment.getApplication().getCacheDir().toPath().resolve("aggiornamento.apk"), contenuto);
        try (InputStream letto = risolutore.openInputStream(pacchetto)) {
            assertArrayEquals(contenuto, letto.readAllBytes());
        }
        try (Cursor riga = risolutore.query(pacchetto, null, null, null, null)) {
            assertTrue(riga.moveToFirst());
            assertEquals("aggiornamento.apk", riga.getString(riga.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(contenuto.length, riga.getLong(riga.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
