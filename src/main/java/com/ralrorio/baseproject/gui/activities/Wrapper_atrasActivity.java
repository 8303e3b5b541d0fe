package com.ralrorio.baseproject.gui.activities;

/**
 * The wrapper_atras section: like sc_actionbar, a toolbar with a back arrow over the page.
 */
public class Wrapper_atrasActivity extends Sc_actionbarActivity {
}
