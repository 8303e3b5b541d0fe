/*
 * Hosts pages in the activity_sc_actionbar_wrapper layout, with its toolbar set as the support
 * action bar and an Up button enabled. Title properties aimed at the toolbar or action bar are
 * applied here, then everything goes on to BaseActivity for its own handling.
 */
package com.ralrorio.baseproject.gui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradafen.abundancia.R;

public class Sc_actionbar_wrapperActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_actionbar_wrapper);
        // Has to run after setContentView; the toolbar is found in the layout set on the line
        // above.
        initToolBar();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void setElementProperty(String name, Object value){
        if(name == null)return;
        String[] parts = name.split("\\.");
        if(parts == null || parts.length < 2)return;

        if(parts[0].equals("@wrapper") || parts[0].equals("@section")){
            switch(parts[1]){
                case "toolbar":
                case "actionbar":
                    //prop goes to actionbar
                    switch(parts.length > 2 ? parts[2] : ""){
                        case "title":
                            ActionBar ab = getSupportActionBar();
                            if(ab!=null)ab.setTitle((String)value);
                        break;
                    }
                    break;
            }
        }

        // Called for every name, so the base class still sets the title and forwards other
        // prefixes to the dialog and fragment.
        super.setElementProperty(name, value);
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Treats Up like the Back key, so it follows BaseActivity's page history; returning true
        // reports the event as handled.
        onBackPressed();
        return true;
    }

    private void initToolBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
