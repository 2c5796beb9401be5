/*
 * Stand-in for Spotify's Android sign-in SDK (com.spotify.sdk.android.authentication from spotify-auth).
 * Opening sign-in starts an activity for result with the request in its extras; no real login runs.
 * The answer is read from the result Intent: extra "type" (a Type name such as "CODE" or "ERROR"),
 * with "code" or "error". A result other than RESULT_OK, or no Intent, is an EMPTY answer.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
    public static final String ACTION_LOGIN = "com.spotify.sdk.android.authentication.LOGIN";

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", request.getClientId());
        intent.putExtra("response_type", request.getResponseType());
        intent.putExtra("redirect_uri", request.getRedirectUri());
        intent.putExtra("scopes", request.getScopes());
        contextActivity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getStringExtra("type") == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);
        }
        AuthenticationResponse.Type type;
        try {
            type = AuthenticationResponse.Type.valueOf(intent.getStringExtra("type"));
        } catch (IllegalArgumentException e) {
            type = AuthenticationResponse.Type.UNKNOWN;
        }
        return new AuthenticationResponse(type, intent.getStringExtra("code"), intent.getStringExtra("error"));
    }
}
