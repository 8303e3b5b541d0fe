/*
 * Bitmap helpers: writing bitmaps and view snapshots to files, downscaling images opened through a
 * ContentResolver, copying a descriptor's bytes into a timestamped temp file, and drawing white
 * text as a rounded label or onto a copy of a bitmap. scale and resize decode twice, first only
 * the bounds to learn the width, then with an integer inSampleSize, before JPEG compression.
 * Several methods catch exceptions and only log or ignore them. copyFromExternalToTemp signals
 * failure by returning null.
 */
package com.ralrorio.baseproject.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextPaint;
import android.view.View;
import android.widget.ScrollView;

import com.ralrorio.baseproject.app.data.PropertyManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ImageUtil {

    /**
     * Compresses image into file with the given format and quality; every exception, such as an
     * unwritable file, is swallowed.
     */
    public static void save(Bitmap image, Bitmap.CompressFormat format, int quality, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(format, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {}


    }

    /**
     * For a ScrollView its first child is drawn instead, so the whole scrollable content is
     * captured rather than the visible window. The bitmap takes that view's current width and
     * height, which must be non-zero for createBitmap to succeed.
     */
    public static void saveViewShotToFile(View content, Bitmap.CompressFormat format, int quality, File file) {
        View view = content;

        if (content instanceof ScrollView) {
            view = ((ScrollView) content).getChildAt(0);
        }

        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888); //Create bitmap with width,height of our view

        Canvas c = new Canvas(b);
        // Re-applies the view's current bounds before drawing onto the canvas.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(c);

        // Save to file
        save(b, format, quality, file);
    }

    /**
     * Reads the URI string stored in the property named by "what", decodes only its bounds, then
     * decodes again with inSampleSize = width / max_width and writes JPEG at quality 50 back
     * through the same descriptor. Example: width 4000 and max_width 1000 give inSampleSize 4.
     * Without max_width, inSampleSize stays 0, which BitmapFactory treats as 1.
     */
    public static void scale(ContentResolver contentResolver, Context context, JSONObject scaleInput) {
        try {
            String property = scaleInput.optString("what", null);

            if (property == null) {
                return;
            }

            String fileName = PropertyManager.get(property).toString();

            Uri imageUri = Uri.parse(fileName);

            ParcelFileDescriptor parcelFileDescriptor =
                    contentResolver.openFileDescriptor(imageUri, "rw");

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set this returns null and only fills options.outWidth and
            // outHeight.
            Bitmap srcBmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            int originalWidth = options.outWidth;

            if (scaleInput.has("max_width")) {
                int max = scaleInput.getInt("max_width");

                options.inJustDecodeBounds = false;
                int n = originalWidth / max;
                options.inSampleSize = n;
            }

            options.inJustDecodeBounds = false;
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
            srcBmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            srcBmp.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            parcelFileDescriptor.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Width rules: with scaleWidth 0, images narrower than maxWidth are left alone and others
     * target maxWidth; otherwise a positive maxWidth caps scaleWidth. Example: original 3000,
     * scaleWidth 0 and maxWidth 1200 give target 1200 and inSampleSize 3000/1200 = 2, so the
     * decode is 1500 wide, followed by an exact scale to 1200.
     */
    public static void resize(ContentResolver contentResolver, String externalBasePath, String internalBasePath, String fileName, int scaleWidth, int maxWidth, int quality) {
        if (scaleWidth == 0 && maxWidth == 0) {
            return;
        }

        try {
            Uri imageUri = Uri.parse(fileName);

            ParcelFileDescriptor parcelFileDescriptor =
                    contentResolver.openFileDescriptor(imageUri, "rw");

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Count dimensions
            Bitmap srcBmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            int originalWidth = options.outWidth;

            if (scaleWidth == 0) {
                if (originalWidth < maxWidth) {
                    parcelFileDescriptor.close();
                    return;
                }

                scaleWidth = maxWidth;
            } else if (maxWidth > 0) {
                if (scaleWidth > maxWidth) {
                    scaleWidth = maxWidth;
                }
            }

            int n = originalWidth / scaleWidth;

            // NOTE: new options, without decoding only bounds
            BitmapFactory.Options scaleWithOptions = new BitmapFactory.Options();
            scaleWithOptions.inJustDecodeBounds = false;
            scaleWithOptions.inSampleSize = n;

            FileOutputStream fileOutputStream;

            int index = fileName.indexOf(externalBasePath + "/files");

            if (index > 0) {
                String absolute = fileName.substring(index + (externalBasePath + "/files").length());
                File dest = new File(internalBasePath + absolute);

                if (dest.exists()) {
                    dest.delete();
                }

                fileOutputStream = new FileOutputStream(new File(internalBasePath + absolute));
            } else {
                fileOutputStream = new FileOutputStream(fileDescriptor);
            }

            srcBmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, scaleWithOptions);

            int w = srcBmp.getWidth();
            int h = srcBmp.getHeight();

            // Height keeps the decoded aspect ratio: a 1500x1000 decode scaled to width 1200 gives
            // 1000*1200/1500 = 800.
            int targetHeight = h * scaleWidth / w;

            // The false argument turns off filtering, so pixels are sampled without smoothing.
            srcBmp = Bitmap.createScaledBitmap(srcBmp, scaleWidth, targetHeight, false);
            srcBmp.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            parcelFileDescriptor.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Only builds the path internalBasePath/temp/JPEG_<timestamp>.jpg, with milliseconds in the
     * timestamp; nothing is created on disk, so the temp directory must exist before a stream is
     * opened on it.
     */
    public static File createTemporaryCameraFile(String internalBasePath) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSS").format(new Date());
        String fileName = "JPEG_" + timeStamp + ".jpg";
        return new File(internalBasePath + "/temp/" + fileName);
    }



    /**
     * Copies every byte from the descriptor into a new temp file in 2 KB chunks, stopping when
     * read reports end of stream, and returns null after logging on any failure.
     */
    public static File copyFromExternalToTemp(String internalBasePath, FileDescriptor externalUri) {
        try {
            FileInputStream inputStream = new FileInputStream(externalUri);

            File tempFile = createTemporaryCameraFile(internalBasePath);
            FileOutputStream outputStream = new FileOutputStream(tempFile);

            int read = 0;

            byte[] bytes = new byte[2 * 1024];

            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }

            outputStream.flush();
            outputStream.close();

            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Sizes the bitmap to the measured text bounds, grown by padding on every side and moved to
     * the origin. It then fills a rounded translucent black rectangle and draws white text
     * centered on it, with the baseline padding above the bottom. Example: 100x30 text bounds with
     * padding 8 give a 116x46 bitmap, with the text drawn at x 58 and baseline y 38.
     */
    public static Bitmap createBitmapLabel(String text, int fontSize, int padding) {

        Paint textPaint = new TextPaint();
        Paint backgroundPaint = new Paint();

        Rect bounds = new Rect();
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textPaint.setColor(Color.WHITE);
        bounds.inset(-padding, -padding);
        bounds.offsetTo(0, 0);

        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height() , Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(fontSize);
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        backgroundPaint.setARGB(0x82, 0x00, 0x00, 0x00);
        c.drawRoundRect(new RectF(bounds), 10, 10, backgroundPaint);
        c.drawText(text, bounds.left + bounds.width() / 2, bounds.bottom - padding, textPaint);

        return bitmap;
    }

    // x and y are fractions of the width and height, y measured from the bottom
    public static Bitmap stampTextOnBitmap(Bitmap source, String text, int fontSize, float x, float y) {
        // Draws source onto a new ARGB_8888 bitmap of the same size and writes centered white text
        // over it, leaving source unchanged. Example: a 1000x800 source with x 0.5 and y 0.1 puts
        // the baseline center at (500, 720).
        int canvasWidth = source.getWidth();
        int canvasHeight = source.getHeight();
        Bitmap image = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        TextPaint tPaint = new TextPaint();
        tPaint.setTextSize(fontSize);

        Canvas content = new Canvas(image);
        content.drawBitmap(source, 0f, 0f, null);

        tPaint.setTextAlign(Paint.Align.CENTER);
        tPaint.setTextSize(fontSize);
        tPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);

        content.drawText(text, (int)(canvasWidth*x), (int)(canvasHeight-canvasHeight*y), tPaint);

        return image;
    }
}
