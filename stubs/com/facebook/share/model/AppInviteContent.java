/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): AppInviteContent and its Builder.
 */
package com.facebook.share.model;

public class AppInviteContent {

    /**
     * Public fields in this stub; the SDK's AppInviteContent keeps them private behind
     * getApplinkUrl and getPreviewImageUrl.
     */
    public final String applinkUrl;
    public final String previewImageUrl;

    AppInviteContent(String applinkUrl, String previewImageUrl) {
        this.applinkUrl = applinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String url) {
            applinkUrl = url;
            return this;
        }

        public Builder setPreviewImageUrl(String url) {
            previewImageUrl = url;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl, previewImageUrl);
        }
    }
}
