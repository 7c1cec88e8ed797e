/*
 * Sends song-related requests to an HTTP server on background threads and reports every result on
 * the Android main thread. Each public method checks its inputs and builds a form body, a JSON
 * body or query parameters. It then hands off to one of three private transports, sendPostRequest,
 * sendJsonPost or sendGet, each of which starts a new thread for every call. The transports return
 * a raw status and body, or a throwable with status -1. The calling method turns that into its own
 * callback, mostly classifying failures as SongRequestException codes, and posts it through the
 * shared mainHandler. Input checks that fail before any network call are posted the same way, so
 * results always arrive asynchronously.
 */
package com.fennotro.wbt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the network communication logic for song requests.
 * Singleton manager to coordinate with PHP endpoints, independent of UI.
 */
public class SongRequestManager {
    /**
     * Log tag; only updatePurchaseTokenOnServer logs with it, adding its own method label as a
     * prefix.
     */
    private static final String TAG = "SongRequestManager";
    // The server's address; the setting wbt.server points it elsewhere (e.g. a stand-in on this machine).
    static final String BASE_URL = System.getProperty("wbt.server", "https://songs.example");

    // Singleton Instance
    private static final SongRequestManager instance = new SongRequestManager();
    /**
     * The instance is created eagerly when the class loads, so every caller shares the same object
     * and its single main-thread Handler; no request state is kept on it, so calls may overlap.
     */
    public static SongRequestManager getInstance() { return instance; }

    // Error codes. Client-side validation codes are 10xx; server/network are 14xx/15xx.
    public static final int ERR_MISSING_TOKEN = 1001;     // missing purchase token before call
    /**
     * Besides missing fields, this code is also reported when building a JSON request body throws,
     * and for a blank search query or unban message.
     */
    public static final int ERR_MISSING_PAYLOAD = 1002;   // missing essential payload fields
    public static final int ERR_MISSING_TOKEN_PAIR = 1003; // token pair not provided for token update
    /**
     * Used whenever a transport reports a throwable (URL, connect, write or read failure), in
     * which case the HTTP status is -1 and there is no body.
     */
    public static final int ERR_NETWORK = 1599;           // network failure
    /**
     * Covers non-2xx statuses without a recognised error slug, 2xx bodies that fail to parse as
     * JSON, and any non-200 reply to an unban appeal.
     */
    public static final int ERR_SERVER_ERROR = 1500;      // http non-2xx / server error
    // 14xx: server-side validation errors returned by submit endpoint
    public static final int ERR_USER_BANNED = 1403;           // User is banned
    /**
     * Produced only by parseSubmissionError, for HTTP 409 with error slug duplicate_request; only
     * this code fills the existing* fields of the exception.
     */
    public static final int ERR_DUPLICATE_REQUEST = 1409;     // Request already exists for same song
    /**
     * Produced only for HTTP 409 with error slug already_in_catalog from the submit endpoint.
     */
    public static final int ERR_ALREADY_IN_CATALOG = 1410;    // Song already in global catalog
    // Song was previously rejected.
    public static final int ERR_PREVIOUSLY_REJECTED = 1411;
    /**
     * Produced only by flagSong, for HTTP 409 with error slug already_flagged.
     */
    public static final int ERR_ALREADY_FLAGGED = 1412;       // User has already flagged THIS request


    // Exception encapsulating server-side or network failure scenarios.
    public static class SongRequestException extends Exception {
        /**
         * Public and final, so callers can branch on it directly or through getCode by comparing
         * with the ERR_ constants.
         */
        public final int code;
        public SongRequestException(int code, String message) {
            super(message);
            this.code = code;
        }
        /**
         * Used for network failures and unparseable bodies, so the underlying exception stays
         * reachable through getCause.
         */
        public SongRequestException(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
        public int getCode() { return code; }
        // Populated for 1409 (DUPLICATE_REQUEST). Null/0 otherwise.
        public String existingStatus;        // status of the existing request
        /**
         * Stays 0 unless the server sent existing_request_id with a 1409 reply.
         */
        public int existingRequestId;        // id of the existing request
        public String existingCreatedAt;     // timestamp (may be null)
        // Populated for 1403 (USER_BANNED). Null otherwise.
        public String banReason;             // ban reason (may be null)
        public String bannedAt;              // timestamp (may be null)
        /**
         * Defaults to true for every code; only a 403 user_banned body with can_request_unban
         * false turns it off.
         */
        public boolean canRequestUnban = true; // server hint
    }

