/*
 * Downloads the files behind a transfer key into a target directory, which may be a plain file URI
 * or a document URI. run settles the directory, checks that storage is mounted, that the directory
 * exists and that it has free space, and only then hands over to the base task. Otherwise it
 * records an error and finishes. The overridden hooks share downloadUri, the files array and the
 * option flags: searchKey resolves the key and server, updateFiles merges the session's remote
 * file list into files, and downloadFile writes one file through a temp URI.
 */
package com.lanlazo.paprika.transfer;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.LocalSource;
import com.lanlazo.paprika.transfer.protocol.TransferProtocol;
import com.lanlazo.paprika.transfer.server.TransferSession;
import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;

public class DownloadTask extends TransferTask {
	/**
	 * When non-null, run always uses this as downloadUri, overriding any URI set through
	 * setOptionValues.
	 */
	protected Uri initialUri;
	/**
	 * Directory that every remote file name is appended to, to build that file's target URI.
	 */
	protected Uri downloadUri;
	/**
	 * When true, setModifiedTime stamps files with the remote time; otherwise it uses the current
	 * clock.
	 */
	protected boolean useRemoteTime = true;
	/**
	 * Lets updateFiles send a "query" update before the first "transfer" when no file list exists
	 * yet.
	 */
	protected boolean autoQuery = true;
	/**
	 * When true, names that clash with an existing file or an earlier entry get a "(n)" suffix.
	 */
	protected boolean renameDuplicates = true;
	
	/**
	 * Task-specific error codes added on top of the base ones.
	 */
	public class DetailedState extends TransferTask.DetailedState {
		public static final int ERROR_NO_EXIST_KEY = 532;
		public static final int ERROR_FILE_NO_DOWNLOAD_PATH = 533;
		public static final int ERROR_FILE_NO_DISK_SPACE = 534;
		public static final int ERROR_FILE_DISK_NOT_MOUNTED = 535;
	}
	
