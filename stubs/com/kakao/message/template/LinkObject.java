/* Stand-in for the Kakao SDK's link of a template; the builder is the object itself. */
package com.kakao.message.template;

public class LinkObject extends TemplateParams {

    public static LinkObject newBuilder() {
        return new LinkObject();
    }

    public LinkObject setWebUrl(String webUrl) {
        fields.put("web_url", webUrl);
        return this;
    }

    public LinkObject setMobileWebUrl(String mobileWebUrl) {
        fields.put("mobile_web_url", mobileWebUrl);
        return this;
    }

    public LinkObject build() {
        return this;
    }
}
