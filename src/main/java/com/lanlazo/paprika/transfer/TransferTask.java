/*
 * Runs one transfer from start to end. searchKey must leave key and server set, and a
 * TransferSession is built from them. updateFiles then fills files and may announce the list. Each
 * file is moved over LocalHttpTransfer in passive mode or over OkHttpTransfer otherwise, and a
 * progress callback writes into currentFile. Subclasses supply the lookup, the file list, the
 * per-file download and the timestamps. Every run ends with a FINISHED state, and fail sends an
 * ERROR state just before it.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.LocalSource;
import com.lanlazo.paprika.transfer.protocol.LocalHttpTransfer;
import com.lanlazo.paprika.transfer.protocol.OkHttpTransfer;
import com.lanlazo.paprika.transfer.protocol.TransferProtocol;
import com.lanlazo.paprika.transfer.server.ApiClient;
import com.lanlazo.paprika.transfer.server.TransferSession;

import java.net.URL;

/**
 * Finds a key on the transfer server, opens its session and moves each file over the protocol
 * that the session's mode asks for. Subclasses say which way the files go.
 */
public abstract class TransferTask extends AuthBaseTask {
	// Settings: the transfer server's api and the key this app is registered with.
	public static String API_ENDPOINT = "http://127.0.0.1:8090/api/";
	public static String APP_KEY = "sendshop";

	protected String key;
	protected FileState[] files;
	protected TransferSession session;
	protected TransferProtocol protocol;
	protected URL endpoint;
	protected String server;
	protected ApiClient apiClient;
	/**
	 * The file the loop is on; the progress listener writes into it, so it must be set before each
	 * download starts.
	 */
	private FileState currentFile;

	public static class State {
		public static final int FINISHED = 1;
		public static final int ERROR = 2;
		public static final int PREPARING = 10;
		public static final int TRANSFERRING = 100;
	}

	/**
	 * 257 is 1 << 8 | 1 and 25601 is 100 << 8 | 1, so shifting a detail right by 8 gives back its
	 * state: 553 >> 8 is 2, ERROR.
	 */
	public class DetailedState {
		public static final int FINISHED_SUCCESS = 257;
		public static final int FINISHED_CANCEL = 258;
		public static final int FINISHED_ERROR = 259;
		public static final int ERROR_SERVER_NETWORK = 553;
		public static final int PREPARING_UPDATED_FILE_LIST = 2574;
		public static final int TRANSFERRING_FILE = 25601;
	}

	/**
	 * Progress of one target file; a negative totalSize never counts as complete.
	 */
	public static class FileState {
		private final Uri file;
		private final String pathName;
		private long sentBytes;
		private long totalSize;

		public FileState(Uri file, String pathName, long sentBytes, long totalSize) {
			this.file = file;
			this.pathName = pathName;
			this.sentBytes = sentBytes;
			this.totalSize = totalSize;
		}

		public Uri getFile() {
			return file;
		}

		// The file is written under this name until all of it has arrived.
		public Uri getTempFile() {
			// Appends to the whole Uri string, so a file Uri ending in a.txt gives a.txt.tmp in
			// the same folder.
			return Uri.parse(file.toString() + ".tmp");
		}

		public String getPathName() {
			return pathName;
		}

		public long getTransferSize() {
			return sentBytes;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

		public void setSentBytes(long sentBytes) {
			this.sentBytes = sentBytes;
		}

		public boolean isComplete() {
			// Only equal counts are complete. 0 of 0 is complete, so an empty file is never
			// downloaded, while 3 of 6 or a total of -1 is not.
			return totalSize >= 0 && sentBytes == totalSize;
		}
	}

	protected TransferTask(Context context) {
		super(context);
	}

	/**
	 * Only the DetailedState values have names; any other code, such as 532, comes back as
	 * UNKNOWN(532).
	 */
	public String getErrorName(int errorCode) {
		switch (errorCode) {
		case DetailedState.FINISHED_SUCCESS:
			return "FINISHED_SUCCESS";
		case DetailedState.FINISHED_CANCEL:
			return "FINISHED_CANCEL";
		case DetailedState.FINISHED_ERROR:
			return "FINISHED_ERROR";
		case DetailedState.ERROR_SERVER_NETWORK:
			return "ERROR_SERVER_NETWORK";
		case DetailedState.PREPARING_UPDATED_FILE_LIST:
			return "PREPARING_UPDATED_FILE_LIST";
		case DetailedState.TRANSFERRING_FILE:
			return "TRANSFERRING_FILE";
		}
		return "UNKNOWN(" + errorCode + ")";
	}

