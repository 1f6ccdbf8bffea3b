/*
 * Provides random hex names and image decoding that keeps memory use bounded. Each decoder first
 * reads only the image bounds, then picks an integer sample size with calculateInSampleSize, then
 * decodes again at that size. The scale variants then resize the result with scaleBitmap by a
 * factor from calculateInScaleSize. loadImageFileFromUri builds on a decoder to save a
 * centre-cropped square JPEG in the external cache. Every decode and scale holds the one static
 * lock, so these calls run one at a time across threads. Java monitors are reentrant, so
 * loadImageFileFromUri can call a locked decoder while it already holds the lock.
 */
package com.galtenex.plus.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Random;

import app.strings.NativeHelper;

public class ImageUtils
{

    public static final String TAG = "ImageUtils";

    /**
     * One generator shared by every random-string call.
     */
    private static Random random = new Random();

    /**
     * Guards all decode and scale methods, so bitmap work in this class never runs on two threads
     * at once.
     */
    private static final Object lock = new Object();

    public static String getHexRandomString(int len)
    {
        LogUtils.loge(TAG, "[ImageUtils.getHexRandomString]");
        return getRadomString(len, 16);
    }

    /**
     * Fills len random bytes, reads them as a signed two's-complement BigInteger and prints its
     * absolute value in radix mod. Leading zeros are dropped, so the length varies: with len 4 and
     * mod 16 the result has at most 8 hex digits and may have fewer. A len of 0 makes the
     * BigInteger constructor throw NumberFormatException.
     */
    public static String getRadomString(int len, int mod)
    {
        LogUtils.loge(TAG, "[ImageUtils.getRadomString]");
        byte[] b = new byte[len];
        random.nextBytes(b);
        BigInteger r = new BigInteger(b);
        return r.abs().toString(mod);
    }

