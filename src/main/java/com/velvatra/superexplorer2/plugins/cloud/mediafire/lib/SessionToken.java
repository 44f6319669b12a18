/*
 * Caches one session token for a MediaFireAPI and fetches a new one through the API's
 * getSessionToken once the cached one is more than ten minutes old, so signed requests reuse a
 * single token.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire.lib;

import com.velvatra.superexplorer2.common.exceptions.HttpException;
import com.velvatra.superexplorer2.plugins.cloud.mediafire.lib.model.Response;

public class SessionToken {
    // Token lifetime in milliseconds
    private static final int TOKEN_TIME = 10 * 60 * 1000;
    private String token;
    private long timestamp;
    private MediaFireAPI api;

    public SessionToken(MediaFireAPI api) {
        this.api = api;
    }

    public String getValidToken() throws HttpException {
        final long now = System.currentTimeMillis();

        // A token exactly TOKEN_TIME old is still reused, and age is measured from when the last
        // refresh finished.
        if (token != null && now - timestamp <= TOKEN_TIME) {
            return token;
        }

        Response response = api.getSessionToken();

        if (!response.isSuccessful()) {
            throw new HttpException(response.getMessage());
        }
        token = response.getSessionToken();
        timestamp = System.currentTimeMillis();
        return token;
    }
}
