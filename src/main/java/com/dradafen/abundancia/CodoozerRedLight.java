package com.dradafen.abundancia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown instead of the app's pages when the builder's config server withdraws its run permission.
 */
public class CodoozerRedLight extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole content is one TextView, so this page needs no layout file.
        TextView message = new TextView(this);
        message.setText(R.string.codoozer_red_light);
        setContentView(message);
    }
}
