/*
 * Lets an object add its own fields to a JSON request in place, as LocalSource does with its port.
 */
package com.lanlazo.paprika.transfer.local;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds its own values to a request before it is sent.
 */
public interface JsonModifier {
	void modify(JSONObject json) throws JSONException;
}
