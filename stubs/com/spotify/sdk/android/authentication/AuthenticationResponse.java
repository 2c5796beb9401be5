/*
 * Stand-in for Spotify's Android sign-in SDK (com.spotify.sdk.android.authentication from spotify-auth).
 * The answer to a sign-in request: an authorization code, or an error, or nothing.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    public enum Type {
        CODE("code"),
        TOKEN("token"),
        ERROR("error"),
        EMPTY("empty"),
        UNKNOWN("unknown");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    private final Type type;
    private final String code;
    private final String error;

    AuthenticationResponse(Type type, String code, String error) {
        this.type = type;
        this.code = code;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