	// A message from the task's own steps; subclasses turn the ones they know into a state.
	void handleMessage(String msg) {
		Log.w(getClass().getName(), "message: " + msg);
	}

	protected abstract void searchKey();

	protected abstract String getType();

	protected abstract boolean updateFiles(String name, LocalSource localSource);

	protected abstract void downloadFile(URL url, FileState f);

	protected abstract void setModifiedTime(Uri filePath, long timeInSecond);

	@Override
	public void run() {
		// Starts as an error so that every exception path reports FINISHED_ERROR; only a run that
		// gets through every file switches it to success.
		int result = DetailedState.FINISHED_ERROR;
		try {
			apiClient = new ApiClient();
			apiClient.appKey = APP_KEY;
			apiClient.authToken = authToken;
			// A malformed endpoint throws here and ends the run as ERROR_SERVER_NETWORK through
			// the catch-all.
			endpoint = new URL(API_ENDPOINT);
			searchKey();

			// A null server makes new URL throw, which ends the run as a network error.
			session = new TransferSession(key);
			session.appKey = APP_KEY;
			session.authToken = authToken;
			session.serverUrl = new URL(server);
			// Building LocalSource probes for a port and can throw an IOException. The list is
			// announced, with the files array as the object, only when updateFiles returns true.
			if (updateFiles("transfer", new LocalSource()))
				setStatus(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);

			// PASSIVE selects LocalHttpTransfer; every other mode, including an unset one, selects
			// OkHttpTransfer.
			protocol = session.mode == TransferSession.TransferMode.PASSIVE ? new LocalHttpTransfer() : new OkHttpTransfer();
			protocol.setProgressListener(new TransferProtocol.ProgressListener() {
				@Override
				public void onProgress(Uri uri, long current, long total) {
					// current replaces sentBytes rather than adding to it, and currentFile is read
					// at call time, so each report lands on the file the loop is on.
					currentFile.setSentBytes(current);
					setStatus(State.TRANSFERRING, DetailedState.TRANSFERRING_FILE, currentFile);
				}
			});
			// Counts the session's files, not files.length, so files must hold at least that many
			// entries in the session's order; a shorter array throws and ends as a network error.
			for (int i = 0; i < session.getFileCount(); i++) {
				currentFile = files[i];
				TransferSession.RemoteFileItem remote = session.getFile(i);
				if (!currentFile.isComplete())
					downloadFile(new URL(remote.url), currentFile);
				// Checked again after downloadFile, so a short download fails the whole run as
				// ERROR_SERVER_NETWORK (553) and names the remote file.
				if (!currentFile.isComplete())
					throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, "incomplete: " + remote.name);
				// Times are set only once a file is known to be complete.
				setModifiedTime(currentFile.getFile(), remote.time);
			}
			// The server hears that the session finished only after every file arrived;
			// TransferTest reads this back as the key's state.
			session.updateState("finish");
			result = DetailedState.FINISHED_SUCCESS;
		} catch (TaskException e) {
			// Detail 0 comes from the no-argument constructor and means the server knows no such
			// key. No ERROR is sent here; handleMessage gets wrong_key instead, and TransferTest
			// expects 2/532 in that case.
			if (e.detail == 0)
				handleMessage("wrong_key");
			else
				fail(e.detail, e);
		} catch (Throwable t) {
			// Every other failure, runtime exceptions included, is reported as a network error.
			fail(DetailedState.ERROR_SERVER_NETWORK, t);
		}
		// Always sent last, after any ERROR, so listeners can treat FINISHED as the end of the
		// run.
		setStatus(State.FINISHED, result);
	}

	/**
	 * Logs under the detail's name and sends the detail with an ERROR state; the final FINISHED
	 * still carries FINISHED_ERROR.
	 */
	private void fail(int detail, Throwable t) {
		Log.e(getClass().getName(), getErrorName(detail), t);
		setStatus(State.ERROR, detail);
	}
}
