/*
 * Wraps an Android View so that properties named by strings can be read and written. get answers
 * "shot" (a screenshot file) and "visible" by passing the value to a PropertyManager listener
 * under the caller's key. set applies "visible", "backgroundColor" and "alpha". Property names are
 * split on dots: the first segment picks the property and later segments act as options. While
 * view is null neither method touches it, and get reports false.
 */
package com.ralrorio.baseproject.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.ImageUtil;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.io.File;

public class Component {
    /**
     * Every property acts on this view, and both methods check it for null before using it.
     */
    View view;

    /**
     * Returns true only after the listener has been called with the value, synchronously. False
     * means the property is unknown, the view is null, or the capture threw.
     */
    public boolean get(String propertyName, PropertyManager.PropertyListener listener, String key) {
        String[] properties = propertyName.split("\\.");
        switch (properties[0]) {
            case "shot":
                if (view == null) {
                    return false;
                }

                try {
                    String ext = ".png";
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    // "shot.jpg" selects JPEG, while "shot" or any other suffix keeps PNG at
                    // quality 100.
                    if (properties.length > 1 && properties[1].equals("jpg")) {
                        ext = ".jpg";
                        format = Bitmap.CompressFormat.JPEG;
                    }
                    // The file name comes from properties[0], so it is always "shot.png" or
                    // "shot.jpg" in the temp folder, and each capture overwrites the last one of
                    // that format.
                    File tempFile = new File(CustomApplication.instance.localPath + "/temp/" + properties[0] + ext);
                    ImageUtil.saveViewShotToFile(view, format, 100, tempFile);
                    listener.onPropertyReady(key, Uri.fromFile(tempFile));

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            // With no break, a null view falls out of the switch and returns false.
            case "visible":
                if (view != null) {
                    listener.onPropertyReady(key, view.getVisibility() == View.VISIBLE);

                    return true;
                }
        }

        return false;
    }

    /**
     * Exceptions are printed and swallowed, leaving the view as it was. For example, a null value
     * for "backgroundColor" or "alpha", or an alpha text that does not parse.
     */
    public void set(String propertyName, Object value, Context context) {
        try {
            String v = value == null ? null : value.toString();
            String[] properties = propertyName.split("\\.");
            switch (properties[0]) {
                case "visible":
                    if (view != null) {
                        // Only a Boolean true shows the view. The string "true", null or any other
                        // value hides it with GONE, which also frees its layout space.
                        if (value instanceof Boolean && (boolean) value) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "backgroundColor":
                    if (v.startsWith("@color") && view != null) {
                        // substring(7) drops the six characters of "@color" plus the separator, so
                        // "@color/primary" looks up "primary" among the R.color fields.
                        int r = Util.getResId(v.substring(7), R.color.class);
                        view.setBackgroundColor(ContextCompat.getColor(context, r));
                    }
                    break;
                case "alpha":
                    if (view != null) {
                        // v is value.toString(), so both the string "0.5" and a Float 0.5 give an
                        // alpha of 0.5.
                        view.setAlpha(Float.parseFloat(v));
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
