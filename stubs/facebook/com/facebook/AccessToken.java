/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): holds a token
 * string and its expiry; the current token is whatever a run or test sets with
 * setCurrentAccessToken.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final Date expires;

    /**
     * A null expiry means the token never expires.
     */
    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Null signs out of Facebook.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expires != null && !new Date().before(expires);
    }
}
