/*
 * Sends HTTP requests through OkHttp and blocks until each answer arrives: a JSON POST, a form
 * POST, a GET with a query string, a file GET and a DELETE. Each call wraps the result in an
 * ApiResponse that holds the body, the status code, an action tag from the caller, and the host
 * and path. When the five-argument constructor got a valid token URL, every request looks up the
 * token held by the OAuthTokenManager singleton and adds an Authorization header if a token is
 * there. ExecuteApi runs one of these calls on a background thread and passes the result to an
 * IApiResponseAction. A successful request tagged OAUTH_TOKEN stores its body as the token, so
 * later requests carry the header.
 */
package it.infofactory.iot.core.network;

import android.os.AsyncTask;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A generic API Manager abstract class with an AsyncTask, to manage HTTP requests in a separate
 * thread
 */
public abstract class AbstractApiManager {
    /**
     * Action tag for token requests. onPostExecute compares it without regard to case to decide
     * whether to parse the body into OAuthTokenManager.
     */
    public static final String OAUTH_TOKEN = "oauth_token";
    private static final String TAG = "AbstractApiManager";
    /**
     * Content type for postJSON bodies. Its charset part makes OkHttp encode the JSON string as
     * UTF-8.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Non-null only when the five-argument constructor parsed its URL. Every request method checks
     * it before looking for a token, and both token-request methods do nothing without it.
     */
    private URL mRequestTokenUrl = null;
    private String mClientId = null;
    private String mClientSecret = null;
    private String mGrantType = null;
    private String mScope = null;

    /**
     * Leaves token authentication off. No request carries an Authorization header,
     * getOAuthTokenSync returns null and requestTokenAsync does nothing.
     */
    public AbstractApiManager() {

    }

    /**
     * Enables token authentication; a malformed token url disables it
     */
    public AbstractApiManager(String requestTokenUrl, String clientId, String clientSecret, String grantType, String scope) {

        // The URL is parsed first. On a malformed URL none of the following assignments run, so
        // every token field stays null.
        try {
            mRequestTokenUrl = new URL(requestTokenUrl);
            mGrantType = grantType;
            mClientId = clientId;
            mClientSecret = clientSecret;
            mScope = scope;

        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            Log.w(TAG, "Token authentication DISABLED!");
        }

    }


    /**
     * A general POST wrapper for data
     */
    public ApiResponse postJSON(URL url, final String jsonData, final String action) throws IOException {
        Bugfender.d(TAG, "endpoint: " + url.toString());
        Bugfender.d(TAG, "data to post: " + jsonData);

        OkHttpClient client = new OkHttpClient();

        Request request = null;
        Bugfender.d(TAG, "Sending request: " + jsonData);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonData);

        // The header is added only when authentication is on and the singleton already holds a
        // token. Before the first stored token, request stays null and the plain request below is
        // sent instead.
        if (mRequestTokenUrl != null) {
            OAuthToken token = OAuthTokenManager.getInstance().getOAuthToken();
            if (token != null) {
                request = new Request.Builder()
                        .url(url)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .post(body)
                        .build();
            }
        }

        if (request == null) {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        }
        // Blocks the calling thread. Network failures throw IOException, but HTTP error statuses
        // return normally and keep their code in the ApiResponse.
        Response response = client.newCall(request).execute();

