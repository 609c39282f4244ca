package it.infofactory.iot.core.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A Manager class for OAuthToken. It implements a singleton pattern
 * It allow to fill the oAuthParameters when read from SSO with fromJson method.
 * You can as well get the O Auth Token
 *
 */
public class OAuthTokenManager {

    private static final String TAG = "OAuthTokenManager";

    /**
     * Lazy initialization without synchronization; calls to getInstance from several threads can
     * create separate instances.
     */
    private static OAuthTokenManager s_instance = null;
    private OAuthToken mOAuthToken = null;

    private OAuthTokenManager() {
    }

    public static OAuthTokenManager getInstance() {
        if (s_instance == null) {
            s_instance = new OAuthTokenManager();
        }
        return s_instance;
    }

    public OAuthToken getOAuthToken() {
        return mOAuthToken;
    }

    public void setOAuthToken(OAuthToken oAuthToken) {
        mOAuthToken = oAuthToken;
    }


    public void fromJson(String json) {
        // Maps snake_case JSON keys such as access_token to camelCase fields. A null or malformed
        // string throws or leaves the token null.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        mOAuthToken = gson.fromJson(json, OAuthToken.class);

    }

    /**
     * a simple method to match the Gson parse to JSON String
     * @return the token as JSON
     */
    public String toJson() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return gson.toJson(mOAuthToken);

    }

}
