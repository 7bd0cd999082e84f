/*
 * Runs one side of a file transfer session against a server, posting to "recv" or "send" depending
 * on the constructor. sendUpdate builds a request from the session key, a state, the local file
 * list and the blocked ids, and sends it through the inherited JSON client. From the reply it
 * rebuilds the remote file list, then records state, the no-retry flag, the transfer mode and
 * possibly a new key and peer device id. serverUrl must be set before sendUpdate, as it is the
 * base for the endpoint and the host substituted into file URLs. Getters read what the last reply
 * left behind, and setLocalFiles changes what the next update reports.
 */
package com.lanlazo.paprika.transfer.server;

import com.lanlazo.paprika.transfer.local.LocalSource;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferSession extends ApiClient {
    private String endpoint;
    protected String state;
    protected RemoteFileItem[] remoteFiles;
    protected FileItem[] localFiles;

    public URL serverUrl;
    /**
     * Sent as black_list on every update; being a set, duplicate ids collapse.
     */
    public Set<String> blackList = new HashSet<String>();
    public boolean noRetry;
    /**
     * Changed only by a reply whose file list is non-empty; otherwise it keeps its previous value.
     */
    public int mode = TransferMode.DEFAULT;

    /**
     * Overwritten whenever a reply contains "key", so the next update sends the server's value.
     */
    private String key;
    private String peerDeviceId;

    /**
     * A receiving session has no local files, so its updates omit "file" unless setLocalFiles is
     * called.
     */
    public TransferSession(String key) {
        this.key = key;
        this.endpoint = "recv";
    }

    public TransferSession(String key, FileItem[] localFiles) {
        this.key = key;
        this.endpoint = "send";
        this.localFiles = localFiles;
    }

    private RemoteFileItem[] parseFiles(JSONArray filesJson) throws JSONException {
        RemoteFileItem[] result = new RemoteFileItem[filesJson.length()];
        for(int idx=0; idx<filesJson.length(); idx++) {
            JSONObject fileJson = (JSONObject)filesJson.get(idx);
            result[idx] = new RemoteFileItem(
                    fileJson.getString("name"),
                    fileJson.getString("url").replace("{SERVER_IP}", serverUrl.getPort() == -1 ? serverUrl.getHost() : serverUrl.getHost() + ":" + serverUrl.getPort()),
                    fileJson.optLong("size", -1),
                    fileJson.optLong("sent", -1),
                    fileJson.optInt("time", 0)
            );
        }
        return result;
    }

    public final RemoteFileItem getFile(int index) {
        // The index is not range-checked; it returns null only when no list has been received.
        return (this.remoteFiles != null ? this.remoteFiles[index] : null);
    }
    public final void updateState(String _state) {
        sendUpdate(_state, null);
    }
    public final void sendUpdate(String _state, LocalSource localSource) {
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            // A null state is sent as "transfer".
            json.put("state", _state != null ? _state : "transfer");
            if (this.localFiles != null) {
                JSONArray filesJson = new JSONArray();
                for(int idx=0; idx<localFiles.length; idx++) {
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("name", localFiles[idx].name);
                    fileJson.put("size", localFiles[idx].size);
                    fileJson.put("time", localFiles[idx].time);
                    filesJson.put(fileJson);
                }
                json.put("file", filesJson);
            }

            // black_list is omitted when empty.
            if (blackList.size() > 0) {
                JSONArray blackListJson = new JSONArray();
                for (String blockUid : blackList) {
                    blackListJson.put(blockUid);
                }

                json.put("black_list", blackListJson);
            }

            // The local source acts as a modifier and may add fields to the request just before it
            // is sent.
            JSONObject res = requestWithModifiers(new URL(serverUrl, endpoint), json, localSource);

            // Cleared first so a reply with no or null "file" leaves getFileCount at 0, and so
            // does a parse failure below.
            this.remoteFiles = null;
            if (!res.isNull("file")) {
                JSONArray filesJson = res.getJSONArray("file");
                this.remoteFiles = parseFiles(filesJson);

                // An empty list keeps the mode the session already had.
                if (filesJson.length() > 0) {
                    if (res.optBoolean("passive", false)) {
                        this.mode = TransferMode.PASSIVE;
                    } else {
                        this.mode = TransferMode.ACTIVE;
                    }

                    // Only the first entry is checked, and a placeholder there overrides the
                    // passive or active choice.
                    String url = ((JSONObject)filesJson.get(0)).optString("url", "");
                    if (url.contains("{SERVER_IP}"))
                        this.mode = TransferMode.SERVER_IP;
                }
            }
            // A reply without "state" sets it to null.
            this.state = res.optString("state", null);
            this.noRetry = res.optBoolean("no_retry", false);
            if (res.has("key"))
                this.key = res.getString("key");
            if (res.has("peer_device_id"))
                this.peerDeviceId = res.getString("peer_device_id");
        } catch (Throwable e) {
            // Throwing the caught value unchanged lets IOException and JSONException escape even
            // though sendUpdate declares none.
            throw rethrow(e);
        }
    }

    public final void setLocalFiles(FileItem[] localFiles) {
        this.localFiles = localFiles;
    }

    public final int getFileCount() {
        return (this.remoteFiles == null ? 0 : this.remoteFiles.length);
    }

    public final String getState() {
        return this.state;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original exception
        // propagates with its own type; the return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    public static final class TransferMode {
        public static final int DEFAULT = 1;
        public static final int ACTIVE = 2;
        public static final int PASSIVE = 3;
        public static final int SERVER_IP = 4;
        private static final int[] VALUES = new int[]{DEFAULT, ACTIVE, PASSIVE, SERVER_IP};

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected TransferMode() {
        }
    }

    public static class FileItem {
        public final String name;
        public final long size;
        public final long time;
        public FileItem(String name, long size, long time) {
            this.name = name;
            this.size = size;
            this.time = time;
        }
    }
    /**
     * sentBytes is -1 when the server did not report it.
     */
    public static final class RemoteFileItem extends FileItem {
        public final String url;
        public final long sentBytes;
        public RemoteFileItem(String name, String url, long size, long sentBytes, long time) {
            super(name, size, time);
            this.url = url;
            this.sentBytes = sentBytes;
        }

        @Override
        public final boolean equals(Object o) {
            // Compares all five fields; parseFiles fills name and url with getString, which never
            // returns null.
            if(!(o instanceof RemoteFileItem)) return false;
            return this.url.equals(((RemoteFileItem)o).url) && this.name.equals(((RemoteFileItem)o).name) && this.size == ((RemoteFileItem)o).size
                    && this.sentBytes == ((RemoteFileItem)o).sentBytes && this.time == ((RemoteFileItem)o).time;
        }

        @Override
        public final int hashCode() {
            // Built from fields that equals compares, so equal items hash alike.
            return 31 * url.hashCode() + name.hashCode();
        }
    }
}
