package es.dradato.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user pick one image with the system picker. Start it with
 * {@code GalleryPicker.with(activity).start(requestCode)} and read the choice in
 * onActivityResult with {@code GalleryPicker.getResult(data).getUri()}.
 */
public class GalleryPicker {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /**
     * The Uri is null when the result holds no image.
     */
    public static Result getResult(Intent data) {
        return new Result(data != null ? data.getData() : null);
    }

    public static class Builder {
        private final Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, so
            // the returned Uri can be read.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The choice comes back asynchronously to this activity's onActivityResult with the
            // same requestCode.
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static class Result {
        private final Uri uri;

        Result(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
