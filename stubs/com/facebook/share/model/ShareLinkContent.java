// Stand-in for the Facebook SDK's ShareLinkContent: a link with a quote, sent as text.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds a plain-text send intent from the quote and the link, joined by a newline, leaving out
 * either part when it is null.
 */
public final class ShareLinkContent extends ShareContent {
    private final String quote;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        quote = builder.quote;
        contentUrl = builder.contentUrl;
    }

    @Override
    public Intent toIntent() {
        String text = (quote == null ? "" : quote + "\n") + (contentUrl == null ? "" : contentUrl);
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.trim());
    }

    public static final class Builder {
        private String quote;
        private Uri contentUrl;

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
