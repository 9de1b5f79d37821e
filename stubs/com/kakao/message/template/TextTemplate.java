/* Stand-in for the Kakao SDK's text template; the builder is the template itself. */
package com.kakao.message.template;

public class TextTemplate extends TemplateParams {

    public static TextTemplate newBuilder(String text, LinkObject link) {
        TextTemplate template = new TextTemplate();
        template.fields.put("object_type", "text");
        template.fields.put("text", text);
        template.fields.put("link", link.fields);
        return template;
    }

    public TextTemplate build() {
        return this;
    }
}
