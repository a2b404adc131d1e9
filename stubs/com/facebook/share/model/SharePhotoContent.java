// Stand-in for the Facebook SDK's SharePhotoContent: photos sent as image streams the Facebook app may read.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the non-null photos and turns their Uris into one image send intent, single or multiple
 * by count, granting the receiver read access.
 */
public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public Intent toIntent() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (SharePhoto photo : photos) uris.add(photo.imageUrl);
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent.setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<>(photos));
        }
    }
}
