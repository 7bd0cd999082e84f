/*
 * Treats an Android Uri either as a Storage Access Framework document through DocumentFile or as a
 * plain file path. Each query tries DocumentFile when the uri is a document uri and the wrapper is
 * non-null, and otherwise falls back to java.io.File through toFile. parentUri works on the uri's
 * string form and is also used by createDirectory.
 */
package com.lanlazo.paprika.transfer.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriFileUtils {
    /**
     * Only a syntax error falls back to the bare path; a well-formed URI that is not an absolute
     * file URI makes the File constructor throw IllegalArgumentException, which is not caught
     * here.
     */
    public static File toFile(Uri uri) {
        File file;

        try {
            file = new File(new URI(uri.toString()));
        } catch (URISyntaxException e) {
            file = new File(uri.getPath());
        }

        return file;
    }

    public static boolean createDirectory(Context context, Uri uri) {
        Uri parent = parentUri(uri);
        // getLastPathSegment returns the decoded segment, which becomes the new directory's name.
        String name = uri.getLastPathSegment();

        // Only a tree DocumentFile can create children; fromTreeUri opens the top of the parent's
        // tree. When the parent is not a document URI, or fromTreeUri returns null, this falls
        // through to a plain mkdir, which creates only the final level.
        if (DocumentFile.isDocumentUri(context, parent)) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, parent);
            if (documentFile != null) {
                return documentFile.createDirectory(name) != null;
            }
        }

        Uri content = Uri.withAppendedPath(parent, name);
        return toFile(content).mkdir();
    }

    public static boolean setLastModified(Context context, Uri uri, long timestamp) {
        // For a document uri with a wrapper this returns false without touching the file.
        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                // document files cannot have their modification time changed
                return false;
            }
        }

        return toFile(uri).setLastModified(timestamp);
    }

    public static Uri parentUri(Uri uri) {
        String path = uri.toString();
        int index = path.lastIndexOf('/');
        return index != -1 ? Uri.parse(path.substring(0, index)) : uri;
    }

    public static boolean exists(Context context, Uri uri) {
        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                return documentFile.exists();
            }
        }

        return toFile(uri).exists();
    }

    /**
     * On the file path, java.io.File.length returns 0 for a missing file.
     */
    public static long getLength(Context context, Uri uri) {
        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                return documentFile.length();
            }
        }

        return toFile(uri).length();
    }

    public static long getLastModified(Context context, Uri uri) {
        if (DocumentFile.isDocumentUri(context, uri)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            if (documentFile != null) {
                return documentFile.lastModified();
            }
        }

        // On the file path, java.io.File.lastModified returns 0 when the file does not exist.
        return toFile(uri).lastModified();
    }
}