    // Callback for the form-encoded song request and the purchase token update.
    interface RequestCallback {
        void onSuccess();
        /**
         * Takes a plain Exception rather than SongRequestException, so callers of sendSongRequest
         * and updatePurchaseTokenOnServer get no numeric error code.
         */
        void onError(Exception e);
    }

    /**
     * Internal raw network callback for the form-encoded POST.
     */
    interface NetworkCallback {
        /**
         * Invoked on the worker thread with the body only for HTTP 200; every other status arrives
         * through onFailure, so implementations must post to the main thread themselves.
         */
        void onSuccess(String response);
        void onFailure(Exception e);
    }


    //====================================
    // INSTANCE VARIABLES
    //====================================





    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Private constructor
    private SongRequestManager() {
    }

    /**
     * Sends a song request to the server.
     */
    public void sendSongRequest(String youtubeUrl, String purchaseToken, String songName, String artistName, RequestCallback callback) {
        // The four fields go out form-encoded through sendPostRequest. The reply is only checked
        // to parse as a JSON object, and its content is never inspected.
        String url = BASE_URL + "/worship/songrequest/worship_song_request/song_request.php";
        
        // HashMap iteration order is unspecified, so the order of fields in the encoded body is
        // not fixed.
        HashMap<String, String> params = new HashMap<>();
        params.put("youtube_url", youtubeUrl);
        params.put("purchase_token", purchaseToken);
        params.put("song_name", songName);
        params.put("artist_name", artistName);
        
        // Both methods of this anonymous callback run on the worker thread started by
        // sendPostRequest, which is why each one re-posts to mainHandler.
        sendPostRequest(url, params, new NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Parsing is the only success test. A 200 body that is not a JSON object, an
                    // empty one included, goes to onError with the JSONException.
                    JSONObject jsonObject = new JSONObject(response);
                    System.out.println("Received JSON: " + jsonObject.toString());

                    // use callback.onSuccess() to notify the UI
                    mainHandler.post(callback::onSuccess);

                } catch (org.json.JSONException e) {
                    // JSON parsing error. Report the specific exception.
                    mainHandler.post(() -> callback.onError(e));
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures, including a non-200 status wrapped as an Exception, are
                // forwarded unchanged.
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Sends the old and the new purchase token so the server can
     * update the authorized purchase token.
     */
    public void updatePurchaseTokenOnServer(String oldPurchaseToken, String newPurchaseToken, RequestCallback callback) {
        final String TAG_PRE = "updatePurchaseTokenOnServer";
        String url = BASE_URL + "/worship/songrequest/worship_song_request/update_purchase_token.php";
        // Unlike sendSongRequest, this endpoint receives a JSON body through sendJsonPost.
        JSONObject body = new JSONObject();
        try {
            body.put("old_purchase_token", oldPurchaseToken);
            body.put("new_purchase_token", newPurchaseToken);
        } catch (JSONException e) {
            // Not expected; report the exception
            mainHandler.post(() -> callback.onError(e));
            // Returning here after the error is posted keeps any request from being sent with an
            // incomplete body.
            return;
        }

        sendJsonPost(url, body, (status, responseBody, throwable) -> {
            if (throwable != null) {
                // RequestCallback.onError accepts only Exception, so any other Throwable is
                // wrapped before being posted.
                final Exception ex = (throwable instanceof Exception) ? (Exception) throwable : new Exception(throwable);
                mainHandler.post(() -> callback.onError(ex));
                return;
            }
            try {
                // A null body becomes an empty object so the status checks still run.
                // readStreamSafely returns an empty string when there is no stream, which is not
                // valid JSON, so that case lands in the catch whatever the status.
                JSONObject resp = new JSONObject(responseBody == null ? "{}" : responseBody);
                if (status >= 200 && status < 300) {
                    // Consider missing success flag as failure to be explicit
                    boolean ok = resp.optBoolean("success", false);
                    if (ok) {
                        Log.d(TAG, TAG_PRE + " ok: " + responseBody);
                        mainHandler.post(callback::onSuccess);
                    } else {
                        // The message is looked up as error, then message, then "Server returned
                        // <status>". For example, 200 with {} gives "Server returned 200".
                        String err = resp.optString("error", resp.optString("message", "Server returned " + status));
                        mainHandler.post(() -> callback.onError(new Exception(err)));
                    }
                } else {
                    // The same lookup applies to non-2xx replies. For example, 500 with
                    // {"message":"down"} reports "down".
                    String err = resp.optString("error", resp.optString("message", "Server returned " + status));
                    mainHandler.post(() -> callback.onError(new Exception(err)));
                }
            } catch (JSONException e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Runs one blocking form POST on a new thread and calls back on that same worker thread.
     */
    private void sendPostRequest(final String urlString, final HashMap<String, String> params, final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // Connect 15 s and read 20 s; the two other transports use the same timeouts.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("X-API-KEY", "YOUR_FORM_API_KEY"); 
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Opening the output stream starts the request. writeBytes keeps only the low
                    // byte of each char, which is enough because URLEncoder output is ASCII.
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes(getPostDataString(params));
                    wr.flush();
                    wr.close();

                    // This blocks until the status line arrives; any IOException here reaches the
                    // catch below.
                    int responseCode = conn.getResponseCode();

                    // Only exactly 200 counts. 201 or 204 go to onFailure with the status in the
                    // message, and no error body is read.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so a multi-line body is joined without
                        // newlines, which JSON parsing tolerates.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        callback.onSuccess(sb.toString());
                    } else {
                        callback.onFailure(new Exception("Server responded with: " + responseCode));
                    }

                } catch (Exception e) {
                    // Any exception from URL parsing, connecting, encoding the body or reading the
                    // response ends here and is reported through onFailure.
                    callback.onFailure(e);
                } finally {
                    if (conn != null) {
                        // Disconnecting in finally releases the connection on success and on
                        // failure alike.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }





    /**
     * Builds key=value pairs joined by '&', each side UTF-8 URL-encoded. For example, song_name "A
     * B" and artist_name "C&D" give song_name=A+B&artist_name=C%26D, in the map's iteration order.
     */
    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }

        // Drop the trailing '&'
        return result.length() > 0 ? result.substring(0, result.length() -1) : result.toString();
    }

    //====================================
    // APPLE MUSIC API
    //====================================

    /** Callback after submitting a song request. */
    public interface SubmitCallback {
        /**
         * All three values come from the response, and each falls back to 0 or false when the
         * server omits it.
         */
        void onSuccess(int requestId, boolean wasSongExisting, boolean isOriginator);
        void onError(SongRequestException error);
    }

    /**
     * Submit a song request for a previously-searched Apple Music item.
     * songResult is the JSON object returned by search.
     */
    public void submitAppleMusicRequest(JSONObject songResult, String purchaseToken, String userMessage, SubmitCallback callback) {
        // optString returns "" for a missing key, so an absent or empty apple_music_id, isrc,
        // title or artist fails here before any network call. The null check runs first so
        // optString is never called on null.
        if (songResult == null || songResult.optString("apple_music_id").isEmpty() ||
                songResult.optString("isrc").isEmpty() || songResult.optString("title").isEmpty() ||
                songResult.optString("artist").isEmpty()) {
            // Payload problems are checked before the token, so a call with both missing reports
            // ERR_MISSING_PAYLOAD.
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Invalid song payload — required fields missing."));
            return;
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN, "Missing purchase token. Please ensure your subscription is active."));
            return;
        }

        final String url = BASE_URL + "/worship/songrequest/worship_song_request/submit_request.php";
        // Works on a copy so adding purchase_token, user_message and storefront leaves the
        // caller's object unchanged. If the copy cannot be parsed, body starts empty and only the
        // added fields are sent.
        JSONObject body = cloneJson(songResult);
        try {
            body.put("purchase_token", purchaseToken);
            // An empty user message is left out entirely rather than sent as an empty string.
            if (userMessage != null && !userMessage.isEmpty()) body.put("user_message", userMessage);
            // Fills storefront with "us" only when the search result lacks it or has it empty.
            if (body.optString("storefront").isEmpty()) body.put("storefront", "us");
        } catch (org.json.JSONException e) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Failed to build request body."));
            return;
        }

        sendJsonPost(url, body, (status, responseBody, throwable) -> {
            if (throwable != null) {
                // throwable.getMessage() may be null, in which case the exception carries no
                // message.
                dispatchError(callback, new SongRequestException(ERR_NETWORK, throwable.getMessage(), throwable));
                return;
            }
            if (status >= 200 && status < 300) {
                try {
                    // An empty 2xx body fails to parse and becomes ERR_SERVER_ERROR "Bad response
                    // from server." rather than a success with defaults.
                    JSONObject resp = new JSONObject(responseBody == null ? "{}" : responseBody);
                    // Missing fields fall back to 0 and false rather than failing the call.
                    int reqId = resp.optInt("request_id", 0);
                    boolean existing = resp.optBoolean("was_song_existing", false);
                    boolean originator = resp.optBoolean("is_originator", false);
                    mainHandler.post(() -> callback.onSuccess(reqId, existing, originator));
                } catch (JSONException je) {
                    dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, "Bad response from server.", je));
                }
            } else {
                // Every non-2xx status, including a 3xx, is classified by parseSubmissionError
                // from the status and body.
                SongRequestException ex = parseSubmissionError(status, responseBody);
                dispatchError(callback, ex);
            }
        });
    }

