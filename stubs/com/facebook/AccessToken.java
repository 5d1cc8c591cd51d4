// Stand-in for the Facebook SDK's AccessToken (the SDK is not served): only the members the app
// calls. The stand-in never signs in, so no token is ever made.
package com.facebook;

public final class AccessToken {

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
