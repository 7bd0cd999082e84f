/*
 * Gives every task a Context and at most one listener; subclasses report through setStatus, which
 * calls the listener on whatever thread is running the task. setOnTaskListener must be called
 * before run, or the states sent before it are lost.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

/**
 * A task that runs once on its own thread and reports its state to one listener: a state
 * (1 finished, 2 error, 10 preparing, 100 transferring) with a detailed state, which is
 * {@code state << 8 | n}, and an object that goes with it.
 */
public abstract class BaseTask implements Runnable {
	protected Context context;
	private OnTaskListener listener;

	public interface Option {
	}

	public interface OnTaskListener {
		void onNotify(int state, int detailedState, Object obj);
	}

	protected BaseTask(Context context) {
		this.context = context;
	}

	public final void setOnTaskListener(OnTaskListener listener) {
		this.listener = listener;
	}

	protected final void setStatus(int state, int detailedState) {
		setStatus(state, detailedState, null);
	}

	protected final void setStatus(int state, int detailedState, Object obj) {
		// With no listener set, the state is dropped silently rather than raising an error.
		if (listener != null)
			listener.onNotify(state, detailedState, obj);
	}

	// The base options carry no values.
	public void setOptionValues(Option options) {
	}
}
