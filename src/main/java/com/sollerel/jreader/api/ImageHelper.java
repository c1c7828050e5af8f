/*
 * Decides whether a local image is big enough, loads local images downscaled to a target width as
 * Drawables, and finds thumbnail URLs for YouTube and Vimeo links. The enum's single INSTANCE
 * holds no state, so calls are independent and can come in any order. getResizedDrawable reads the
 * image bounds first, decodes with a sample size, then rescales to the exact target, and falls
 * back to Drawable.createFromPath when that fails. parseVideoImage sends a link either to the
 * YouTube parser, which builds the thumbnail URL from the 11-character video id without any
 * network access, or to the Vimeo parser, which fetches the video's JSON and reads its large
 * thumbnail entry.
 */
package com.sollerel.jreader.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public enum ImageHelper {

    INSTANCE;

    private final static String TAG = "ImageHelper";


    //This checks image dimensions and returns true if it's at or above the specified limits
    public boolean checkImageDimesions(String itemContentPreviewImageUrl, int minWidth, int minHeight) {

        // Stays false unless the bounds check passes, so an unreadable file or a caught error
        // counts as too small.
        boolean ret = false;

        try {
            // Reads only the size, without decoding the pixels, so a large photo is measured too;
            // both sizes stay -1 if the file can't be decoded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(itemContentPreviewImageUrl, options);

            // Both limits must hold: an 800x600 image checked against 640x640 fails on height.
            if (options.outWidth >= minWidth && options.outHeight >= minHeight) {
                ret = true;
            }

        } catch (OutOfMemoryError e) {
            Log.w(TAG, "OutOfMemoryError while checking image size.");
        } catch (Exception ex) {
            Log.w(TAG, "Exception happened while checking image size.");
        }

        return ret;
    }


    /*
        Decodes the image subsampled and scaled to the requested width.
        If that fails it falls back to Drawable.createFromPath().
     */
    public Drawable getResizedDrawable(Context c, String orgImagePath, boolean densityResize, int newWidth) {

        // A null path returns null without trying the fallback load.
        if (orgImagePath == null) return null;

        Drawable drawable = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            BitmapFactory.decodeFile(orgImagePath, options);
            float ratio;
            float width = options.outWidth;
            // The sample size comes from the raw width, before any density scaling. For example,
            // 1200 wide with newWidth 400 gives 3, which BitmapFactory rounds down to the power of
            // two 2, so it decodes 600 pixels wide. A newWidth larger than the image gives 0,
            // which is treated as 1.
            float height = options.outHeight;

            /*
                Calculate the sample size.
             */
            int sampleSize = newWidth > 0 ? (int) (width / newWidth) : 1;

            //****************************************************************************************
            // Get the actual width and height
            //****************************************************************************************

            if (densityResize) {
                // With densityResize the target becomes the image size in physical pixels on this
                // screen: at density 2, 300x200 becomes 600x400 before the width cap below.
                float density = c.getResources().getDisplayMetrics().density;
                width = (int) (width * density);
                height = (int) (height * density);
            }

            //****************************************************************************************
            // Scale down
            //****************************************************************************************

            if (newWidth > 0 && width > newWidth) {

                // This keeps the aspect ratio. Capping 1200x800 at 400 gives ratio 3 and
                // 400x266.67, which is later truncated to 266.
                ratio = width / newWidth;
                width = newWidth;
                height = height / ratio;

            }



                // Fresh options are needed so that inJustDecodeBounds from the first pass is not
                // reused; this decode allocates the sampled pixels.
                options = new BitmapFactory.Options();
                options.inScaled = false; //Don't do any resizes for now
                options.inSampleSize = sampleSize;

                // This returns null if the file can't be decoded, and that case falls through to
                // the createFromPath fallback below.
                Bitmap orgBitmap = BitmapFactory.decodeFile(orgImagePath, options);

                if (orgBitmap != null) {

                    int newWidthi = (int) width;
                    int newHeighti = (int) height;

                    int actualWidth = orgBitmap.getWidth();
                    int actualHeight = orgBitmap.getHeight();

                    // When the sampled decode already has the target size, it is wrapped directly
                    // with no second copy. For example, 1200 wide with sample 4 and target 300
                    // decodes to exactly 300.
                    if (actualWidth == newWidthi && actualHeight == newHeighti) {
                        return new BitmapDrawable(c.getResources(), orgBitmap);
                    } else {
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(orgBitmap, newWidthi, newHeighti, true);
                        // The sizes differ here, so createScaledBitmap produced a separate bitmap
                        // and the sampled one can be recycled to free its pixels.
                        orgBitmap.recycle();

                        if (resizedBitmap != null) {
                            return new BitmapDrawable(c.getResources(), resizedBitmap);
                        }
                    }
                }

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError while getting resized drawable", e);
        } catch (Exception ex) {
            Log.e(TAG, "Exception while getting resized drawable", ex);
        }

        try {

            // This is reached on any failure above: a null decode, a null scaled bitmap or a
            // caught error. It loads the file at full size, so it can run out of memory itself,
            // and in that case null is returned.
            drawable = Drawable.createFromPath(orgImagePath);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError while getting drawable from file", e);
            drawable = null;
        }

        return drawable;

    }

    public String parseVideoImage(String href) {
        String image = null;

        // Vimeo is checked first; a link containing neither host returns null.
        if (href.contains("vimeo.com")) {
            image = ImageHelper.INSTANCE.parseVimeoImage(href);
        } else if (href.contains("youtube.com")) {
            image = ImageHelper.INSTANCE.parseYoutubeImage(href);
        }

        return image;
    }

    public String parseYoutubeImage(String url) {

        String image = null;
        final Pattern pattern;
        final Matcher matcher;
        final String id;

        try {

            // Group 1 is the 11-character id that follows youtu.be/ or a non-word character after
            // youtube.com, such as the '=' in watch?v=abcdefghijk. The negative lookahead rejects
            // a match that is followed by a quote and a tag end, or by a closing anchor tag.
            pattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(url);

            if (matcher.find()) {
                id = matcher.group(1);
                // The thumbnail URL is built from the id alone, with no request to check that it
                // exists.
                image = "http://img.youtube.com/vi/" + id + "/0.jpg";
            }

        } catch (Exception ex) {
            Log.w(TAG, "Exception while trying to parse youtube video for image");
        }

        return image;
    }

    public static class VimeoInfo {
        public String thumbnail_large;
    }

    public String parseVimeoImage(String url) {

        String image = null;
        final Gson gson;
        final Matcher matcher;
        final Pattern pattern;
        final String jsonURL;
        final Reader reader;
        final HttpGet httpGet;
        final String id;

        try {

            pattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?vimeo.com((\\/\\w+)*\\/)(\\d+)(.*)", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(url);

            if (matcher.find()) {
                id = matcher.group(3);
                jsonURL = "http://vimeo.com/api/v2/video/" + id + ".json";

                gson = new Gson();
                // This network request runs on the calling thread; any failure ends in one of the
                // catches below and leaves image null.
                httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(jsonURL, null, null);
                reader = HTTPHelper.INSTANCE.executeGetReader(httpGet);
                try {
                    // The JSON is parsed untyped, so Gson yields a list of maps, and only the
                    // first entry's thumbnail_large value is read.
                    List<Map<String, String>> info = gson.fromJson(reader, List.class);
                    if (info != null && info.get(0) != null) {
                        image = info.get(0).get("thumbnail_large");
                    }
                } finally {
                    // The reader is closed in finally so that a parse error still releases the
                    // response.
                    reader.close();
                }
            }

        } catch (FileNotFoundException fex) {
            Log.w(TAG, "Exception while trying to parse vimeo video for image (FileNotFoundException)");
        } catch (Exception ex) {
            Log.w(TAG, "Exception while trying to parse vimeo video for image", ex);
        }

        return image;
    }

}