    public static File loadImageFileFromUri(Context context, Uri uri, int size)
    {
        LogUtils.loge(TAG, "[ImageUtils.loadImageFileFromUri]");
        synchronized (lock)
        {
            try
            {
                // Decodes near size by size, then crops the centre square of the shorter side. For
                // an 800x600 bitmap, min is 600 and the crop starts at (100, 0).
                Bitmap rawbitmap = decodeSampledBitmapFromUri(context.getContentResolver(), uri,
                        size, size);
                int w = rawbitmap.getWidth(), h = rawbitmap.getHeight();
                int min = Math.min(w, h);
                Bitmap tempbitmap = Bitmap.createBitmap(rawbitmap, (w - min) / 2, (h - min) / 2,
                        min, min);
                // The name is 4 random bytes in hex. setReadable(true, false) makes the file
                // readable by everyone, not only the owner.
                File file = new File(context.getExternalCacheDir(), getHexRandomString(4) + ".jpg");
                file.createNewFile();
                file.setReadable(true, false);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                // If JPEG compression at quality 85 fails, null is returned but the created file
                // stays on disk.
                if (!tempbitmap.compress(Bitmap.CompressFormat.JPEG, 85, out))
                {
                    file = null;
                }
                out.close();
                return file;

            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static Bitmap decodeSampledBitmapFromUri(ContentResolver cr, Uri uri, int reqWidth,
            int reqHeight) throws FileNotFoundException
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeSampledBitmapFromUri]");
        synchronized (lock)
        {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. The URI
            // is opened again for the real decode because the first pass consumes its stream.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeStream(cr.openInputStream(uri), null, options);
        }
    }

    public static Bitmap decodeSampledBitmapFromFilePath(final String filePath, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeSampledBitmapFromFilePath]");
        synchronized (lock)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeFile(filePath, options);
        }
    }

    public static Bitmap decodeSampledBitmapFromInputStresam(InputStream is, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeSampledBitmapFromInputStresam]");
        synchronized (lock)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeStream(is, null, options);
        }
    }

    /**
     * Samples like the other decoders, then multiplies by calculateInScaleSize. That factor is the
     * sample size itself when the source exceeded the request, and the smaller request-to-source
     * ratio otherwise.
     */
    public static Bitmap decodeScaleBitmapFromInputStresam(InputStream is, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeScaleBitmapFromInputStresam]");
        synchronized (lock)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return scaleBitmap(BitmapFactory.decodeStream(is, null, options),
                    (float)calculateInScaleSize(options, reqWidth, reqHeight));
        }
    }

    /**
     * Opens the raw resource twice, once for bounds and once for pixels, and closes each stream in
     * its own finally. A failed bounds pass is only logged, and a failed pixel pass returns null
     * rather than throwing.
     */
    public static Bitmap decodeScaleBitmapFromInputStresam(Context context, int resId, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeScaleBitmapFromInputStresam]");
        synchronized (lock)
        {
            BitmapFactory.Options optionsSize = new BitmapFactory.Options();
            optionsSize.inJustDecodeBounds = true;
            InputStream is = null;
            try
            {
                is = context.getResources().openRawResource(resId);
                BitmapFactory.decodeStream(is, null, optionsSize);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            optionsSize.inSampleSize = calculateInSampleSize(optionsSize, reqWidth, reqHeight);
            optionsSize.inJustDecodeBounds = false;
            optionsSize.inPurgeable = true;
            optionsSize.inInputShareable = true;
            Bitmap tempbitmap = null;
            try
            {
                is = context.getResources().openRawResource(resId);
                tempbitmap = BitmapFactory.decodeStream(is, null, optionsSize);
            } catch (Exception e)
            {
                e.printStackTrace();
                tempbitmap = null;
            } finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            double insizeScale = calculateInScaleSize(optionsSize, reqWidth, reqHeight);
            return tempbitmap != null ? scaleBitmap(tempbitmap, (float)insizeScale) : null;
        }
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int reqWidth, int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.decodeSampledBitmapFromBytes]");
        synchronized (lock)
        {
            // Both passes read the same array from offset 0, so no reopening is needed.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
    }

    /**
     * Starts from the rounded ratio of the shorter source side to its requested side. It then
     * raises that value until the sampled pixel count is at most twice the requested area. For
     * 4000x3000 to 400x400, round(7.5) gives 8, and 12,000,000/64 = 187,500 is within 320,000, so
     * the result is 8. For 1000x100 to 200x200, round(0.5) gives 1, but 100,000 exceeds 80,000, so
     * it becomes 2. A rounded start of 0 makes the loop test infinite, which lifts it to 1. A
     * source already within both bounds returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(NativeHelper.getString(2093), "[ImageUtils.calculateInSampleSize]");
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight)
        {
            if (width > height)
            {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else
            {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
            final float totalPixels = width * height * 1.f;

            final float totalRegion = reqWidth * reqHeight * 2.f;

            while (totalPixels / (inSampleSize * inSampleSize) > totalRegion)
            {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * When the source exceeds either bound, this runs the same search as calculateInSampleSize and
     * returns a factor of 1 or more.
     */
    public static double calculateInScaleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight)
    {
        LogUtils.loge(TAG, "[ImageUtils.calculateInScaleSize]");
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight)
        {
            if (width > height)
            {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else
            {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
            final float totalPixels = width * height * 1.f;
            final float totalRegion = reqWidth * reqHeight * 2.f;
            while (totalPixels / (inSampleSize * inSampleSize) > totalRegion)
            {
                inSampleSize++;
            }
            return inSampleSize;
        } else
        {
            // A source within both bounds gets the smaller requested-to-actual ratio: 100x50 to
            // 200x200 gives min(2.0, 4.0) = 2.0, which enlarges it to fit.
            return Math.min((double)reqWidth / (double)width, (double)reqHeight / (double)height);
        }
    }

    public static Bitmap scaleBitmap(Bitmap oldbitmap, float scale)
    {
        LogUtils.loge(TAG, "[ImageUtils.scaleBitmap]");
        synchronized (lock)
        {
            // The same factor on both axes keeps the aspect ratio. The whole source is copied with
            // filtering into a new bitmap of the source size times scale.
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(oldbitmap, 0, 0, oldbitmap.getWidth(),
                    oldbitmap.getHeight(), matrix, true);
        }
    }
}
