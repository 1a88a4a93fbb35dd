/*
 * Adds accessToken, which Gson reads from the JSON key access_token.
 */
package com.jalvilio.b;

public class TokenResponse extends BaseResponse {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