        // string() reads the whole body into memory and closes it. Host and path come from the
        // request as built, not from any URL a redirect led to.
        return new ApiResponse(response.body().string(), response.code(), action, request.url().host(), request.url().encodedPath());
    }

    /**
     * Sends the map as an application/x-www-form-urlencoded body and returns the answer the same
     * way postJSON does.
     */
    public ApiResponse postParams(URL url, Map<String, Object> parameters, final String action) throws IOException {
        Bugfender.d(TAG, "endpoint: " + url.toString());


        OkHttpClient client = new OkHttpClient();

        Request request = null;
        Bugfender.d(TAG, "Sending request...");
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        Set<String> keys = parameters.keySet();

        // Each value becomes text through toString, so a null value throws NullPointerException.
        // Field order follows the map's own iteration order.
        for (String key : keys) {
            formBodyBuilder.add(key, parameters.get(key).toString());
        }

        FormBody formBody = formBodyBuilder.build();

        if (mRequestTokenUrl != null) {
            OAuthToken token = OAuthTokenManager.getInstance().getOAuthToken();
            if (token != null) {
                // The later post(formBody) replaces the empty body set by method(), so the form is
                // what gets sent.
                request = new Request.Builder()
                        .url(url)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .method("POST", RequestBody.create(null, new byte[0]))
                        .post(formBody)
                        .build();
            }
        }

        if (request == null) {
            request = new Request.Builder()
                    .url(url)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
        }
        Response response = client.newCall(request).execute();

        return new ApiResponse(response.body().string(), response.code(), action, request.url().host(), request.url().encodedPath());
    }


    /**
     * GET to url plus the query string built by serializeParameters. A null map leaves url
     * unchanged, and an empty map appends a lone "?".
     */
    public ApiResponse getJSON(String url, Map<String, Object> parameters, final String action) throws IOException {
        Bugfender.d(TAG, "Sending get to ");
        Bugfender.d(TAG, "data to get from: " + url);
        String endpoint = url + serializeParameters(parameters);
        Bugfender.d(TAG, "full url is: " + endpoint);

        OkHttpClient client = new OkHttpClient();

        Request request = null;

        if (mRequestTokenUrl != null) {
            OAuthToken token = OAuthTokenManager.getInstance().getOAuthToken();
            if (token != null) {
                request = new Request.Builder()
                        .url(endpoint)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .get()
                        .build();
            }
        }
        if (request == null) {
            request = new Request.Builder()
                    .url(endpoint)
                    .get()
                    .build();
        }
        Response response = client.newCall(request).execute();

        return new ApiResponse(response.body().string(), response.code(), action, request.url().host(), request.url().encodedPath());
    }

    /**
     * Returns the body as bytes through getRawResponse, with the text response left null.
     */
    public ApiResponse getFileFromUrl(String url, final String action) throws IOException {
        Bugfender.d(TAG, "Sending get to ");
        Bugfender.d(TAG, "data to get from: " + url);

        OkHttpClient client = new OkHttpClient();

        Request request = null;

        if (mRequestTokenUrl != null) {
            OAuthToken token = OAuthTokenManager.getInstance().getOAuthToken();
            if (token != null) {
                request = new Request.Builder()
                        .url(url)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .get()
                        .build();
            }
        }
        if (request == null) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        }
        Response response = client.newCall(request).execute();
        // bytes() holds the whole file in memory, so very large downloads need that much heap.
        byte[] fileBytes = response.body().bytes();
        ApiResponse apiResponse = new ApiResponse(null, response.code(), action, request.url().host(), request.url().encodedPath());
        apiResponse.setRawResponse(fileBytes);
        return apiResponse;

    }


    /**
     * Works like getJSON but sends a DELETE with no body. Parameters go only into the query
     * string.
     */
    public ApiResponse delete(String url, Map<String, Object> parameters, final String action) throws IOException {
        Bugfender.d(TAG, "Sending delete to ");
        Bugfender.d(TAG, "data to delete: " + url);
        String endpoint = url + serializeParameters(parameters);
        Bugfender.d(TAG, "full url is: " + endpoint);

        OkHttpClient client = new OkHttpClient();

        Request request = null;

        if (mRequestTokenUrl != null) {
            OAuthToken token = OAuthTokenManager.getInstance().getOAuthToken();
            if (token != null) {
                request = new Request.Builder()
                        .url(endpoint)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .delete()
                        .build();
            }
        }
        if (request == null) {
            request = new Request.Builder()
                    .url(endpoint)
                    .delete()
                    .build();
        }
        Response response = client.newCall(request).execute();

        return new ApiResponse(response.body().string(), response.code(), action, request.url().host(), request.url().encodedPath());
    }


    /**
     * Posts the client credentials as a form to the token URL and returns the raw answer. Unlike
     * requestTokenAsync, it does not store the token; the caller must pass the body to
     * OAuthTokenManager.fromJson. Returns null when authentication is off.
     */
    public ApiResponse getOAuthTokenSync() throws IOException {
        if (mRequestTokenUrl != null) {

            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("client_id", mClientId);
            parameters.put("client_secret", mClientSecret);
            parameters.put("grant_type", mGrantType);
            // Scope is optional. client_id, client_secret and grant_type are always put, and
            // postParams throws NullPointerException if any of them is null.
            if (mScope != null) {
                parameters.put("scope", mScope);
            }
            return postParams(mRequestTokenUrl, parameters, OAUTH_TOKEN);
        }
        return null;

    }

    /**
     * Sends the same form as getOAuthTokenSync through ExecuteApi. On HTTP 200, onPostExecute
     * stores the token before calling responseAction.done, so the callback can already send
     * authenticated requests. When authentication is off, nothing runs and the callback is never
     * called.
     */
    public void requestTokenAsync(IApiResponseAction responseAction) {
        if (mRequestTokenUrl != null) {

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("client_id", mClientId);
            parameters.put("client_secret", mClientSecret);
            parameters.put("grant_type", mGrantType);
            if (mScope != null) {
                parameters.put("scope", mScope);
            }

            ExecuteApi executeApi = new ExecuteApi();
            // The argument order must match the indexes that ExecuteApi.doInBackground reads:
            // method, URL, payload, callback, action.
            executeApi.execute(ApiMethod.POST_DATA, mRequestTokenUrl, parameters, responseAction, OAUTH_TOKEN);
        }
    }


    /**
     * Builds "?k1=v1&k2=v2" with keys and values URL-encoded as UTF-8. A null value yields "k=".
     * Example: {a: "x y"} gives "?a=x+y".
     */
    private String serializeParameters(Map<String, Object> parameters) {
        if (parameters == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append("?");


        Iterator<String> i = parameters.keySet().iterator();
        boolean first = true;
        while (i.hasNext()) {
            try {
                String key = i.next();

                if (!first) {
                    sb.append("&");
                } else {
                    first = false;
                }

                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");

                Object valObj = parameters.get(key);
                if (valObj != null) {
                    String val = valObj.toString();
                    sb.append(URLEncoder.encode(val, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }


    /**
     * AsyncTask that contains generic method to wrap get/postJSON requests in a separate thread
     *
     */
    public class ExecuteApi extends AsyncTask<Object, Void, ApiResponse> {
        /**
         * Saved in doInBackground so that onPostExecute, which runs later on the main thread, can
         * reach the callback and tag.
         */
        private IApiResponseAction responseAction = null;
        private String mAction = null;

        /**
         * Expects at least five arguments. objects[0] is the ApiMethod. objects[1] is a URL for
         * POST_JSON and POST_DATA, or a String otherwise. objects[2] is a JSON String or parameter
         * Map; GET_FILE ignores it, but it must still be present. objects[3] is the callback,
         * which may be null, and objects[4] is the action. A wrong type throws ClassCastException
         * here.
         */
        @Override
        protected ApiResponse doInBackground(Object... objects) {
            ApiMethod method = (ApiMethod) objects[0];
            responseAction = (IApiResponseAction) objects[3];
            mAction = (String) objects[4];

            ApiResponse response = null;
            switch (method) {
                case POST_JSON:
                    try {
                        URL url = (URL) objects[1];
                        String jsonData = (String) objects[2];
                        response = postJSON(url, jsonData, mAction);
                    } catch (IOException e) {
                        Log.e(TAG, "error posting data..." + e.getMessage(), e);
                        // An IOException becomes code -1 with the text "IOException" and no host
                        // or path. onPostExecute therefore passes it to error.
                        response = new ApiResponse("IOException", -1, mAction);

                    }
                    break;
                case POST_DATA:
                    try {
                        URL url = (URL) objects[1];
                        Map<String,Object> params = (Map<String,Object>)objects[2];
                        response = postParams(url, params, mAction);
                    } catch (IOException e) {
                        Log.e(TAG, "error posting data..." + e.getMessage(), e);
                        response = new ApiResponse("IOException", -1, mAction);
                    }
                    break;
                case GET_JSON:
                    try {
                        String url = (String) objects[1];//could be not an url
                        Map<String, Object> parameters = (Map<String, Object>) objects[2];
                        response = getJSON(url, parameters, mAction);
                    } catch (IOException e) {
                        Log.e(TAG, "error posting data..." + e.getMessage(), e);
                        response = new ApiResponse("IOException", -1, mAction);
                    }
                    break;
                case GET_FILE:
                    try {
                        String url = (String) objects[1];//could be not an url
                        response = getFileFromUrl(url, mAction);
                    } catch (IOException e) {
                        Log.e(TAG, "error posting data..." + e.getMessage(), e);
                        response = new ApiResponse("IOException", -1, mAction);
                    }
                    break;
                case DELETE:
                    try {
                        String url = (String) objects[1];//could be not an url
                        Map<String, Object> parameters = (Map<String, Object>) objects[2];
                        response = delete(url, parameters, mAction);
                    } catch (IOException e) {
                        Log.e(TAG, "error posting data..." + e.getMessage(), e);
                        response = new ApiResponse("IOException", -1, mAction);
                    }
                // PUT_JSON makes no request, so response stays null and onPostExecute reports it
                // through error with code -1.
                case PUT_JSON:
                    break;
            }
            return response;

        }

        /**
         * Runs on the main thread after doInBackground. Only HTTP 200 counts as success, so 201 or
         * 204 also go to error.
         */
        @Override
        protected void onPostExecute(ApiResponse response) {
            if (response != null && response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                Bugfender.d(TAG, "Execution success: " + response);
                // The token is stored before done runs, so the callback sees it. A failed token
                // request leaves the previous token in place.
                if (OAUTH_TOKEN.equalsIgnoreCase(response.getAction())) {
                    OAuthTokenManager.getInstance().fromJson(response.getResponse());
                }
                if (responseAction != null) {
                    responseAction.done(response);
                }
            } else {
                Log.w(TAG, "Execution failed: " + response);
                // The error callback never receives null; a missing response is replaced by one
                // with code -1.
                if (response == null) response = new ApiResponse(null, -1, mAction);
                if (responseAction != null) {
                    responseAction.error(response);
                }
            }
        }
    }
}
