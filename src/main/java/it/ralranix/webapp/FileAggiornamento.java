/*
 * Exposes the single downloaded package file in the app cache as read-only content under the
 * package-archive MIME type. Every URI maps to that same file, and query reports its fixed name
 * and current size. Insert, update and delete do nothing.
 */
package it.ralranix.webapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serve in lettura il file del pacchetto scaricato (aggiornamento.apk nella cache).
 */
public class FileAggiornamento extends ContentProvider {

    static final String NOME = "aggiornamento.apk";

    /** Il file del pacchetto scaricato. */
    static File file(Context contesto) {
        return new File(contesto.getCacheDir(), NOME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // Both the URI and the requested mode are ignored, so access is always read-only.
        File f = file(getContext());
        if (!f.isFile()) throw new FileNotFoundException(NOME);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] proiezione, String sel, String[] selArg, String ordine) {
        File f = file(getContext());
        MatrixCursor c = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // If the file is missing, length() is 0, so the size reported is 0.
        c.addRow(new Object[]{NOME, f.length()});
        return c;
    }

    /**
     * Writes are not supported: nothing is inserted, deleted or updated.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
