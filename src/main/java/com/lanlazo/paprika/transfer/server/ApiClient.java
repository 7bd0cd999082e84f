/*
 * Sends JSON POST requests over HttpURLConnection and returns the reply parsed as a JSONObject.
 * requestWithModifiers lets each modifier edit the request object, then calls requestJson, which
 * serialises it and hands the text to sendRaw. sendRaw adds the app key header and either a bearer
 * token or basic device credentials, sends the body and reads the whole reply as text. The current
 * connection and an atomic flag are shared with cancel, so another thread can abort a request;
 * sendRaw checks the flag after connecting and again after the status code arrives, and stores
 * that code in responseCode.
 */
package com.lanlazo.paprika.transfer.server;

import android.text.TextUtils;
import android.util.Base64;

import com.lanlazo.paprika.transfer.AuthTokenValue;
import com.lanlazo.paprika.transfer.local.JsonModifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public String appKey;
    public AuthTokenValue authToken;
    public int responseCode;

    /**
     * Starts true so no request counts as live until sendRaw clears it just before connecting;
     * cancel sets it back to true.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(true);
    private int readTimeout;
    /**
     * Replaced by each sendRaw call, so cancel always acts on the most recent request.
     */
    private HttpURLConnection conn;

    private String sendRaw(URL url, String requestBody) throws IOException {
        conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(10000);
        // readTimeout is in seconds, so 30 becomes 30000 ms; zero or below leaves the connection's
        // default.
        if (readTimeout > 0) {
            conn.setReadTimeout(1000 * readTimeout);
        }
        conn.setDoInput(true);
        conn.setRequestProperty("User-Agent", "paprika/1.0");
        conn.setRequestProperty("Paprika-Key", appKey);
        conn.setRequestProperty("Content-Type", "application/json");

        // The bearer token wins; device credentials are used only when the token is empty and both
        // id and password are non-empty, otherwise no Authorization header is sent.
        if (authToken != null) {
            if (!TextUtils.isEmpty(authToken.getToken())) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken.getToken());
            } else if (!TextUtils.isEmpty(authToken.getDeviceId()) && !TextUtils.isEmpty(authToken.getDevicePassword())){
                // NO_WRAP keeps the encoded value on one line, as a header value cannot contain
                // line breaks.
                String base64 = Base64.encodeToString((authToken.getDeviceId() + ":" + authToken.getDevicePassword()).getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + base64);
            }
        }

        conn.setRequestMethod("POST");
        // Output is enabled only when there is a body; with a null body the POST is sent without
        // one.
        if(requestBody != null)
            conn.setDoOutput(true);

        // Cleared right before connect so that a cancel arriving during the connect is seen by the
        // check below.
        cancelled.set(false);
        conn.connect();

        // cancel() may have been called from another thread while connecting
        if (cancelled.get()) {
            cancel();
            throw new IOException("received close event.");
        }

        if(requestBody != null) {
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osr = new OutputStreamWriter(os);
            osr.write(requestBody);
            osr.close();
        }

        // For HttpURLConnection, a status of 400 or above makes getInputStream below throw
        // IOException, but responseCode is already stored for the caller.
        responseCode = conn.getResponseCode();

        if (cancelled.get()) {
            cancel();
            throw new IOException("received close event.");
        }

        StringWriter writer = new StringWriter();
        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
        BufferedReader buffReader = new BufferedReader(reader);
        char[] cbuf = new char[8192];
        int length;
        try {
            // Copies the stream in 8192-char chunks until read returns -1.
            while((length = buffReader.read(cbuf)) != -1) {
                writer.write(cbuf, 0, length);
            }
        } catch (NullPointerException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        }
        buffReader.close();

        String responseBody = writer.toString();
        // Disconnects and sets the flag, so a later cancel only repeats the disconnect.
        cancel();
        return responseBody;
    }

    public JSONObject requestJson(URL url, JSONObject json) throws IOException, JSONException {
        String requestBody = json != null ? json.toString() : null;
        // Trimming makes a whitespace-only reply count as empty.
        String responseBody = sendRaw(url, requestBody).trim();

        JSONObject result = null;
        if (responseBody.length() > 0) {
            result = new JSONObject(responseBody);
        } else {
            result = new JSONObject();
        }

        return result;
    }

    public final JSONObject requestWithModifiers(URL url, JSONObject json, JsonModifier... modifiers) throws IOException, JSONException {
        // A null json is replaced on the first iteration even when that modifier is null; with no
        // modifiers at all it stays null and no body is sent.
        for (JsonModifier modifier : modifiers) {
            if (json == null) json = new JSONObject();
            if (modifier != null)
                modifier.modify(json);
        }
        return requestJson(url, json);
    }

    /**
     * Does nothing before the first request, leaving the flag at its initial true.
     */
    public final void cancel() {
        if (conn != null) {
            cancelled.set(true);
            conn.disconnect();
        }
    }
}
