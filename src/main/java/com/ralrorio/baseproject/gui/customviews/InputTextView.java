/*
 * A Material text input that keeps its text in sync both ways with a PropertyManager property
 * named by source. It fires configured events when the text changes and when focus is lost, and
 * hides the keyboard on next, search or done. init must run before setOnLostFocusEvent, setText or
 * onSourceChanged, because all three use editText. listenerFlag stops feedback: user typing writes
 * to the property, and text pushed in by onSourceChanged returns early in the watcher instead of
 * being written back.
 */
package com.ralrorio.baseproject.gui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class InputTextView extends TextInputLayout implements CustomView {
    int backgroundColor = 0;
    CustomBackground customBackground;
    /**
     * Assigned by init and null until then.
     */
    TextInputEditText editText;
    String onChangedEventKey;
    String source;
    /**
     * True while one direction of the sync is running. The other direction sees it and returns, so
     * a write does not echo back.
     */
    boolean listenerFlag = false;

    public InputTextView(Context context) {
        super(context);
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout background color is kept for CustomBackground and the view background is cleared.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id, android.R.attr.background});
        backgroundColor = attributes.getColor(1, 0);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void init() {
        // The cast assumes the layout's child is a TextInputEditText; any other EditText throws
        // ClassCastException here.
        editText = (TextInputEditText) getEditText();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes these three actions so their default handling does not
                // run. Other actions return false and keep their default.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.clearFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (listenerFlag) {
                    return;
                }
                listenerFlag = true;
                if (source != null) {
                    // getKey calls back with data whose string form is the key that
                    // PropertyManager.set then writes. The typed text is first passed through
                    // ObjectUtil.fixObjectType.
                    PropertyManager.getKey(source, getContext(), new PropertyManager.PropertyListener() {
                        @Override
                        public void onPropertyReady(String property, Object data) {
                            PropertyManager.set(data.toString(), ObjectUtil.fixObjectType(s.toString()));
                        }
                    }, "source");
                }
                // The flag is cleared before the change event, so handlers that update the source
                // can push text back in through onSourceChanged.
                listenerFlag = false;
                // Reached for user edits and setText(CharSequence), but not for changes made by
                // onSourceChanged, which return at the flag check above.
                if (onChangedEventKey != null) {
                    Event event = new Event(Event.getEvent(onChangedEventKey, getContext()), null, getContext());
                    event.execute(null);
                }
            }
        });
    }

    @Override
    public void setCustomBackground(int tl, int tr, int br, int bl) {
        customBackground = new CustomBackground(backgroundColor, tl, tr, br, bl);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customBackground != null) {
            customBackground.draw(canvas);
        }
        super.onDraw(canvas);
    }

    public void setOnChangedEvent(String key) {
        onChangedEventKey = key;
    }

    /**
     * Replaces any earlier focus listener on editText and fires the event only when focus is lost,
     * not when it is gained.
     */
    public void setOnLostFocusEvent(String eventKey) {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    Event event = new Event(Event.getEvent(eventKey, getContext()), null, getContext());
                    event.execute(null);
                }
            }
        });
    }

    public void setSource(String key) {
        source = key;
    }

    /**
     * Goes through the text watcher, so it also writes to the source and fires the change event.
     */
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    /**
     * Applies an outside value to the field, and null clears it. The cursor is kept where
     * possible: a cursor at 8 with new text "abc" ends up at 3.
     */
    public void onSourceChanged(Object data) {
        if (listenerFlag) {
            return;
        }
        listenerFlag = true;
        if (data == null) {
            // clear() still triggers the watcher, but the set flag makes it return at once.
            editText.getText().clear();
        } else {
            int cursorPosition = editText.getSelectionEnd();
            editText.setText(data.toString());
            editText.setSelection(Math.min(cursorPosition, editText.length()));
        }
        listenerFlag = false;
    }
}
