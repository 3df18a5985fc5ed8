/*
 * The content service's requests, as Engine makes them: a pairing code, its activation, the
 * device's text files, its content files and its web log. Every request goes through Net.call or
 * Net.download, with a path relative to Net's base and each variable segment percent-encoded.
 * Pairing failures are thrown, so Engine can tell a server error (Net.HttpError) from no network;
 * text fetches and downloads never throw and describe their outcome in the value they return.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The content service's protocol, on top of Net. */
final class Api {
    /** Answer to a pairing-status poll. */
    static final class Activation {
        final boolean activated;
        /** Null unless activated. */
        final String deviceId;
        /** Null unless activated. */
        final String apiKey;
        /** True when the service answered 404: it does not know the code (any more). */
        final boolean unknownCode;

        Activation(boolean activated, String deviceId, String apiKey, boolean unknownCode) {
            this.activated = activated;
            this.deviceId = deviceId;
            this.apiKey = apiKey;
            this.unknownCode = unknownCode;
        }
    }

    /** Outcome of fetchDeviceText. */
    static final class TextFetch {
        /** 0 found (200), 1 absent (404), 2 failed (any other status, or no answer). */
        final int kind;
        /** The body when found, null otherwise. */
        final String text;
        /** Last-Modified in epoch milliseconds, or null when the answer had none. */
        final Long lastModified;
        /** True when no HTTP answer came at all. */
        final boolean network;
        /** The HTTP status, 0 when there was none. */
        final int status;
        /** For the log: "HTTP 500", or what the exception said. */
        final String message;

        TextFetch(int kind, String text, Long lastModified, boolean network, int status, String message) {
            this.kind = kind;
            this.text = text;
            this.lastModified = lastModified;
            this.network = network;
            this.status = status;
            this.message = message;
        }
    }

    private static final Map<String, String> TEXT_BODY =
            Collections.singletonMap("Content-Type", "text/plain; charset=utf-8");

    private Api() {}

    /** Asks for a new pairing code; a non-2xx answer is thrown as a Net.HttpError. */
    static String getCode() throws IOException {
        Net.Response response = Net.call("pair", "POST", null, new byte[0]);
        if (!response.ok()) {
            throw new Net.HttpError("pair answered HTTP " + response.status, response.status);
        }
        try {
            return new JSONObject(response.body).getString("code");
        } catch (JSONException e) {
            throw new IOException("pair answered no code: " + e.getMessage());
        }
    }

    /**
     * Polls whether the code has been registered. A 404 gives an Activation with unknownCode set;
     * any other non-2xx answer is thrown as a Net.HttpError.
     */
    static Activation checkStatus(String code) throws IOException {
        Net.Response response = Net.call("pair/" + segment(code), "GET", null, null);
        if (response.status == HttpURLConnection.HTTP_NOT_FOUND) {
            return new Activation(false, null, null, true);
        }
        if (!response.ok()) {
            throw new Net.HttpError("pair/" + code + " answered HTTP " + response.status, response.status);
        }
        try {
            JSONObject json = new JSONObject(response.body);
            if (!json.getBoolean("activated")) {
                return new Activation(false, null, null, false);
            }
            return new Activation(true, json.getString("deviceId"), json.getString("apiKey"), false);
        } catch (JSONException e) {
            throw new IOException("pair/" + code + " answered no status: " + e.getMessage());
        }
    }

    /** Reads one of the device's text files, such as stop.txt or change7.txt. */
    static TextFetch fetchDeviceText(String deviceId, String name) {
        Net.Response response;
        try {
            response = Net.call("device/" + segment(deviceId) + "/" + segment(name), "GET", null, null);
        } catch (IOException e) {
            return new TextFetch(2, null, null, true, 0, errorMessage(e));
        }
        String message = "HTTP " + response.status;
        if (response.status == HttpURLConnection.HTTP_OK) {
            Long lastModified = response.lastModified == 0 ? null : response.lastModified;
            return new TextFetch(0, response.body, lastModified, false, HttpURLConnection.HTTP_OK, message);
        }
        int kind = response.status == HttpURLConnection.HTTP_NOT_FOUND ? 1 : 2;
        return new TextFetch(kind, null, null, false, response.status, message);
    }

    /**
     * Downloads one content file into a fresh temporary file and stages it. A non-2xx status, a
     * length other than expectedBytes (when given) or a failed stage is not ok; so is an
     * IOException, which also sets network. The temporary file is deleted whenever the result is
     * not ok.
     */
    static Store.DownloadResult download(Store.Content store, String deviceId, String name,
                                         Long expectedBytes, Net.Progress progress) {
        File file = store.tempFile(name);
        Store.DownloadResult result;
        try {
            String path = "device/" + segment(deviceId) + "/content/" + segment(name);
            int status = Net.download(path, null, file, progress);
            if (status < 200 || status >= 300) {
                result = new Store.DownloadResult(false, status, false, "HTTP " + status);
            } else if (expectedBytes != null && file.length() != expectedBytes) {
                result = new Store.DownloadResult(false, null, false,
                        "expected " + expectedBytes + " bytes but got " + file.length());
            } else if (!store.stage(file, name)) {
                result = new Store.DownloadResult(false, null, false, "could not stage " + name);
            } else {
                result = new Store.DownloadResult(true, status, false, null);
            }
        } catch (IOException e) {
            result = new Store.DownloadResult(false, null, true, errorMessage(e));
        }
        if (!result.ok) {
            // A missing file (nothing was written) is fine here.
            file.delete();
        }
        return result;
    }

    /** Sends one line to the device's web log; true when the service answered 2xx. */
    static boolean webLog(String deviceId, String line) throws IOException {
        byte[] body = line.getBytes("UTF-8");
        return Net.call("device/" + segment(deviceId) + "/log", "POST", TEXT_BODY, body).ok();
    }

    /**
     * A short message for the log: the throwable's own message, or its class's simple name when it
     * has none. An HTTP error always shows its status.
     */
    static String errorMessage(Throwable t) {
        String message = t.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = t.getClass().getSimpleName();
        }
        if (t instanceof Net.HttpError) {
            String status = String.valueOf(((Net.HttpError) t).status);
            if (!message.contains(status)) {
                message = "HTTP " + status + ": " + message;
            }
        }
        return message;
    }

    /**
     * Percent-encodes one path segment as UTF-8. URLEncoder encodes for forms, so its "+" for a
     * space becomes "%20"; a literal "+" is already "%2B" by then.
     */
    private static String segment(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
