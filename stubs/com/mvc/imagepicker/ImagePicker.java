/*
 * Stand-in for the image picker library com.mvc.imagepicker, which no registry here serves:
 * just the two calls the app makes, written from those calls.
 */
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class ImagePicker {
    public static final int PICK_IMAGE_ID = 234;

    /** Starts a chooser for picking an image; the answer comes back to onActivityResult. */
    public static void pickImage(Activity activity, String chooserTitle) {
        // Only gallery pickers here; the library's chooser also offers the camera.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), PICK_IMAGE_ID);
    }

    /** The picked image, or null when the result is not a picked image. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_ID || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
