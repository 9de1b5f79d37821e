package com.calrevia.sdkbase.define;

public interface CalreviaListener {

    enum ResultDefine {
        SUCCESS, ERROR, CANCER
    }

    /** On SUCCESS message is the order id, otherwise the reason. */
    void purchaseCallback(ResultDefine result, String message);

    void shareCallback(ResultDefine result, String message);
}
