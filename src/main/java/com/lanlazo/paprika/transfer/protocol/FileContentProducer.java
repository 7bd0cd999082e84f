/*
 * Streams the bytes of a content URI, starting at a byte offset, as the body of a response from
 * LocalHttpTransfer's request handler. It passes the response output stream to that transfer's
 * sendContent, which copies the bytes, reports progress and closes the stream.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

final class FileContentProducer implements ContentProducer {
	final LocalHttpTransfer.FileRequestHandler owner;
	final Context context;
	final Uri uri;
	final long offset;


	FileContentProducer(LocalHttpTransfer.FileRequestHandler handler, Context context, Uri uri, long offset) {
		this.owner = handler;
		this.context = context;
		this.uri = uri;
		this.offset = offset;
	}

	@Override
	public final void writeTo(OutputStream out) {
		owner.localTransfer.sendContent(context, uri, offset, out);
	}
}
