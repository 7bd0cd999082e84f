/*
 * Stand-in for the file chooser library's FileUtils (no registry serves it): only the two calls
 * the app makes, written from those calls.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {
	// Asks any app that can hand over a readable file of any type.
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	// The local file behind a file:// Uri, or behind a content:// Uri whose provider names its
	// path; null when there is none.
	public static File getFile(Context context, Uri uri) {
		String path = null;
		// Unlike the library, which also resolves document-provider Uris and gives null for a null
		// Uri, this stub throws on null.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			path = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		}
		return path != null ? new File(path) : null;
	}
}
