/*
 * Screen with a toolbar and a share button. The button runs the event named shareButton.onclick
 * for this activity, and the toolbar's up arrow acts like the back key.
 */
package com.ralrorio.baseproject.gui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.ralrorio.baseproject.app.Event;
import com.dradafen.abundancia.R;

public class Wrapper_shareActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrapper_share);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar above, so this line must follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.shareButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        new Event(Event.getEvent("shareButton.onclick", this), this, this).execute(null);
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
