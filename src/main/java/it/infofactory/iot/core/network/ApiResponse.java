package it.infofactory.iot.core.network;

/**
 * A wrapper that rapresent the response call from Api call. It contains response String or byte[], host and path call
 * It contains an 'action' field that should be defined during the call, to be matched then in the callback method
 * It contains also the HttpResponseCode, matching as well the response check
 *
 */
public class ApiResponse {

    private String mResponse = null;
    /**
     * -1 marks a local failure, where no HTTP status was received.
     */
    private int mHttpResponseCode = -1;
    /**
     * Set only for file downloads; mResponse is null in that case.
     */
    private byte[] mRawResponse = null;
    /**
     * Echoes the action given by the caller, so one callback can tell its requests apart.
     */
    private String mAction = null;
    private String mHost = null;
    private String mPath = null;

    public ApiResponse(String response, int httpResponseCode) {
        mResponse = response;
        mHttpResponseCode = httpResponseCode;
    }
    public ApiResponse(String response, int httpResponseCode, String action) {
        mResponse = response;
        mHttpResponseCode = httpResponseCode;
        mAction = action;
    }

    /**
     * Host and path are taken from the request that was sent, not from any redirect.
     */
    public ApiResponse(String response, int httpResponseCode, String action, String host, String path) {
        mResponse = response;
        mHttpResponseCode = httpResponseCode;
        mAction = action;
        mHost = host;
        mPath = path;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        mHttpResponseCode = httpResponseCode;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public byte[] getRawResponse() {
        return mRawResponse;
    }

    public void setRawResponse(byte[] rawResponse) {
        this.mRawResponse = rawResponse;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public String toString() {
        // The raw bytes are left out; the response text may contain tokens.
        return "ApiResponse:\n"+
                "\tAction=[" + mAction+"]\n"+
                "\thttpResponseCode=[" + mHttpResponseCode +"]\n"+
                "\tresponse=[" + mResponse+"]\n"+
                "\thost=[" + mHost+"]\n"+
                "\tpath=[" + mPath+"]";
    }
}
