/*
 * Stand-in for Spotify's Android sign-in SDK (com.spotify.sdk.android.authentication from spotify-auth).
 * A sign-in request: the client id, the kind of answer wanted, the redirect URI and the scopes.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    private final String clientId;
    private final AuthenticationResponse.Type responseType;
    private final String redirectUri;
    private final String[] scopes;

    private AuthenticationRequest(String clientId, AuthenticationResponse.Type responseType, String redirectUri, String[] scopes) {
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    public String getClientId() {
        return clientId;
    }

    public String getResponseType() {
        return responseType.toString();
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String[] getScopes() {
        return scopes;
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(clientId, responseType, redirectUri, scopes);
        }
    }
}
