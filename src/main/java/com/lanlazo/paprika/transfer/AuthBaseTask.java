/*
 * Holds the authToken that TransferTask hands to its api client and session; nothing here sets it,
 * so it stays null until something assigns it.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

/**
 * A task whose requests carry the device's credentials when it has any.
 */
public abstract class AuthBaseTask extends BaseTask {
	protected AuthTokenValue authToken;

	public interface Option extends BaseTask.Option {
	}

	protected AuthBaseTask(Context context) {
		super(context);
	}
}
