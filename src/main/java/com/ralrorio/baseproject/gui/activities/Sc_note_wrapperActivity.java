package com.ralrorio.baseproject.gui.activities;

/**
 * The sc_note_wrapper section: like sc_actionbar, a toolbar with a back arrow over the page.
 */
public class Sc_note_wrapperActivity extends Sc_actionbarActivity {
}
