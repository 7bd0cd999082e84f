/*
 * Base for the transfer protocols, holding the code that copies bytes between content URIs and
 * HTTP streams. sendContent reads a URI from an offset into an output stream, and receiveContent
 * writes an input stream into a URI at an offset. Both report every chunk to an optional
 * ProgressListener and close both streams when they finish. The class also formats and parses the
 * HTTP dates used to carry Last-Modified between the two sides.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TransferProtocol
{
	protected static long parseHttpDate(String s)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		// Returns 0 when the text cannot be parsed, and callers use 0 to mean that no date is
		// available.
		long time = 0;
		try
		{
			Date date = dateFormat.parse(s);
			time = date.getTime();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return time;
	}

	protected static String formatHttpDate(long time)
	{
		// The zone is fixed to GMT and added as literal text, and the day is not zero-padded: for
		// example "Mon, 3 Jun 2024 08:05:09 GMT".
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date(time)) + " GMT";
	}


	/**
	 * An inner non-static class, so an instance can only be created through a TransferProtocol
	 * object. location is set only for redirects.
	 */
	public final class HttpStatusException extends IOException
	{
		public int statusCode;
		public URL location;

		HttpStatusException(int statusCode)
		{
			this.statusCode = statusCode;
		}

		HttpStatusException(int statusCode, URL location)
		{
			this(statusCode);
			this.location = location;
		}
	}

	public interface ProgressListener
	{
		void onProgress(Uri uri, long current, long total);
	}


	/**
	 * Returns the number of bytes written after the offset. It closes both streams, including the
	 * caller's ostream, even when the copy fails.
	 */
	protected final long sendContent(Context context, Uri uri, long offset, OutputStream ostream)
	{
		InputStream istream = null;
		try
		{
			istream = context.getContentResolver().openInputStream(uri);
			// skip() may skip fewer bytes than asked, so it is called until the offset is reached
			// or nothing more can be skipped.
			long skipped = 0;
			while (skipped < offset)
			{
				long n = istream.skip(offset - skipped);
				// If skip stops early, for example at end of stream, copying starts from that
				// point, but progress still counts from offset.
				if (n <= 0)
					break;
				skipped += n;
			}
			istream = new BufferedInputStream(istream, 8192);

			// send file contents
			byte[] buffer = new byte[2048];

			long tx = offset;
			long totalFileSize = UriFileUtils.getLength(context, uri);
			int read = 0;
			try
			{
				if (progressListener != null)
					progressListener.onProgress(uri, tx, totalFileSize);
				while ((read = istream.read(buffer, 0, 2048)) >= 0)
				{
					ostream.write(buffer, 0, read);
					tx += read;
					if (progressListener != null)
						progressListener.onProgress(uri, tx, totalFileSize);
				}
			}
			finally
			{
				istream.close();
				ostream.close();
			}

			// A 1000-byte file sent from offset 100 returns 900.
			return tx - offset;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Returns the bytes received after the offset. The total passed to the listener is
	 * contentLength as given, and may be -1 for unknown.
	 */
	protected final long receiveContent(Context context, InputStream istream, Uri uri, long offset, long contentLength)
	{
		OutputStream ostream = null;
		try
		{
			// recovery pended
			if (offset > 0)
			{
				// Cuts the local file to exactly offset bytes, which drops any partly written
				// tail, so the appended data continues right at offset: a 1500-byte partial file
				// resumed at 1000 is cut to 1000 first.
				RandomAccessFile randomAccessFile = new RandomAccessFile(new File(uri.getPath()), "rw");
				randomAccessFile.setLength(offset);
				randomAccessFile.close();
			}

			// receive content
			ostream = new BufferedOutputStream(context.getContentResolver().openOutputStream(uri, offset > 0 ? "wa" : "w"), 8192);
			byte[] buffer = new byte[2048];
			long rx = offset;
			int read = 0;
			try
			{
				if (progressListener != null)
					progressListener.onProgress(uri, rx, contentLength);
				while ((read = istream.read(buffer, 0, 2048)) >= 0)
				{
					ostream.write(buffer, 0, read);
					rx += read;
					if (progressListener != null)
						progressListener.onProgress(uri, rx, contentLength);
				}
			}
			finally
			{
				istream.close();
				ostream.close();
			}

			return rx - offset;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public abstract void cancel();

	// ##### UPLOAD #####

	public abstract void upload(Context context, Uri uri, long offset, URL url) throws IOException;

	// ##### DOWNLOAD #####

	public abstract void download(Context context, URL url, Uri uri, long offset) throws IOException;

	/**
	 * Used in seconds as the OkHttp connect timeout.
	 */
	protected static final int COMMON_TIMEOUT = 10;
	protected ProgressListener progressListener;
	public final void setProgressListener(ProgressListener r)
	{
		progressListener = r;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