	@Override
	public final String getErrorName(int errorCode) {
		// Codes not listed here fall through to the base class names.
		switch (errorCode) {
		case DetailedState.ERROR_NO_EXIST_KEY:
			return "ERROR_NO_EXIST_KEY";
		case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
			return "ERROR_FILE_NO_DOWNLOAD_PATH";
		case DetailedState.ERROR_FILE_NO_DISK_SPACE:
			return "ERROR_FILE_NO_DISK_SPACE";
		case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
			return "ERROR_FILE_DISK_NOT_MOUNTED";
		}
		return super.getErrorName(errorCode);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getAvailableBlockCount(StatFs statFs) {
		// getAvailableBlocksLong exists only from API 18; older devices use the int variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return statFs.getAvailableBlocksLong();
		else
			return statFs.getAvailableBlocks();
	}
	
	@Override
	protected final void setModifiedTime(Uri filePath, long timeInSecond) {
		// Remote time arrives in seconds, so 1500 becomes 1500000 ms. A failed set is only logged
		// and does not stop the task.
		long lastModified = useRemoteTime ? timeInSecond * 1000 : System.currentTimeMillis();
		if (!UriFileUtils.setLastModified(context, filePath, lastModified)) {
			Log.e(getClass().getName(), "set modified time error: " + filePath.getPath());
		}
	}
	
	@Override
	final void handleMessage(String msg) {
		// Only "wrong_key" maps to ERROR_NO_EXIST_KEY; every message, this one included, still
		// reaches the base handler.
		if ("wrong_key".equals(msg))
			setStatus(State.ERROR, DetailedState.ERROR_NO_EXIST_KEY);
		super.handleMessage(msg);
	}

	public DownloadTask(Context context, String key, Uri initialUri) {
		super(context);
		this.key = key;
		this.initialUri = initialUri;
	}
	
	public DownloadTask(Context context, String key) {
		this(context, key, null);
	}

	@Override
	protected final void downloadFile(URL url, TransferTask.FileState f) {
		try {
			Uri filePath = f.getFile();
			Uri tempPath = f.getTempFile();

			Uri dir = UriFileUtils.parentUri(filePath);
			if (!UriFileUtils.exists(context, dir)) {
				UriFileUtils.createDirectory(context, dir);
			}

			try {
				protocol.download(context, url, tempPath, f.getTransferSize());
				if (f.isComplete()){
					// Document URIs are renamed in place to the final last path segment and return
					// early; other URIs fall back to a java.io.File rename.
					if (DocumentFile.isDocumentUri(context, tempPath)) {
						DocumentFile tempDocument = DocumentFile.fromSingleUri(context, tempPath);
						if (tempDocument != null) {
							tempDocument.renameTo(filePath.getLastPathSegment());
							return;
						}
					}
					UriFileUtils.toFile(tempPath).renameTo(UriFileUtils.toFile(filePath));
				}
			} catch (TransferProtocol.HttpStatusException p) {
				// HTTP status errors pass through unchanged so they are not reported as disk
				// errors.
				throw p;
			} catch (IOException e) {
				// Any other IOException is reported as a disk-space error only when downloadUri
				// is a file URI with zero free blocks left.
				if ("file".equals(downloadUri.getScheme()) && getAvailableBlockCount(new StatFs(downloadUri.getPath())) == 0) {
					throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
				} else {
					throw e;
				}
			}
		} catch (Throwable t) {
			// rethrow lets checked exceptions leave this method without a throws clause.
			throw rethrow(t);
		}
	}

	private static boolean hasParentSegment(Uri uri) {
		// Matches only whole ".." segments: "a/../b" gives true, "a..b" gives false.
		String path = uri.getPath();
		if (path == null)
			return false;
		for (String segment : path.split("/")) {
			if ("..".equals(segment))
				return true;
		}
		return false;
	}

	private boolean containsPathName(String pathName) {
		// Checks names already given to other entries in files, so two new remote files in one
		// update cannot get the same name. Null slots, left by growing the array, are skipped.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null)
					continue;
				if (pathName.equals(files[i].getPathName()))
					return true;
			}
		}
		return false;
	}
	
	@Override
	protected final boolean updateFiles(String name, LocalSource localSource) {
		String sendType = name;
		boolean hasUpdate = false;
		for (int pass = 0; pass < 2; pass++) {
			if ("transfer".equals(sendType)) {
				if (files == null && autoQuery)
					sendType = "query";
			}
			if (files != null) {
				// Incomplete files report the temp file and complete ones the final file. A
				// missing file reports length -1, and times are sent in seconds.
				TransferSession.FileItem[] localFiles = new TransferSession.FileItem[files.length];
				for (int i = 0; i < localFiles.length; i++) {
					Uri tempFile = files[i].getTempFile();
					if (tempFile == null || files[i].isComplete()) {
						tempFile = files[i].getFile();
					}
					localFiles[i] = new TransferSession.FileItem(
							files[i].getPathName(),
							UriFileUtils.exists(context, tempFile) ? UriFileUtils.getLength(context, tempFile) : -1,
							UriFileUtils.getLastModified(context, tempFile) / 1000);
				}
				session.setLocalFiles(localFiles);
			}
			session.sendUpdate(sendType, localSource);

			int fileCount = session.getFileCount();
			if (fileCount > 0) {
				if (files != null) {
					// Arrays.copyOf keeps existing states and pads new slots with null, which the
					// loop below fills.
					if (files.length != fileCount)
						files = Arrays.copyOf(files, fileCount);
				} else {
					files = new TransferTask.FileState[fileCount];
				}
				for (int i = 0; i < fileCount; i++) {
					TransferSession.RemoteFileItem file = session.getFile(i);
					if (files[i] != null) {
						files[i].setSentBytes(file.sentBytes);
						if (file.size != files[i].getTotalSize()) {
							files[i].setTotalSize(file.size);
							hasUpdate = true;
						}
					} else { 
						String filePath = file.name;
						// Null names and names that would climb out of downloadUri through ".."
						// are rejected.
						if (filePath == null || hasParentSegment(Uri.withAppendedPath(downloadUri, filePath))) {
							throw rethrow(new TaskException(DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH,
									"invalid file name: " + filePath));
						}
						
						if (renameDuplicates) {
							// rename duplicated file name; the original name is kept if no free one is found
							Uri testFile = Uri.withAppendedPath(downloadUri, filePath);
							if (UriFileUtils.exists(context, testFile) || containsPathName(filePath)) {
								int extIndex = filePath.lastIndexOf('.');
								String ext = "";
								String baseName = filePath;
								// Requiring extIndex > 0 keeps names such as ".bashrc" whole, so
								// they become ".bashrc(1)".
								if (extIndex > 0) {
									baseName = filePath.substring(0, extIndex);
									ext = filePath.substring(extIndex);
								}

								// For "a.txt" this tries "a(1).txt", then "a(2).txt", up to
								// "a(99).txt".
								for (int n = 1; n < 100; n++) {
									String candidate = String.format("%s(%d)%s", baseName, n, ext);
									testFile = Uri.withAppendedPath(downloadUri, candidate);
									if (!UriFileUtils.exists(context, testFile) && !containsPathName(candidate)) {
										filePath = candidate;
										break;
									}
								}
							}
						}

						files[i] = new TransferTask.FileState(
								Uri.withAppendedPath(downloadUri, filePath),
								filePath,
								file.sentBytes,
								file.size);
						hasUpdate = true;
					}
				}
			}
			if ("query".equals(session.getState())) {
				sendType = "transfer";
			} else {
				break;
			}
		}
		return hasUpdate;
	}
	
	@Override
	protected final String getType() {
		// Type string that identifies this task as the receiving side.
		return "recv";
	}
	
	@Override
	protected final void searchKey() {
		try {
			try {
				// URLEncoder turns spaces into "+", which is swapped for "%20" so the key is valid
				// as a path segment: "my key" becomes "my%20key".
				URL url = new URL(endpoint, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
				JSONObject result = apiClient.requestJson(url, null);
				key = result.optString("key", key);
				server = result.optString("server", null);
				// A response without "key", or a 404 below, is turned into a TaskException. server
				// stays null when the response omits it.
				if (result.optString("key", null) == null)
					throw new TaskException();
			} catch (IOException e) {
				if (apiClient.responseCode == 404)
					throw new TaskException();
				else
					throw e;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	public void run() {
		// The checks run in order: mounted state for paths under external storage, directory
		// existence (created if missing), then free space.
		boolean checkDownloadPath = false;
		if (initialUri != null) {
			downloadUri = initialUri;
		} else if (downloadUri == null) {
			// The default directory is used only when no initial or option URI was supplied.
			downloadUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(), "SendAnywhere"));
		}
		
		String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
		if (downloadUri.getPath().startsWith(externalStoragePath)) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                checkDownloadPath = false;
                setStatus(State.ERROR, DetailedState.ERROR_FILE_DISK_NOT_MOUNTED);
            } else {
                checkDownloadPath = true;
            }
		} else {
			// Paths outside external storage skip the mount check.
			checkDownloadPath = true;
		}
		
		if (checkDownloadPath) {
			if (!UriFileUtils.exists(context, downloadUri)) {
				UriFileUtils.createDirectory(context, downloadUri);
			}
			if (UriFileUtils.exists(context, downloadUri)) {
				// Only a file URI has a filesystem path whose free space StatFs can read.
				if ("file".equals(downloadUri.getScheme()) && getAvailableBlockCount(new StatFs(downloadUri.getPath())) == 0) {
					setStatus(State.ERROR, DetailedState.ERROR_FILE_NO_DISK_SPACE);
				} else {
					super.run();
					return;
				}
			} else {
				setStatus(State.ERROR, DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH);
			}
		}
		
		// Reached on every path that does not hand over to super.run.
		setStatus(State.FINISHED, DetailedState.FINISHED_ERROR);
	}
	
	@Override
	public void setOptionValues(BaseTask.Option options) {
		// Options other than DownloadOption leave the download settings unchanged.
		super.setOptionValues(options);
		if (options instanceof DownloadOption) {
			downloadUri = ((DownloadOption) options).getUri();
			useRemoteTime = ((DownloadOption) options).isUseRemoteTime();
			renameDuplicates = ((DownloadOption) options).isRenameDuplicates();
			autoQuery = ((DownloadOption) options).isAutoQuery();
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public interface DownloadOption extends AuthBaseTask.Option {
		/**
		 * Supplies the download directory and the flags copied into this task by setOptionValues.
		 */
		public Uri getUri();
		public boolean isUseRemoteTime();
		public boolean isAutoQuery();
		public boolean isRenameDuplicates();
	}
}
