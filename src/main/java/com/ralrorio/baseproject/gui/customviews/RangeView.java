/*
 * A seek bar that maps integer progress to the double min + progress * stepValue, writes it to a
 * PropertyManager property named by source, and moves itself when that property changes. setSource
 * registers the view under the tag "range" plus its id, and onPropertyReady forwards matching
 * updates to onSourceChanged, which clamps and sets the progress. init installs the change
 * handler, and listenerFlag keeps the two directions from echoing each other. setParameters only
 * stores the mapping values and does not call setMax.
 */
package com.ralrorio.baseproject.gui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;

public class RangeView extends AppCompatSeekBar implements CustomView, PropertyManager.PropertyListener {
    int backgroundColor = 0;
    /**
     * Value shown at progress 0.
     */
    double min = 0;
    double max = 100;
    /**
     * Highest progress that onSourceChanged will set.
     */
    double steps = 100;
    /**
     * Value added for each progress unit.
     */
    double stepValue = 1;
    CustomBackground customBackground;
    String onChangedEventKey;
    String source;
    boolean listenerFlag = false;

    public RangeView(Context context) {
        super(context);
    }

    public RangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout background color is kept for CustomBackground and the view background is cleared.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id, android.R.attr.background});
        backgroundColor = attributes.getColor(1, 0);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void init() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listenerFlag) {
                    return;
                }

                listenerFlag = true;

                // Example: min 10, stepValue 0.5 and progress 4 give 12.0.
                double finalProgress = min + progress * stepValue;

                if (source != null) {
                    // The callback stores finalProgress under the resolved key and then fires the
                    // change event. The flag is reset once getKey returns.
                    PropertyManager.getKey(source, getContext(), new PropertyManager.PropertyListener() {
                        @Override
                        public void onPropertyReady(String property, Object data) {
                            PropertyManager.set(data.toString(), finalProgress);
                            onChanged();
                        }
                    }, "source");
                    listenerFlag = false;
                } else {
                    // With no source the flag is cleared first and the event fires directly.
                    listenerFlag = false;
                    onChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customBackground != null) {
            customBackground.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setCustomBackground(int tl, int tr, int br, int bl) {
        customBackground = new CustomBackground(backgroundColor, tl, tr, br, bl);
    }

    public void setOnChangedEvent(String key) {
        onChangedEventKey = key;
    }

    public void setSource(String key) {
        source = key;
        // The tag uses getId() at this moment, and onPropertyReady compares against getId() later.
        // If the id changes after this call, updates are ignored.
        PropertyManager.addPropertyListener(source, this, "range" + getId());
    }

    public void onChanged() {
        if (onChangedEventKey != null) {
            Event event = new Event(Event.getEvent(onChangedEventKey, getContext()), null, getContext());
            event.execute(null);
        }
    }

    /**
     * Example: min 10, stepValue 0.5 and steps 20. Data 25 gives val 15, pos 30, clamped to 20.
     * Data 5 gives pos -10, raised to 0. Non-Number data is ignored.
     */
    public void onSourceChanged(Object data) {
        if (listenerFlag) {
            return;
        }
        listenerFlag = true;
        if (data instanceof Number) {
            double val = ((Number) data).doubleValue() - this.min;
            int pos = (int) (val / this.stepValue);
            int positiveMax = (pos < 0 ? 0 : pos);
            int finalPos = (positiveMax > steps ? (int) steps : positiveMax);
            // setProgress triggers onProgressChanged, which returns because the flag is set, so
            // nothing is written back and no event fires.
            setProgress(finalPos);
        }
        listenerFlag = false;
    }

    @Override
    public void onPropertyReady(String source, Object data) {
        // Here source is the listener tag passed to the callback, which shadows the field of the
        // same name.
        if (source.equals("range" + getId())) {
            onSourceChanged(data);
        }
    }

    /**
     * Stores the values without checking them.
     */
    public void setParameters(double min, double max, double steps, double stepValue) {
        this.min = min;
        this.max = max;
        this.steps = steps;
        this.stepValue = stepValue;
    }
}
