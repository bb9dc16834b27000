/*
 * Sends image-generation jobs and status and health queries over HTTP to three kinds of address:
 * an API base reached with a key, an optional "cheap" base also reached with a key, and a
 * job-server base that takes signed query parameters instead of a key. The request methods build a
 * URL and submit a task to a single-thread executor, so requests run one at a time in submit
 * order. Each task posts or gets JSON, parses the reply with the RunpodStatus or RunpodHealth
 * parser, and reports through a ResultCallback on that worker thread. A reply that does not parse
 * becomes a ServerException subtype chosen by HTTP status. pollUntilDone repeats status checks
 * through a Handler until a final state.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.tattoolibrary.AppResources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

    /**
     * Carries a user-facing message plus a detail string; the one-argument constructor uses the
     * same text for both. getErrorCode returns the same string resource id for this class and for
     * every subclass shown, since none of them overrides it.
     */
    public static class ServerException extends Exception {
        public static final String MESSAGE_KEY = "message";

        private String detail;

        public ServerException(String userMessage) {
            this(userMessage, userMessage);
        }

        public ServerException(String message, String detail) {
            super(message);
            this.detail = detail;
        }

        public int getErrorCode() {
            return AppResources.StringRes.runpod_server_error;
        }

        public String getErrorDetail() {
            return detail;
        }
    }

    /**
     * The subclasses add no fields and exist only so that callers can branch on type. Being inner
     * classes, each instance keeps a reference to the ServerManager that created it.
     */
    public class EmptyUrlException extends ServerException {
        public EmptyUrlException(String message) {
            super(message);
        }
    }

    public class BadRequestException extends ServerException {
        public BadRequestException(String message) {
            super(message);
        }
    }

    public class UnauthorizedException extends ServerException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    public class ForbiddenException extends ServerException {
        public ForbiddenException(String message) {
            super(message);
        }
    }

    public class NotFoundException extends ServerException {
        public NotFoundException(String message) {
            super(message);
        }
    }

    public class RateLimitException extends ServerException {
        public RateLimitException(String message) {
            super(message);
        }
    }

    public class ServiceUnavailableException extends ServerException {
        public ServiceUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Inside the executor tasks, onFailure receives any exception raised while sending or parsing,
     * including one thrown out of onSuccess.
     */
    public interface ResultCallback<T> {

        void onSuccess(T output);

        void onFailure(Exception e);
    }

    /**
     * During polling, accepts is asked about each status before that status is acted on. A false
     * return stops polling silently: neither onSuccess nor onFailure follows.
     */
    public interface FilteredCallback<T, U> extends ResultCallback<T> {

        boolean accepts(U input);
    }

    private static final String STATUS_KEY = "Status";
    private static final String STATUS_OK = "OK";

    private static final String CHARSET_UTF8 = "UTF-8";

    private Context context;
    private String apiUrl;
    private String jobBaseUrl;
    private String cheapBaseUrl;
    private ExecutorService executor;

    /**
     * URLs are built by appending "run", "health", "status/" or a script name directly to these
     * bases, so each base is expected to end with "/".
     */
    public ServerManager(Context context, String apiUrl, String jobBaseUrl, String cheapBaseUrl) {
        this.context = context;
        this.apiUrl = apiUrl;
        this.jobBaseUrl = jobBaseUrl;
        this.cheapBaseUrl = cheapBaseUrl;
        executor = Executors.newSingleThreadExecutor();
    }

    private JSONObject mapToJson(Map<String, Object> params) {
        return new JSONObject(params);
    }

    /**
     * Removes every "/" and then percent-encodes the rest, turning the encoder's "+" for a space
     * into "%20". For example, "a/b c" becomes "ab%20c". If encoding fails, the name is returned
     * with slashes stripped but otherwise unencoded.
     */
    private String urlEncodeName(String name) {
        String nameStripped = name.replace("/", "");
        String nameEncoded = nameStripped;
        try {
            nameEncoded = URLEncoder.encode(nameStripped, CHARSET_UTF8).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Logger.debug("ServerManager", "encodeName exception", e);
        }
        return nameEncoded;
    }

    public void runOnEndpoint(final String apiKey, final JobInput input, final ResultCallback<RunpodStatus> callback) {
        runRequest(apiUrl + "run", apiKey, input, callback);
    }

    public void runCheapJob(final String apiKey, final JobInput input, final ResultCallback<RunpodStatus> callback) {
        // An empty cheap base maps to "", so the task fails with EmptyUrlException through the
        // callback instead of requesting the bare "run" path.
        String cheapUrl = TextUtils.isEmpty(cheapBaseUrl) ? "" : cheapBaseUrl + "run";
        runRequest(cheapUrl, apiKey, input, callback);
    }

    /**
     * Authenticates with a fresh random 32-character id and its signature in the query instead of
     * a key, which is why authCode is "". The endpoint ids come from the configured URLs and may
     * be empty when those do not match.
     */
    public void runJob(final JobInput input, final ResultCallback<RunpodStatus> callback) {
        String requestId = ViewUtils.randomString(32);
        String runUrl = jobBaseUrl + "runJob.py" + "?endpoint=" + getEndpointId() + "&cheapEndpoint=" + getCheapEndpointId() + "&id=" + requestId + "&h=" + computeSignature(requestId);
        runRequest(runUrl, "", input, callback);
    }

    /**
     * Success is decided by whether the body parses as a RunpodStatus, not by the HTTP status
     * code. If prepareInput was not called, both bitmaps are encoded here on the worker thread.
     */
    protected void runRequest(final String url, final String authCode, final JobInput input, final ResultCallback<RunpodStatus> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(url)) {
                        throw new EmptyUrlException("Empty server url");
                    }

                    JSONObject inputJson = input.getCachedInput();
                    if (inputJson == null) {
                        inputJson = input.toJson(context);
                    }

                    ServerResponse response = postJson(url, authCode, inputJson);
                    String responseBody = response.body;
                    Logger.error("test", "status: " + responseBody);
                    RunpodStatus status = RunpodStatus.PARSER.parseObjectString(responseBody);
                    if (status != null) {
                        if (callback != null) {
                            callback.onSuccess(status);
                        }
                    } else {
                        // An unparseable body is turned into a typed exception and thrown, so the
                        // catch below delivers it through onFailure like any network error.
                        throw createException(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    public void checkApiHealth(final String apiKey, final ResultCallback<RunpodHealth> callback) {
        fetchHealth(apiUrl + "health", apiKey, callback);
    }

    public void checkCheapHealth(final String apiKey, final ResultCallback<RunpodHealth> callback) {
        String cheapUrl = TextUtils.isEmpty(cheapBaseUrl) ? "" : cheapBaseUrl + "health";
        fetchHealth(cheapUrl, apiKey, callback);
    }

    /**
     * Same flow as runRequest, but uses a GET and the RunpodHealth parser. The url may come from a
     * caller directly, so an empty one is rejected inside the task.
     */
    public void fetchHealth(final String url, final String authCode, final ResultCallback<RunpodHealth> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(url)) {
                        throw new EmptyUrlException("Empty server url");
                    }

                    ServerResponse response = sendGet(url, authCode);
                    String body = response.body;
                    RunpodHealth health = RunpodHealth.PARSER.parseObjectString(body);
                    if (health != null) {
                        if (callback != null) {
                            callback.onSuccess(health);
                        }
                    } else {
                        throw createException(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    public void fetchApiStatus(String apiKey, String jobId, final ResultCallback<RunpodStatus> callback) {
        String checkUrl = apiUrl + "status/" + jobId;
        fetchStatus(checkUrl, apiKey, jobId, callback);
    }

    public void fetchCheapStatus(String apiKey, String jobId, final ResultCallback<RunpodStatus> callback) {
        String checkUrl = TextUtils.isEmpty(cheapBaseUrl) ? "" : cheapBaseUrl + "status/" + jobId;
        fetchStatus(checkUrl, apiKey, jobId, callback);
    }

    /**
     * The job id goes into the query string, so it is URL-encoded first; if encoding throws, the
     * raw id is used instead. The request is signed the same way as runJob.
     */
    public void checkJobStatus(String jobId, final ResultCallback<RunpodStatus> callback) {
        String encodedJobId;
        try {
            encodedJobId = URLEncoder.encode(jobId, CHARSET_UTF8);
        } catch (Exception e) {
            encodedJobId = jobId;
        }

        String requestId = ViewUtils.randomString(32);
        String statusUrl = jobBaseUrl + "checkStatus.py" + "?endpoint=" + getEndpointId() + "&cheapEndpoint=" + getCheapEndpointId() + "&job=" + encodedJobId + "&id=" + requestId + "&h=" + computeSignature(requestId);
        fetchStatus(statusUrl, "", jobId, callback);
    }

    /**
     * Status checks are POSTs with the empty JSON body "{}"; the job itself is identified by the
     * url. Success is again decided by the body parsing as a RunpodStatus.
     */
    protected void fetchStatus(final String url, final String authCode, final String jobId, final ResultCallback<RunpodStatus> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(url)) {
                        throw new EmptyUrlException("Empty server url");
                    }

                    JSONObject params = new JSONObject();
                    ServerResponse response = postJson(url, authCode, params);
                    String responseBody = response.body;
                    Logger.error("test", "check status: " + responseBody);
                    RunpodStatus status = RunpodStatus.PARSER.parseObjectString(responseBody);
                    if (status != null) {
                        if (callback != null) {
                            callback.onSuccess(status);
                        }
                    } else {
                        throw createException(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, with 60-second connect and read timeouts, and
     * streams the body into targetFile. An error status makes getInputStream inside saveStream
     * throw, and that IOException reaches the caller.
     */
    protected void downloadFile(String downloadUrl, String apiKey, File targetFile) throws NotFoundException, IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (!TextUtils.isEmpty(apiKey)) {
            connection.setRequestProperty("Authorization", apiKey);
        }

        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.connect();

        saveStream(connection, targetFile);
    }

    /**
     * statusCode is the raw HTTP code. body is exactly what readResponseBody produced, which can
     * be the status code as text when the connection has no stream.
     */
    protected static class ServerResponse {
        public final String body;
        public final int statusCode;

        public ServerResponse(String body, int statusCode) {
            this.body = body;
            this.statusCode = statusCode;
        }
    }

    protected ServerResponse sendGet(String url, String apiKey) throws IOException {
        String requestUrl = url;
        URL requestObj = new URL(requestUrl);
        HttpURLConnection con = (HttpURLConnection) requestObj.openConnection();
        con.setRequestProperty("Accept", "application/json");

        if (!TextUtils.isEmpty(apiKey)) {
            con.setRequestProperty("Authorization", apiKey);
        }

        con.setInstanceFollowRedirects(true);
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.connect();

        // The body is read before the code is asked for. Error statuses are handled inside
        // readResponseBody through the error stream rather than by an exception here.
        String responseBody = readResponseBody(con);
        int statusCode = con.getResponseCode();

        return new ServerResponse(responseBody, statusCode);
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the map's iteration order. Values go
     * through String.valueOf, so a null value is sent as "null". For example, {a=1, b="x y"}
     * becomes "a=1&b=x+y".
     */
    protected ServerResponse postForm(String url, String apiKey, Map<String, Object> params) throws IOException {
        StringBuilder paramsBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (paramsBuilder.length() != 0) {
                paramsBuilder.append('&');
            }
            paramsBuilder.append(URLEncoder.encode(entry.getKey(), CHARSET_UTF8));
            paramsBuilder.append('=');
            paramsBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET_UTF8));
        }

        String paramsData = paramsBuilder.toString();
        byte[] paramsBytes = paramsData.getBytes(CHARSET_UTF8);
        return postBytes(url, apiKey, paramsBytes, "application/x-www-form-urlencoded");
    }

    protected ServerResponse postJson(String url, String apiKey, JSONObject params) throws IOException {
        String paramsData = params.toString();
        byte[] paramsBytes = paramsData.getBytes(CHARSET_UTF8);
        return postBytes(url, apiKey, paramsBytes, "application/json");
    }

    /**
     * content-length is the byte count of the encoded data, not a character count; "é" in UTF-8
     * counts as 2.
     */
    protected ServerResponse postBytes(String url, String apiKey, byte[] dataBytes, String contentType) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

        con.setRequestProperty("content-type", contentType);
        con.setRequestProperty("content-length", String.valueOf(dataBytes.length));
        if (!TextUtils.isEmpty(apiKey)) {
            con.setRequestProperty("authorization", apiKey);
        }

        con.setInstanceFollowRedirects(true);
        con.setDoOutput(true);
        con.setRequestMethod("POST");

        // 2 * 60 * 1000 = 120000 ms for each timeout, twice the GET limit, leaving room for large
        // image uploads and slow job replies.
        con.setConnectTimeout(2 * 60 * 1000);
        con.setReadTimeout(2 * 60 * 1000);
        con.connect();

        OutputStream out = null;
        try {
            out = con.getOutputStream();
            out.write(dataBytes);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }

        String responseBody = readResponseBody(con);
        int statusCode = con.getResponseCode();

        return new ServerResponse(responseBody, statusCode);
    }

    // Signs the request id with a shared salt so the job server can verify it.
    protected String computeSignature(String requestId) {
        // The request id sits between two fixed strings before hashing. The receiving server must
        // join them in the same order and use the same hash to reproduce the h parameter.
        String key = "YOUR_SALT_PREFIX" + requestId + "YOUR_SALT_SUFFIX";
        return StringUtils.hash(key);
    }

    /**
     * Takes the alphanumeric run just before "-30554" in the proxy host; find() lets the match
     * start anywhere in the string. For example, a base whose host starts with "abc123-30554."
     * yields "abc123". An empty base or no match gives "".
     */
    protected String getCheapEndpointId() {
        if (TextUtils.isEmpty(cheapBaseUrl))
            return "";

        String originalEndpointId = "";
        Pattern pattern = Pattern.compile("https:\\/\\/([a-zA-Z0-9]+)-30554\\.proxy\\.runpod\\.net\\/?");
        Matcher matcher = pattern.matcher(cheapBaseUrl);
        if (matcher.find()) {
            originalEndpointId = matcher.group(1);
        }

        return originalEndpointId;
    }

    /**
     * Takes the path segment after "/v2/"; for example, ".../v2/abc123/run" yields "abc123".
     * Without a match it returns "", and the query then carries an empty endpoint value.
     */
    protected String getEndpointId() {
        String originalEndpointId = "";
        Pattern pattern = Pattern.compile("https:\\/\\/api\\.runpod\\.ai\\/v2\\/([a-zA-Z0-9]+)\\/?");
        Matcher matcher = pattern.matcher(apiUrl);
        if (matcher.find()) {
            originalEndpointId = matcher.group(1);
        }

        return originalEndpointId;
    }

    /**
     * When getInputStream throws FileNotFoundException, as it can for error statuses, the error
     * stream is read instead. This lets a JSON error body still reach createException.
     */
    protected String readResponseBody(HttpURLConnection con) throws IOException {
        InputStream inputStream;
        try {
            inputStream = con.getInputStream();
        } catch (FileNotFoundException e) {
            inputStream = con.getErrorStream();
        }
        if (inputStream == null) {
            inputStream = con.getErrorStream();
        }
        BufferedReader in = null;
        try {
            if (inputStream != null) {
                in = new BufferedReader(
                        new InputStreamReader(inputStream));
            }
            StringBuffer response = new StringBuffer();
            String line;
            // Joins lines with "\n" and adds no trailing newline; readLine also drops any "\r".
            // For example, "a\r\nb\n" is read back as "a\nb".
            boolean start = false;
            if (in != null) {
                while ((line = in.readLine()) != null) {
                    if (start)
                        response.append("\n");
                    else
                        start = true;
                    response.append(line);
                }
            } else {
                // With no stream at all, the body is the status code as text, such as "204". That
                // text does not parse as JSON, so the request ends in a plain ServerException
                // carrying "Unknown error".
                response.append(con.getResponseCode());
            }
            return response.toString();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes the "message" field of a JSON-object body; if that field is absent, optString gives
     * null. The status then picks the subclass, and -1 or any unlisted code falls back to the base
     * class. If the body is not a JSON object, the switch is skipped and the base class is
     * returned with "Unknown error", even for 401 or 429.
     */
    protected ServerException createException(ServerResponse response) {
        String message = "Unknown error";
        try {
            message = new JSONObject(response.body).optString(ServerException.MESSAGE_KEY, null);
            switch (response.statusCode) {
                case -1:
                default:
                    break;
                case 400:
                    return new BadRequestException(message);
                case 401:
                    return new UnauthorizedException(message);
                case 403:
                    return new ForbiddenException(message);
                case 404:
                    return new NotFoundException(message);
                case 429:
                    return new RateLimitException(message);
                case 503:
                    return new ServiceUnavailableException(message);
            }
        } catch (JSONException e) {
            // ignored
        }
        return new ServerException(message);
    }

    protected void saveStream(HttpURLConnection con, File targetFile) throws NotFoundException, IOException {
        BufferedInputStream in = null;
        FileOutputStream out = null;

        try {
            final InputStream inputStream = con.getInputStream();
            if (inputStream == null)
                throw new NotFoundException("Stream empty");

            in = new BufferedInputStream(inputStream);
            out = new FileOutputStream(targetFile);

            // Copies in 1024 * 10 = 10240-byte chunks. The second close in the finally block
            // repeats the first and swallows any error from doing so.
            final byte data[] = new byte[1024 * 10];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            out.close();
            in.close();
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
            try {
                out.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Polls through fetchApiStatus, using the key.
     */
    public void pollJob(String apiAuth, String jobId, FilteredCallback<RunpodStatus, RunpodStatus> callback) {
        pollUntilDone(false, false, apiAuth, jobId, callback);
    }

    /**
     * Polls through checkJobStatus on the job server, with no key.
     */
    public void pollJobCheck(String jobId, FilteredCallback<RunpodStatus, RunpodStatus> callback) {
        pollUntilDone(false, true, "", jobId, callback);
    }

    /**
     * Polls through fetchCheapStatus, using the key.
     */
    public void pollCheapJob(String apiAuth, String jobId, FilteredCallback<RunpodStatus, RunpodStatus> callback) {
        pollUntilDone(true, false, apiAuth, jobId, callback);
    }

    // Re-checks the job status every 3 seconds until it completes, fails or the callback rejects it.
    protected void pollUntilDone(final boolean cheap, final boolean useCheck, final String apiAuth, final String jobId, final FilteredCallback<RunpodStatus, RunpodStatus> callback) {
        // new Handler() binds to the Looper of the calling thread, so this method must be called
        // on a thread that has one, such as the main thread. The first check and every retry are
        // posted there, while the HTTP call and the final callback run on the executor thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Keeps a reference to this Runnable so that a retry can post the same one again;
                // each round builds a fresh pollCallback.
                final Runnable self = this;
                ResultCallback<RunpodStatus> pollCallback = new ResultCallback<RunpodStatus>() {
                    @Override
                    public void onSuccess(RunpodStatus status) {
                        Logger.error("test", "Check job status: " + status.status);
                        // A null callback accepts every status. A rejected status leaves the job
                        // unpolled with no callback at all.
                        boolean acceptResult = callback == null || callback.accepts(status);
                        if (acceptResult) {
                            RunpodStatus.JobState state = status.getState();
                            if (state == RunpodStatus.JobState.COMPLETED) {
                                if (callback != null) {
                                    callback.onSuccess(status);
                                }
                            } else if (state == RunpodStatus.JobState.FAILED || state == RunpodStatus.JobState.TIMED_OUT || state == RunpodStatus.JobState.UNKNOWN) {
                                // FAILED, TIMED_OUT and a status outside JobState (e.g.
                                // CANCELLED) end polling by forwarding this failure to the
                                // callback.
                                onFailure(new RuntimeException("Job failed with status: " + status.status));
                            } else {
                                // Any other state waits 3000 ms and checks again. The wait starts
                                // after the reply arrives, so checks are 3 s plus the request time
                                // apart.
                                long delay = 3000;
                                handler.postDelayed(self, delay);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                };

                // cheap takes precedence over useCheck when both are true; with neither set, the
                // API status route is used.
                if (cheap) {
                    fetchCheapStatus(apiAuth, jobId, pollCallback);
                } else if (useCheck) {
                    checkJobStatus(jobId, pollCallback);
                } else {
                    fetchApiStatus(apiAuth, jobId, pollCallback);
                }
            }
        });
    }
}
