/*
 * Receives a key's files into a folder by wrapping a DownloadTask and forwarding each of its
 * notifications to onNotify, which subclasses override to follow progress.
 */
package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.DownloadTask;

import java.io.File;

/**
 * Receives the files of a key into a folder on a thread of its own, passing every state on to
 * onNotify.
 */
public class ReceiveTask {
	private final DownloadTask task;

	public ReceiveTask(Context context, String key, File path) {
		task = new DownloadTask(context, key, Uri.fromFile(path));
		task.setOnTaskListener(new BaseTask.OnTaskListener() {
			@Override
			public void onNotify(int state, int detailedState, Object obj) {
				ReceiveTask.this.onNotify(state, detailedState, obj);
			}
		});
	}

	protected void onNotify(int status, int detail, Object obj) {
	}

	public void start() {
		// The task runs on a new thread, so onNotify is called on that thread rather than on the
		// caller's.
		new Thread(task).start();
	}
}
