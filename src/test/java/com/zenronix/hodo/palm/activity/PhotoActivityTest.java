/*
 * Tests the photo screens against a camera shadow that returns a generated JPEG. Photograph must
 * answer the path of the 640×480 file it stored, and Utils.getHeight must give 324 for its sample.
 * ClipPhotographActivity must return a 4:3 re-encoded crop in a tmps folder for a large picture,
 * but stay open with a toast when the file is small.
 */
package com.zenronix.hodo.palm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.picture.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Native graphics make Bitmap pixels and JPEG compression real, which the size and dimension
 * checks depend on. The config swaps android.hardware.Camera for JpegCamera in every test of this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoActivityTest.JpegCamera.class)
public class PhotoActivityTest {

    /** A camera whose pictures are a JPEG of the given size. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, at once and with a null Camera; the shutter and
            // raw callbacks are ignored.
            jpeg.onPictureTaken(jpeg(640, 480, true), null);
        }
    }

    /** A JPEG picture: noise when busy (large), one colour when not (small). */
    static byte[] jpeg(int width, int height, boolean busy) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same file size, on every run.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // nextInt(0xFFFFFF) gives an RGB value, and OR-ing it with 0xFF000000 makes the
                // pixel opaque.
                bitmap.setPixel(x, y, busy ? 0xFF000000 | random.nextInt(0xFFFFFF) : 0xFF336699);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void photographAnswersThePathOfTheJpegItTook() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Photograph.class).putExtra("take_type", "身份证正面照");
        Photograph screen = Robolectric.buildActivity(Photograph.class, intent).setup().get();
        // The shadow delivers the picture inside this click, so the result is already set when the
        // next line runs.
        screen.findViewById(R.id.takephoto).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("path");
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }

    private ClipPhotographActivity clip(boolean busy) throws Exception {
        File picture = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 1200×900 is already 4:3, the ratio the clipped result is checked against.
            out.write(jpeg(1200, 900, busy));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipPhotographActivity.class)
                .putExtra("path", picture.getPath());
        ClipPhotographActivity screen = Robolectric.buildActivity(ClipPhotographActivity.class, intent).setup().get();
        screen.findViewById(R.id.bt_photo_ok).performClick();
        return screen;
    }

    @Test
    public void heightForAPercentageWidthScalesBeforeItDivides() {
        // The expected 324 = 1080 × 30 / 100 = 32400 / 100. Dividing 30 by 100 first in integer
        // arithmetic would give 0.
        assertEquals(324, Utils.getHeight(100, 30, 1080));
    }

    @Test
    public void clipAnswersAReencodedJpegForALargePictureAndAsksAgainForASmallOne() throws Exception {
        ClipPhotographActivity large = clip(true);
        assertTrue(large.isFinishing());
        String path1 = shadowOf(large).getResultIntent().getStringExtra("path1");
        assertTrue(path1, path1.contains("/hongdoupalm/tmps/"));
        Bitmap clipped = BitmapFactory.decodeFile(path1);
        assertNotNull(clipped);
        // the 4:3 frame of the picture
        assertEquals(4 / 3f, clipped.getWidth() / (float) clipped.getHeight(), 0.02f);

        ClipPhotographActivity small = clip(false);
        assertFalse(small.isFinishing());
        // The one-colour picture compresses far smaller than the noisy one, which puts it below
        // the 50 KB limit the toast names.
        assertEquals("您选择的图片小于50KB,请重新选择图片！！！！", ShadowToast.getTextOfLatestToast());
    }
}
