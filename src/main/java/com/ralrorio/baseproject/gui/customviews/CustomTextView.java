/*
 * A text view that can paint a rounded background with per-corner radii behind its text, show
 * epoch numbers as dates from a JSON spec, render HTML, and fall back to a string resource when
 * given null. The two-argument constructor reads the background color, setCustomBackground turns
 * it into a CustomBackground, and onDraw paints that before the text. setText(String) chooses
 * among the resource, date and HTML paths.
 */
package com.ralrorio.baseproject.gui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralrorio.baseproject.util.DateUtil;

import org.json.JSONObject;

public class CustomTextView extends AppCompatTextView implements CustomView {
    CustomBackground customBackground;
    /**
     * Only the "type" field is read here, and the whole object is passed to DateUtil. Null means
     * plain or HTML text.
     */
    JSONObject format;
    /**
     * String resource shown when setText gets null. With 0, a null text leaves the current text
     * unchanged.
     */
    int resID = 0;
    int backgroundColor = 0;
    boolean acceptHtml = false;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout background color is kept for CustomBackground and the view background is cleared.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id, android.R.attr.background});
        // Index 1 is android.R.attr.background in the requested array, and it falls back to 0
        // (transparent) when absent.
        backgroundColor = attributes.getColor(1, 0);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setCustomBackground(int tl, int tr, int br, int bl) {
        // Captures backgroundColor at call time, so a view built with the one-argument constructor
        // gets color 0.
        customBackground = new CustomBackground(backgroundColor, tl, tr, br, bl);
    }

    public void setFormat(String format) {
        try {
            // Invalid JSON leaves format null, so text goes through the plain and HTML path.
            this.format = new JSONObject(format);
        } catch (Exception e) {
            e.printStackTrace();
            this.format = null;
        }
    }

    public void setResID(int id) {
        this.resID = id;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customBackground != null) {
            customBackground.draw(canvas);
        }
        // The background is drawn first so the text lands on top of it and inside its clip.
        super.onDraw(canvas);
    }

    public void setAcceptHtml(boolean state) {
        this.acceptHtml = state;
        if (state) {
            // Re-parses the current text as HTML. Turning the flag off does not bring the markup
            // back.
            super.setText(Html.fromHtml(getText().toString()));
        }
    }

    /**
     * This overload takes a String, so callers passing any other CharSequence reach the base
     * method and skip all of this logic.
     */
    public void setText(String text) {
        if (text == null) {
            if (resID > 0) {
                super.setText(resID);
            }
        } else if (format != null) {
            // Any type other than "date" shows the text raw and ignores acceptHtml.
            switch (format.optString("type")) {
                case "date":
                    this.setTextAsDate(text);
                    break;
                default:
                    super.setText(text);
            }
        } else {
            if (acceptHtml) {
                super.setText(Html.fromHtml(text));
            } else {
                super.setText(text);
            }
        }
    }

    public void setTextAsDate(String value) {
        try {
            long timeEpoch = Long.parseLong(value);
            // Example: 1700000000 is below 10^10, so it becomes 1700000000000 ms, while a 13-digit
            // value is left as is.
            if (timeEpoch < 10000000000L) {
                // Smaller values are taken as seconds and converted to milliseconds
                timeEpoch *= 1000;
            }
            super.setText(DateUtil.convertEpochToDateString(timeEpoch, format));
        } catch (Exception e) {
            // Non-numeric text or a formatting failure shows the original string.
            super.setText(value);
        }
    }
}
