/* Stand-in for the Kakao SDK's content of a feed template; the builder is the object itself. */
package com.kakao.message.template;

public class ContentObject extends TemplateParams {

    public static ContentObject newBuilder(String title, String imageUrl, LinkObject link) {
        ContentObject content = new ContentObject();
        content.fields.put("title", title);
        content.fields.put("image_url", imageUrl);
        content.fields.put("link", link.fields);
        return content;
    }

    public ContentObject setDescrption(String description) {
        fields.put("description", description);
        return this;
    }

    public ContentObject build() {
        return this;
    }
}
