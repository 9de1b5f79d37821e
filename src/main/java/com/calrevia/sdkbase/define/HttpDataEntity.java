/*
 * Immutable reply from Calrevia.post; code is the body's code field, not the HTTP status.
 */
package com.calrevia.sdkbase.define;

import org.json.JSONObject;

/** The order server's reply: {"code":200,"message":"...","data":{...}}. */
public class HttpDataEntity {

    /**
     * Set by post for every exception, from a refused connection to an unparsable body.
     */
    public static final int NETWORK_ERROR = -1;
    /**
     * post never sets this; it arises only from a body whose code is 401.
     */
    public static final int TOKEN_ERROR = 401;

    private final int code;
    private final String message;
    private final JSONObject data;

    public HttpDataEntity(int code, String message, JSONObject data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR;
    }

    public boolean isTokenError() {
        return code == TOKEN_ERROR;
    }

    @Override
    public String toString() {
        return "HttpDataEntity{code=" + code + ", message=" + message + "}";
    }
}
