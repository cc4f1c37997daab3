// Stand-in (tests only): Robolectric shadow of OpenCV's Utils.matToBitmap. The desktop OpenCV library that the tests
// load (org.openpnp:opencv) has no native for it; this copies an RGBA Mat (CV_8UC4) into the Bitmap instead.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {

    @Implementation
    protected static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[(int) mat.total()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
