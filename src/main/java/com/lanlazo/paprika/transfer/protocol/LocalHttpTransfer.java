/*
 * Serves a single HTTP exchange on a listening socket, so that a peer can GET the local file or
 * PUT its contents into it. serve sets up an HttpCore HttpService, waits for one connection on the
 * URL's port, handles one request and then closes everything. FileRequestHandler checks the
 * request target against the URL path, then either streams the file through FileContentProducer or
 * writes the request body through receiveContent. Both byte ranges and Last-Modified are handled,
 * so an interrupted transfer can resume. cancel closes the socket and connection that serve keeps
 * in fields, which unblocks a waiting accept or a running exchange from another thread.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class LocalHttpTransfer extends TransferProtocol {
	/**
	 * Held in fields, not locals, so cancel can close them while serve is blocked on another
	 * thread.
	 */
	private ServerSocket serverSocket;
	private DefaultHttpServerConnection connection;

	/**
	 * Answers every request that serve registers it for, and serves only the one file or URI given
	 * at construction; context must be set before handle runs.
	 */
	final class FileRequestHandler implements HttpRequestHandler {
		// enclosing transfer, used by the content producer
		final LocalHttpTransfer localTransfer = LocalHttpTransfer.this;
		Context context;
		String path;
		Uri uri;

		public FileRequestHandler(URL url, Uri uri) {
			String url_path = url.getPath();
			if (url.getQuery() != null)
				url_path = url_path + "?" + url.getQuery();
			// The query is kept so the stored path matches the raw request-line target: for
			// "/f?id=3" the peer must request exactly "/f?id=3".
			this.path = url_path;
			this.uri = uri;
		}

		@Override
		public final void handle(HttpRequest request, HttpResponse response,
				HttpContext context) throws HttpException, IOException {
			String method = request.getRequestLine().getMethod()
					.toUpperCase(Locale.ENGLISH);
			// Any other method throws, and HttpService turns that into an error response instead
			// of invoking the file logic.
			if (!method.equals("GET") && !method.equals("PUT")) {
				throw new MethodNotSupportedException(method
						+ " method not supported");
			}

			String target = request.getRequestLine().getUri();
			// The match is an exact string comparison, so an encoded or differently ordered query
			// gets a 404.
			if (!path.equals(target)) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return;
			}

			if (method.equals("GET")) {
				long start = 0;
				Header rangeHeader = request.getLastHeader("Range");
				if (rangeHeader != null) {
					// Only the start of the range is used, and the body always runs to the end of
					// the file: "bytes=500-" and "bytes=500-600" both start at 500. An unparsable
					// header leaves start at 0.
					Pattern p = Pattern.compile("bytes=(\\d+)-(\\d*)");
					Matcher m = p.matcher(rangeHeader.getValue());
					if (m.find()) {
						start = Long.parseLong(m.group(1));
					}
				}

				// The entity is written lazily: the producer reads the file only when HttpService
				// sends the response.
				FileContentProducer prod = new FileContentProducer(this,
						this.context, this.uri, start);
				EntityTemplate body = new EntityTemplate(prod);
				response.setEntity(body);

				if (start > 0) {
					// add range header
					response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);

					long readFileSize = UriFileUtils.getLength(this.context,
							this.uri);
					// For a 1000-byte file resumed at 500, the header is "bytes 500-999/1000".
					response.setHeader(
							"Content-Range",
							String.format("bytes %d-%d/%d", start, readFileSize - 1,
									readFileSize));
				} else {
					response.setStatusCode(HttpStatus.SC_OK);
				}

				// Sent so the receiving side can copy the file's modification time onto its copy.
				response.setHeader(
						"Last-Modified",
						formatHttpDate(UriFileUtils.getLastModified(this.context,
								this.uri)));
			} else if (method.equals("PUT")) {
				long start = 0;

				// A PUT with no body returns without writing anything, and the response keeps the
				// status the factory gave it.
				if (!(request instanceof HttpEntityEnclosingRequest)) {
					return;
				}

				Header rangeHeader = request.getLastHeader("Content-Range");
				if (rangeHeader != null) {
					// The sender's Content-Range gives the offset at which its bytes belong, for
					// example 500 for "bytes 500-999/1000"; with no header, writing starts at 0
					// and the file is overwritten.
					Pattern p = Pattern.compile("bytes (\\d+)-(\\d*).*");
					Matcher m = p.matcher(rangeHeader.getValue());
					if (m.find()) {
						start = Long.parseLong(m.group(1));
					}
				}

				InputStream istream = ((HttpEntityEnclosingRequest) request)
						.getEntity().getContent();

				// A length of -1 is passed because the size is not known here; progress callbacks
				// therefore get -1 as the total.
				receiveContent(this.context, istream, this.uri, start, -1);

				// change last modified
				long lastModified = 0;
				Header lastModifiedHeader = request
						.getFirstHeader("Last-Modified");
				if (lastModifiedHeader != null) {
					lastModified = parseHttpDate(lastModifiedHeader.getValue());
				}
				// parseHttpDate returns 0 on a missing or unparsable date, so this check skips
				// setting the time in both cases.
				if (lastModified > 0) {
					if (!UriFileUtils.setLastModified(this.context, this.uri,
							lastModified)) {
						Log.e(this.getClass().getName(), "set modified time error: " + this.uri.toString());
					}
				}
			}
		}
	}

	/**
	 * Blocks for at most one connection and one request; exceptions from socket setup, accept or
	 * handling are thrown again to the caller.
	 */
	private void serve(Context context, URL url, Uri uri) {
		try {
			// server settings
			HttpParams params = new BasicHttpParams();
			// The 5000 ms read timeout makes a peer that stalls mid-request fail the exchange
			// instead of hanging it.
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);

			// server configuration
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new ResponseDate());
			httpproc.addInterceptor(new ResponseServer());
			httpproc.addInterceptor(new ResponseContent());
			httpproc.addInterceptor(new ResponseConnControl());

			// request handler registry
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			FileRequestHandler handler = new FileRequestHandler(url, uri);
			handler.context = context;
			// The "*" pattern sends every request path to the one handler, which does its own path
			// check.
			registry.register("*", handler);

			// service
			HttpService httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			httpService.setHandlerResolver(registry);

			// setup server
			int port = url.getPort() != -1 ? url.getPort() : 80;
			try {
				serverSocket = new ServerSocket(port);
				serverSocket.setReuseAddress(true);
				// accept gives up after 10 seconds with a SocketTimeoutException if no peer
				// connects.
				serverSocket.setSoTimeout(10000);
				Socket socket = serverSocket.accept();
				// The listening socket is closed right after the first accept, so any later peer
				// is refused.
				serverSocket.close();
				connection = new DefaultHttpServerConnection();
				connection.bind(socket, params);
				HttpContext httpContext = new BasicHttpContext(null);
				httpService.handleRequest(connection, httpContext);
			} finally {
				// Runs again on success; closing an already closed ServerSocket does nothing.
				if (serverSocket != null)
					serverSocket.close();
				if (connection != null)
					connection.close();
			}
		} catch (Throwable t) {
			// The original exception, checked or not, reaches the caller unchanged; a timed-out
			// accept surfaces as SocketTimeoutException.
			throw rethrow(t);
		}
	}

	@Override
	public final void cancel() {
		try {
			// Closing the listening socket makes a blocked accept in serve throw, and shutting
			// down the connection aborts a request being handled.
			if (serverSocket != null && !serverSocket.isClosed())
				serverSocket.close();
			if (connection != null)
				connection.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void upload(Context context, Uri uri, long offset, URL url) {
		serve(context, url, uri);
	}

	@Override
	public final void download(Context context, URL url, Uri uri, long offset) {
		serve(context, url, uri);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
