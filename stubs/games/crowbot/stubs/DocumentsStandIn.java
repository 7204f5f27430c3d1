// Stand-in for the document providers behind Android's pickers and shares (the folder the user
// picks in the Storage Access Framework, the camera app's recorded video, a file shared from
// another app), which Robolectric's host lacks: a ContentProvider keeping each document as a real
// file, its type taken from the name's extension.
package games.crowbot.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "games.crowbot.stubs.documents";

    /** Registers the provider for the running test. */
    public static void install() {
        Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY);
    }

    public static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** A document another app made. */
    public static Uri put(String name, byte[] bytes) throws IOException {
        Files.write(file(name).toPath(), bytes);
        return uri(name);
    }

    /** The document's bytes, or null when there is none. */
    public static byte[] read(String name) {
        File file = file(name);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    private static File file(String name) {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
        folder.mkdirs();
        return new File(folder, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri.getLastPathSegment());
        if (mode.startsWith("r") && !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri.getLastPathSegment()).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
