/*
 * Carries a detail code out of a task's steps; TransferTask.run reads detail to choose between the
 * wrong-key message and an error state.
 */
package com.lanlazo.paprika.transfer;

/**
 * Ends a task. A detail of 0 means the server knows no such key; any other detail is the error
 * state the task reports.
 */
public class TaskException extends Exception {
	public final int detail;

	public TaskException() {
		this(0, null);
	}

	public TaskException(int detail, String msg) {
		super(msg);
		this.detail = detail;
	}
}
