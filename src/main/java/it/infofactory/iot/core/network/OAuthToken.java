package it.infofactory.iot.core.network;

/**
 * Token answer of the token endpoint, filled by Gson from access_token and token_type.
 */
public class OAuthToken {
    private String accessToken;
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
