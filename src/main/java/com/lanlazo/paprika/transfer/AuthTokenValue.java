/*
 * Immutable holder of a token and of a device id with its password; the constructor fixes each
 * value and checks none, so any of them may be null.
 */
package com.lanlazo.paprika.transfer;

/**
 * A bearer token, or a device id with its password.
 */
public final class AuthTokenValue {
	private final String token;
	private final String deviceId;
	private final String devicePassword;

	public AuthTokenValue(String token, String deviceId, String devicePassword) {
		this.token = token;
		this.deviceId = deviceId;
		this.devicePassword = devicePassword;
	}

	public String getToken() {
		return token;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDevicePassword() {
		return devicePassword;
	}
}
