/* Stand-in for the Kakao SDK's holder of the application context. */
package com.kakao.common;

import android.content.Context;

public class KakaoContextService {

    private static final KakaoContextService instance = new KakaoContextService();

    private Context applicationContext;

    public static KakaoContextService getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
