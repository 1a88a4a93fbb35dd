/*
 * Gson fills status and message from the JSON fields of the same names; toString gives both on one
 * line for logs.
 */
package com.jalvilio.b;

/** Every server answer: status 1 for success, else 0 with the reason in message. */
public class BaseResponse {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "status=" + status + ", message=" + message;
    }
}
