/* Stand-in for the Kakao SDK's feed template; the builder is the template itself. */
package com.kakao.message.template;

public class FeedTemplate extends TemplateParams {

    public static FeedTemplate newBuilder(ContentObject content) {
        FeedTemplate template = new FeedTemplate();
        template.fields.put("object_type", "feed");
        template.fields.put("content", content.fields);
        return template;
    }

    public FeedTemplate build() {
        return this;
    }
}
