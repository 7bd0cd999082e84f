/*
 * Supplies the body of an OkHttp PUT request with the bytes of a content URI from a given offset.
 * It hands the actual copy to OkHttpTransfer.sendContent, so progress reporting and stream closing
 * happen there.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.UriFileUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import okio.BufferedSink;

final class FileRequestBody extends RequestBody {
	final OkHttpTransfer transfer;
	final MediaType mediaType;
	final Context context;
	final Uri uri;
	final long offset;


	FileRequestBody(OkHttpTransfer okHttpTransfer, MediaType mediaType, Context context, Uri uri, long offset) {
		transfer = okHttpTransfer;
		this.mediaType = mediaType;
		this.context = context;
		this.uri = uri;
		this.offset = offset;
	}

	@Override
	public final long contentLength() {
		// Counts only the bytes left after the offset, so it matches what sendContent writes: a
		// 1000-byte file resumed at 100 gives 900.
		return UriFileUtils.getLength(context, uri) - offset;
	}

	@Override
	public final MediaType contentType() {
		return mediaType;
	}

	@Override
	public final void writeTo(BufferedSink sink) {
		transfer.sendContent(context, uri, offset, sink.outputStream());
	}
}
