/*
 * Lets callers give any custom view per-corner background radii, in the order top-left, top-right,
 * bottom-right, bottom-left.
 */
package com.ralrorio.baseproject.gui.customviews;

public interface CustomView {
    void setCustomBackground(int tl, int tr, int br, int bl);
}
