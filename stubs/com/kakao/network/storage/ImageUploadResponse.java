/* Stand-in for the Kakao SDK's answer to an image upload: the URL of the uploaded original. */
package com.kakao.network.storage;

public class ImageUploadResponse {

    private final String url;

    public ImageUploadResponse(String url) {
        this.url = url;
    }

    public ImageUploadResponse getOriginal() {
        return this;
    }

    public String getUrl() {
        return url;
    }
}
