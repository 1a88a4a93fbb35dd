/*
 * Adds the login fields. ApiClient's Gson naming policy maps each camel-case field to its
 * underscored JSON key, for example authToken from auth_token and userId from user_id.
 */
package com.jalvilio.b;

public class LoginResponse extends BaseResponse {
    private String authToken;
    private int userId;
    private String firstName;
    private String lastName;
    private String mobileNo;

    public String getAuthToken() {
        return authToken;
    }

    public int getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNo() {
        return mobileNo;
    }
}
