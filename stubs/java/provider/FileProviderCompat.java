// Stand-in for the support library's FileProvider (android.support.v4.content.FileProvider): serves the app's external files.
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProviderCompat extends ContentProvider {
	private static final String ROOT = "files";

	/** content://authority/files/path, path relative to getExternalFilesDir(null). */
	public static Uri getUriForFile(Context context, String authority, File file) {
		String root = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		String path = file.getAbsolutePath();
		if (!path.startsWith(root))
			throw new IllegalArgumentException("File fuori dalla cartella servita: " + path);
		return new Uri.Builder().scheme("content").authority(authority)
				.appendPath(ROOT).appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
	}

	private File getFile(Uri uri) {
		String path = uri.getPath().substring(ROOT.length() + 2);
		return new File(getContext().getExternalFilesDir(null), path);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file always opens read-only; FileProvider opens it in the
		// mode asked for.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = getFile(uri).getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Sola lettura");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws; FileProvider's delete removes the file and returns 1, or 0 if it could
		// not.
		throw new UnsupportedOperationException("Sola lettura");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Sola lettura");
	}
}
