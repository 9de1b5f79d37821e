/* Stand-in for the Kakao SDK's template parameters: fields sent as JSON, objects within them too. */
package com.kakao.message.template;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class TemplateParams {

    final Map<String, Object> fields = new HashMap<>();

    public String toJson() {
        return new JSONObject(fields).toString();
    }
}