    /**
     * Parse the submit-request error envelope into a SongRequestException.
     * Specializes on the `error` discriminator for 14xx business errors; falls back to generic
     * server error (15xx) for unknown shapes.
     */
    private SongRequestException parseSubmissionError(int httpStatus, String responseBody) {
        // These defaults are what the caller gets when the body is empty or not JSON, or when its
        // status and slug combination is not recognised.
        String message = "Server responded with: " + httpStatus;
        int codeToReturn = ERR_SERVER_ERROR;
        String existingStatus = null;
        int existingRequestId = 0;
        String existingCreatedAt = null;
        String banReason = null;
        String bannedAt = null;
        boolean canRequestUnban = true;

        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                JSONObject resp = new JSONObject(responseBody);
                String err = resp.optString("error", "");

                // 1403 user_banned — 403 envelope carrying the ban reason and timestamp.
                if (httpStatus == 403 && "user_banned".equals(err)) {
                    codeToReturn = ERR_USER_BANNED;
                    banReason = optStringOrNull(resp, "reason");
                    bannedAt = optStringOrNull(resp, "banned_at");
                    canRequestUnban = resp.optBoolean("can_request_unban", true);
                } else if (httpStatus == 409) {

                    // A missing error key gives "", which falls to the default and keeps
                    // ERR_SERVER_ERROR. A 409 with an unrecognised slug behaves the same way.
                    switch (err) {
                        case "already_in_catalog":
                            codeToReturn = ERR_ALREADY_IN_CATALOG;
                            break;
                        case "previously_rejected":
                            // Surfaced as 1411; it is NOT a duplicate (1409).
                            codeToReturn = ERR_PREVIOUSLY_REJECTED;
                            break;
                        case "duplicate_request":
                            codeToReturn = ERR_DUPLICATE_REQUEST;
                            // Only the duplicate case reads these fields; absent values become 0
                            // or null.
                            existingRequestId = resp.optInt("existing_request_id", 0);
                            existingStatus = optStringOrNull(resp, "existing_status");
                            existingCreatedAt = optStringOrNull(resp, "existing_created_at");
                            break;
                        default:
                            // keep ERR_SERVER_ERROR
                    }
                }
                // A body message replaces the default text for any parsed body, whatever code was
                // chosen. For example, 409 {"error":"duplicate_request","message":"Already asked"}
                // yields 1409 with "Already asked".
                if (resp.has("message")) {
                    message = resp.optString("message", message);
                }
            } catch (JSONException ignore) { /* fallthrough */ }
        }

