/*
 * Decodes bitmaps from a stream or a byte array with inScaled switched off, so Android does not
 * resize them for the screen density. The default options ask for RGB_565 pixels at two bytes
 * each, with purgeable, input-shareable and dithered decoding.
 */
package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 *
 * Load bitmaps without down-scaling for high-density devices.
 *
 */
public class UnscaledBitmapLoader {
    public static Bitmap decodeStream(InputStream is, BitmapFactory.Options opt) {
        return decodeStreamInternal(is, opt, 0, 0);
    }

    private static Bitmap decodeStreamInternal(InputStream is, BitmapFactory.Options opt, int minImageSize, int maxImageSize) {
        if (opt == null) {
            opt = createOptions();
        }
        // This is set on the caller's own options object, so that object stays unscaled after the
        // call.
        opt.inScaled = false;

        return BitmapFactory.decodeStream(is, null, opt);
    }

    public static Bitmap decodeByteArray(byte[] data) {
        BitmapFactory.Options opt = createOptions();
        opt.inScaled = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    }

    private static BitmapFactory.Options createOptions() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = true;
        return opt;
    }

}
