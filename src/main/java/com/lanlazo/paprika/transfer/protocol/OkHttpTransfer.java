/*
 * Runs uploads and downloads over HTTP with OkHttp, one call at a time. upload sends a PUT with a
 * FileRequestBody and resume information in Content-Range. download sends a GET, optionally with a
 * Range header, and writes the body through receiveContent at the offset the server confirms.
 * Redirects and non-success statuses are reported to the caller as HttpStatusException, and the
 * call field lets cancel abort whichever request is running.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.util.UriFileUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OkHttpTransfer extends TransferProtocol {
	/**
	 * Replaced by each upload or download, so cancel affects only the latest request.
	 */
	private Call call;

	@Override
	public final void cancel() {
		if (call != null)
			call.cancel();
	}

	// ##### UPLOAD #####

	@Override
	public final void upload(Context context, Uri uri, long offset, URL url)
			throws IOException {
		// make request
		final Request.Builder b = new Request.Builder();
		b.url(url);
		b.header("User-Agent", "paprika/1.0");
		b.header("Last-Modified", formatHttpDate(UriFileUtils.getLastModified(context, uri)));

		// add range header
		long totalLength = UriFileUtils.getLength(context, uri);
		// Resume only: a 1000-byte file sent from offset 100 gives "bytes 100-999/1000", and the
		// body holds the remaining 900 bytes.
		if (offset > 0)
			b.header("Content-Range", String.format("bytes %d-%d/%d", offset,
					totalLength - 1, totalLength));

		final MediaType mimeType = MediaType.parse("application/octet-stream");

		b.put(new FileRequestBody(this, mimeType, context, uri, offset));

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(COMMON_TIMEOUT, TimeUnit.SECONDS);
		call = client.newCall(b.build());

		Response response = call.execute();
		// The body is closed before the status check so the connection is released even when the
		// upload failed.
		response.body().close();
		if (!response.isSuccessful()) {
			throw new HttpStatusException(response.code());
		}
	}

	// ##### DOWNLOAD #####

	@Override
	public final void download(Context context, URL url, Uri uri, long offset) {
		try {
			// make request
			final Request.Builder b = new Request.Builder();
			b.url(url);
			b.header("User-Agent", "paprika/1.0");

			// Do not allow decoding
			b.header("Accept-Encoding", "identity");

			// add range header
			if (offset > 0)
				b.header("Range", "bytes=" + offset + "-");

			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(COMMON_TIMEOUT, TimeUnit.SECONDS);
			// Redirects are handed to the caller, through the exception's location, instead of
			// being followed here.
			client.setFollowRedirects(false);
			call = client.newCall(b.build());

			Response response = call.execute();
			// A redirect without a Location header is not handled here; it falls through to the
			// status check below.
			if (response.isRedirect()) {
				String stringURL = response.header("Location");
				if (stringURL != null) {
					response.body().close();
					throw new HttpStatusException(response.code(), new URL(
							stringURL));
				}
			}
			if (!response.isSuccessful()) {
				response.body().close();
				throw new HttpStatusException(response.code());
			}

			// check contents received
			long startOffset = 0;
			String contentRange = response.header("Content-Range");
			if (contentRange != null) {
				Pattern p = Pattern.compile("bytes (\\d+)-(\\d*).*");
				Matcher m = p.matcher(contentRange);
				if (m.find()) {
					startOffset = Long.parseLong(m.group(1));
				}
			}

			ResponseBody body = response.body();
			long contentLength = body.contentLength();
			// An unknown length (-1) or an empty body disables the size check: for example 100 +
			// 900 gives 1000, and -1 gives no check.
			long expectedSize = contentLength > 0 ? startOffset + contentLength
					: -1;

			// transfer contents
			long receivedSize = receiveContent(context, body.byteStream(), uri, startOffset, contentLength);
			// Catches a stream that ended early: with startOffset 100 and 900 expected bytes,
			// receiving 850 throws.
			if (expectedSize != -1 && expectedSize != startOffset + receivedSize) {
				// wrong file size
				throw new IOException("Wrong transfer size.");
			}

			// change last modified
			String modified = response.header("Last-Modified");
			if (modified != null) {
				long lastModified = parseHttpDate(modified);
				if (!UriFileUtils.setLastModified(context, uri, lastModified)) {
					Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
