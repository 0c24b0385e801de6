/*
 * Stand-in for the Facebook SDK (see README "Stand-ins"): AppInviteContent and its Builder (a_3) under the
 * obfuscated names the code calls.
 */
package com.facebook.d.b;

public class a_2 {

    public final String applinkUrl;
    public final String previewImageUrl;

    a_2(String applinkUrl, String previewImageUrl) {
        this.applinkUrl = applinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    /** Builder */
    public static class a_3 {
        private String applinkUrl;
        private String previewImageUrl;

        /** setApplinkUrl */
        public a_3 a(String url) {
            applinkUrl = url;
            return this;
        }

        /** setPreviewImageUrl */
        public a_3 b(String url) {
            previewImageUrl = url;
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(applinkUrl, previewImageUrl);
        }
    }
}
