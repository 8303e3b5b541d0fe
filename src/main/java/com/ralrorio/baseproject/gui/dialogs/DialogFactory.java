/*
 * Maps a dialog name to a prepared BaseDialogFragment. "sc_goal_achieved_dialog" yields a
 * ConfirmationDialog with its title, message and positive label taken from named string resources,
 * "main_dialog" yields an unconfigured ConfirmationDialog, and null or any other name yields null.
 */
package com.ralrorio.baseproject.gui.dialogs;

import android.content.Context;
import android.content.res.Resources;

import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.R;

public class DialogFactory {
    public static BaseDialogFragment createDialog(String name, Context context){

        Resources resources = context.getResources();

        BaseDialogFragment fragment = null;

        if(name == null) return null;

        if(name.equals("sc_goal_achieved_dialog")){
            fragment = ConfirmationDialog.newInstance();
            // Title and message are resolved to text now; the positive label is stored as a
            // resource id for later use.
            fragment.setTitle(resources.getString(Util.getResId("sc_goal_achieved_dialog__title", R.string.class)));
            fragment.setText(resources.getString(Util.getResId("sc_goal_achieved_dialog__message", R.string.class)));
            fragment.setPositiveButton(Util.getResId("sc_goal_achieved_dialog__pos__label", R.string.class));
        }
        else if(name.equals("main_dialog")){
            fragment = ConfirmationDialog.newInstance();
        }

        return fragment;
    }
}