        // The locals are copied onto the exception so that fields for other error kinds keep their
        // null, 0 or true defaults.
        SongRequestException ex = new SongRequestException(codeToReturn, message);
        ex.existingStatus = existingStatus;
        ex.existingRequestId = existingRequestId;
        ex.existingCreatedAt = existingCreatedAt;
        ex.banReason = banReason;
        ex.bannedAt = bannedAt;
        ex.canRequestUnban = canRequestUnban;
        return ex;
    }

    //====================================
    // CHECK REQUEST STATE
    //====================================

    public interface CheckStateCallback {
        /**
         * reason and youtubeUrl are null when the server omits them or sends them empty; both
         * flags default to false.
         */
        void onSuccess(SongRequestState state, String reason, boolean hasUserFlagged, boolean isOriginator, String youtubeUrl);
        void onError(SongRequestException error);
    }

    /** Canonical state machine returned by check_request.php. Matches `state` slug exactly. */
    public enum SongRequestState {
        /**
         * mapStateSlug maps the snake_case slug from the server onto these constants, for example
         * "user_pending" to UserPending.
         */
        Available,
        UserPending,
        UserCompleted,
        UserRejected,
        GloballyCompleted,
        GloballyRejected,
        UserRequested,
        /**
         * Returned for a null, missing or unrecognised slug, so new server states do not fail the
         * call.
         */
        Unknown
    }

    /**
     * Call check_request.php for a given (appleMusicId, purchaseToken).
     */
    public void checkSongRequestState(String appleMusicId, String purchaseToken, CheckStateCallback callback) {
        // The id is checked before the token, so a call missing both reports ERR_MISSING_PAYLOAD.
        if (appleMusicId == null || appleMusicId.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Missing apple_music_id."));
            return;
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN, "Missing purchase token."));
            return;
        }
        final String url = BASE_URL + "/worship/songrequest/worship_song_request/check_request.php";
        // LinkedHashMap keeps insertion order, so the query reads
        // ?apple_music_id=...&purchase_token=....
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("apple_music_id", appleMusicId);
        params.put("purchase_token", purchaseToken);
        sendGet(url, params, (status, responseBody, throwable) -> {
            if (throwable != null) { dispatchError(callback, new SongRequestException(ERR_NETWORK, throwable.getMessage(), throwable)); return; }
            if (status >= 200 && status < 300) {
                try {
                    JSONObject resp = new JSONObject(responseBody == null ? "{}" : responseBody);
                    // A missing state key gives "", which maps to Unknown.
                    String stateSlug = resp.optString("state", "");
                    SongRequestState state = mapStateSlug(stateSlug);
                    // The server's moderation_note is handed to the caller as the reason.
                    String reason = optStringOrNull(resp, "moderation_note");
                    boolean hasUserFlagged = resp.optBoolean("has_user_flagged", false);
                    boolean isOriginator = resp.optBoolean("is_originator", false);
                    String urlVal = optStringOrNull(resp, "youtube_url");
                    mainHandler.post(() -> callback.onSuccess(state, reason, hasUserFlagged, isOriginator, urlVal));
                } catch (JSONException je) {
                    dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, "Bad response from server.", je));
                }
            } else {
                // The error body is not parsed here, so any server message is lost and only the
                // status appears in the text.
                dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, "Server responded with: " + status));
            }
        });
    }

    private SongRequestState mapStateSlug(String slug) {
        // Guards the switch, since switching on a null String throws NullPointerException in Java.
        if (slug == null) return SongRequestState.Unknown;
        switch (slug) {
            case "available": return SongRequestState.Available;
            case "user_pending": return SongRequestState.UserPending;
            case "user_completed": return SongRequestState.UserCompleted;
            case "user_rejected": return SongRequestState.UserRejected;
            case "globally_completed": return SongRequestState.GloballyCompleted;
            case "globally_rejected": return SongRequestState.GloballyRejected;
            case "user_requested": return SongRequestState.UserRequested;
            default: return SongRequestState.Unknown;
        }
    }

    //====================================
    // FLAG SONG
    //====================================

    public interface FlagCallback {
        /**
         * flagId is 0 when the server sends none or the body cannot be parsed.
         */
        void onSuccess(int flagId);
        void onError(SongRequestException error);
    }

    public enum SongFlagType {
        NotChristian("not_christian"),
        AlreadyCompleted("already_completed"),
        Other("other");
        /**
         * This slug is the value sent as flag_type, for example AlreadyCompleted sends
         * "already_completed".
         */
        public final String serverSlug;
        SongFlagType(String slug) { this.serverSlug = slug; }
    }

    /**
     * Flag a song.
     * @param reasonText required (non-blank) when flagType == Other. Ignored otherwise.
     */
    public void flagSong(String appleMusicId, SongFlagType flagType, String reasonText, String purchaseToken, FlagCallback callback) {
        // The checks run in order id, token, flag type, then reason, and the first failure is the
        // only one reported.
        if (appleMusicId == null || appleMusicId.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Missing apple_music_id."));
            return;
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN, "Missing purchase token."));
            return;
        }
        if (flagType == null) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Missing flag type."));
            return;
        }
        // trim() makes a whitespace-only reason count as missing for Other.
        if (flagType == SongFlagType.Other && (reasonText == null || reasonText.trim().isEmpty())) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Reason text required for 'Other' flag type."));
            return;
        }
        final String url = BASE_URL + "/worship/songrequest/worship_song_request/flag_request.php";
        JSONObject body = new JSONObject();
        try {
            body.put("apple_music_id", appleMusicId);
            body.put("purchase_token", purchaseToken);
            body.put("flag_type", flagType.serverSlug);
            // reason_text is sent only for Other and trimmed first; for the two other types any
            // given text is dropped.
            if (flagType == SongFlagType.Other && reasonText != null) {
                body.put("reason_text", reasonText.trim());
            }
        } catch (org.json.JSONException e) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Failed to build flag body."));
            return;
        }
        sendJsonPost(url, body, (status, responseBody, throwable) -> {
            if (throwable != null) { dispatchError(callback, new SongRequestException(ERR_NETWORK, throwable.getMessage(), throwable)); return; }
            if (status >= 200 && status < 300) {
                int flagId = 0;
                // Unlike submit, a 2xx body that is empty or not JSON still counts as success,
                // with flagId falling back to 0.
                if (responseBody != null) {
                    try { flagId = new JSONObject(responseBody).optInt("flag_id", 0); } catch (JSONException ignore) {}
                }
                // The lambda needs an effectively final copy of flagId, which was reassigned
                // above.
                int finalFlagId = flagId;
                mainHandler.post(() -> callback.onSuccess(finalFlagId));
            } else {
                // 409 already_flagged special-cased; 403 user_banned carries reason + timestamp
                // and the can_request_unban hint (default true).
                String message = "Server responded with: " + status;
                int code = ERR_SERVER_ERROR;
                String banReason = null;
                String bannedAt = null;
                boolean canRequestUnban = true;
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        String err = resp.optString("error", "");
                        // Only 409 already_flagged and 403 user_banned get specific codes; every
                        // other combination stays ERR_SERVER_ERROR with the body's message if it
                        // has one.
                        if (status == 409 && "already_flagged".equals(err)) {
                            code = ERR_ALREADY_FLAGGED;
                        } else if (status == 403 && "user_banned".equals(err)) {
                            code = ERR_USER_BANNED;
                            banReason = optStringOrNull(resp, "reason");
                            bannedAt = optStringOrNull(resp, "banned_at");
                            canRequestUnban = resp.optBoolean("can_request_unban", true);
                        }
                        // As in parseSubmissionError, a body message replaces the default text
                        // whatever code was chosen.
                        if (resp.has("message")) message = resp.optString("message", message);
                    } catch (JSONException ignore) {}
                }
                // None of the duplicate fields are set here; flag errors never carry them.
                SongRequestException ex = new SongRequestException(code, message);
                ex.banReason = banReason;
                ex.bannedAt = bannedAt;
                ex.canRequestUnban = canRequestUnban;
                dispatchError(callback, ex);
            }
        });
    }

    //====================================
    //====================================
    // REQUEST UNBAN (banned user appeal)
    //====================================

    public interface RequestUnbanCallback {
        void onSuccess();
        void onError(SongRequestException error);
    }

    /**
     * Send an unban appeal for a banned user to request_unban.php.
     * Requires the purchase token and a non-blank message.
     */
    public void requestUnban(String purchaseToken, String message, RequestUnbanCallback callback) {
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN,
                    "Missing purchase token. Please ensure your subscription is active."));
            return;
        }
        // A null message is treated as empty, and the trimmed text is what gets sent.
        final String trimmed = message == null ? "" : message.trim();
        if (trimmed.isEmpty()) {
            // Fail fast on a blank message.
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD,
                    "Please write a short message to the admin."));
            return;
        }

        final String url = BASE_URL + "/worship/songrequest/worship_song_request/request_unban.php";
        JSONObject body = new JSONObject();
        try {
            body.put("purchase_token", purchaseToken);
            body.put("message", trimmed);
        } catch (org.json.JSONException e) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Failed to build unban request body."));
            return;
        }

        sendJsonPost(url, body, (status, responseBody, throwable) -> {
            if (throwable != null) {
                dispatchError(callback, new SongRequestException(ERR_NETWORK, throwable.getMessage(), throwable));
                return;
            }
            // Only 200 counts as success.
            if (status == 200) {
                // Even other 2xx statuses such as 201 fall to the error branch, since the check is
                // for exactly 200.
                mainHandler.post(callback::onSuccess);
            } else {
                // This text is used unless the body has a message. For example, 500 with
                // {"message":"Already pending"} reports that text with code ERR_SERVER_ERROR.
                String errorMessage = "Couldn't send your unban request. Please try again.";
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        if (resp.has("message")) errorMessage = resp.optString("message", errorMessage);
                    } catch (JSONException ignore) {}
                }
                dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, errorMessage));
            }
        });
    }

    //====================================
    // DISCOVERY / QUERIES (Dashboard, Search)
    //====================================

    public interface SimpleResponseCallback {
        void onSuccess(JSONObject json);
        void onError(SongRequestException e);
    }

    /** Search Apple Music; storefront and offset are optional. */
    public void searchAppleMusic(String query, String storefront, int offset, SimpleResponseCallback callback) {
        // A blank query fails before any request. The query is trimmed before sending.
        if (query == null || query.trim().isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_PAYLOAD, "Empty query."));
            return;
        }
        final String url = BASE_URL + "/worship/songrequest/apple_music_api/search.php";
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("q", query.trim());
        // Optional parameters are left out when empty or when offset is 0 or less. For example,
        // query " grace ", storefront null and offset 25 give ?q=grace&offset=25.
        if (storefront != null && !storefront.isEmpty()) params.put("sf", storefront);
        if (offset > 0) params.put("offset", String.valueOf(offset));
        sendGet(url, params, jsonResponseAdapter(callback));
    }

    public void fetchTopRequests(int offset, SimpleResponseCallback callback) {
        final String url = BASE_URL + "/worship/songrequest/worship_song_request/top_requests.php";
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        // With offset 0 the map stays empty, so appendQueryParams returns the bare URL.
        if (offset > 0) params.put("offset", String.valueOf(offset));
        sendGet(url, params, jsonResponseAdapter(callback));
    }

    public void fetchMyRequests(String purchaseToken, SimpleResponseCallback callback) {
        // My-requests and completed-requests need the token; the search and top lists do not.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN, "Missing purchase token."));
            return;
        }
        final String url = BASE_URL + "/worship/songrequest/worship_song_request/my_requests.php";
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("purchase_token", purchaseToken);
        sendGet(url, params, jsonResponseAdapter(callback));
    }

    public void fetchCompletedRequests(String purchaseToken, int offset, SimpleResponseCallback callback) {
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            dispatchError(callback, new SongRequestException(ERR_MISSING_TOKEN, "Missing purchase token."));
            return;
        }
        final String url = BASE_URL + "/worship/songrequest/worship_song_request/completed_requests.php";
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("purchase_token", purchaseToken);
        if (offset > 0) params.put("offset", String.valueOf(offset));
        sendGet(url, params, jsonResponseAdapter(callback));
    }

    /** Wraps a SimpleResponseCallback: 2xx -> parsed JSON on main thread, otherwise SongRequestException. */
    private RawResponseCallback jsonResponseAdapter(SimpleResponseCallback callback) {
        // Shared by the four query methods. It runs on the worker thread and posts the outcome to
        // the main thread.
        return (status, responseBody, throwable) -> {
            if (throwable != null) {
                dispatchError(callback, new SongRequestException(ERR_NETWORK, throwable.getMessage(), throwable));
                return;
            }
            if (status >= 200 && status < 300) {
                try {
                    // The whole parsed object goes to the caller. An empty 2xx body fails to parse
                    // and is reported as a bad response.
                    JSONObject resp = new JSONObject(responseBody == null ? "{}" : responseBody);
                    mainHandler.post(() -> callback.onSuccess(resp));
                } catch (JSONException je) {
                    dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, "Bad response from server.", je));
                }
            } else {
                // The error body is ignored here, so only the status appears in the message.
                dispatchError(callback, new SongRequestException(ERR_SERVER_ERROR, "Server responded with: " + status));
            }
        };
    }

    /** Generic GET; delivers the raw status and body to the callback. */
    private void sendGet(String urlString, LinkedHashMap<String,String> params, RawResponseCallback callback) {
        // Runs one blocking GET on a new thread. The callback is invoked on that worker thread,
        // and every consumer re-posts to mainHandler.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The URL is built inside the try, so an encoding failure reaches the callback
                // with status -1.
                String full = appendQueryParams(urlString, params);
                URL url = new URL(full);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                int status = conn.getResponseCode();
                // 2xx and 3xx replies are read from the input stream and 4xx or 5xx from the error
                // stream, which may be null; readStreamSafely turns null into "".
                InputStream stream = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
                String body = readStreamSafely(stream);
                callback.onResponse(status, body, null);
            } catch (Exception e) {
                // Status -1 with a null body marks a failed exchange; every consumer checks the
                // throwable before the status.
                callback.onResponse(-1, null, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Same threading and error reporting as sendGet, but sends the JSON body as a UTF-8 POST.
     */
    private void sendJsonPost(String urlString, JSONObject body, RawResponseCallback callback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-API-Key", "YOUR_API_KEY");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The JSON is encoded once so that its length and the bytes written agree.
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Must be set before getOutputStream. The length is the byte count, not the char
                // count; for example, "é" is one char but two UTF-8 bytes.
                conn.setFixedLengthStreamingMode(payload.length);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(payload);
                wr.flush();
                wr.close();

                int status = conn.getResponseCode();
                // Same stream choice as sendGet, so a 409 error envelope is read from the error
                // stream and handed to the parsers.
                InputStream stream = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
                String respBody = readStreamSafely(stream);
                callback.onResponse(status, respBody, null);
            } catch (Exception e) {
                callback.onResponse(-1, null, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Appends '&' if base already has a query, otherwise '?'. For example, base "x?a=1" with {q:
     * "a b"} gives "x?a=1&q=a+b". A null value is sent as an empty string, and a null or empty map
     * returns base unchanged.
     */
    private String appendQueryParams(String base, LinkedHashMap<String,String> params) throws Exception {
        if (params == null || params.isEmpty()) return base;
        StringBuilder sb = new StringBuilder(base);
        sb.append(base.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String,String> e : params.entrySet()) {
            if (!first) sb.append('&');
            first = false;
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
              .append('=')
              .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * A null stream returns "". Read errors are swallowed, so whatever was read before the error
     * is returned. Lines are joined without newlines.
     */
    private String readStreamSafely(InputStream stream) {
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /**
     * Copies by serialising and reparsing, so nested objects are copied too; if reparsing fails,
     * an empty object is returned.
     */
    private JSONObject cloneJson(JSONObject src) {
        try { return new JSONObject(src.toString()); } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * isNull is checked first because optString would turn a JSON null into text. Absent, null and
     * empty values all come back as null, so callers need only one check.
     */
    private static String optStringOrNull(JSONObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
        String v = obj.optString(key, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    // -- Error dispatch helpers (inline deliver on main thread)
    private void dispatchError(SubmitCallback cb, SongRequestException e) { mainHandler.post(() -> cb.onError(e)); }
    /**
     * The callback interfaces share no supertype, so each one needs its own overload. Every
     * overload posts onError to the main thread, even for errors found before any network call.
     */
    private void dispatchError(CheckStateCallback cb, SongRequestException e) { mainHandler.post(() -> cb.onError(e)); }
    private void dispatchError(FlagCallback cb, SongRequestException e) { mainHandler.post(() -> cb.onError(e)); }
    private void dispatchError(SimpleResponseCallback cb, SongRequestException e) { mainHandler.post(() -> cb.onError(e)); }
    private void dispatchError(RequestUnbanCallback cb, SongRequestException e) { mainHandler.post(() -> cb.onError(e)); }

    /** Internal raw network callback with HTTP status first. */
    interface RawResponseCallback { void onResponse(int statusCode, String bodyOrNull, Throwable throwable); }

}
