package com.ralrorio.baseproject.app.data;

/**
 * The text of one (@...) sub-expression, or of the whole expression, that PropertyManager resolves;
 * the shorter ones are resolved first and put into the longer ones.
 */
class Replacement {
    String key;
    int length;

    Replacement(String key) {
        this.key = key;
        // Fixed at the original text's length; replace() changes key but never this.
        this.length = key.length();
    }

    void replace(String reference, String value) {
        key = key.replace(reference, value);
    }
}
