/*
 * Fills the whole canvas with a rounded rectangle whose four corners each have their own radius in
 * pixels. It then clips the canvas to that shape so later drawing stays inside it. The custom
 * views create one from their layout background color and call draw at the start of onDraw.
 */
package com.ralrorio.baseproject.gui.customviews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CustomBackground {
    Paint paint;
    int color;
    int tl = 0, tr = 0, br = 0, bl = 0;

    public CustomBackground(int color, int tl, int tr, int br, int bl) {
        this.paint = new Paint();
        this.tl = tl;
        this.tr = tr;
        this.bl = bl;
        this.br = br;
        this.color = color;

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Radii that overflow the canvas are halved against its size, and the clamped values are
     * written back into the fields, so they stay reduced on later draws. Example: height 40 with
     * tl 30 and bl 30 sums to 60, so both become 20.
     */
    public void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (tl + bl > height) {
            bl = tl = height >> 1;
        }
        if (tl + tr > width) {
            tr = tl = width >> 1;
        }
        if (tr + br > height) {
            br = tr = height >> 1;
        }
        if (bl + br > width) {
            br = bl = width >> 1;
        }

        // The path runs clockwise from the top edge. Each corner arc spans 90 degrees inside a box
        // twice the radius, and it is skipped for radius 0 to leave a square corner.
        Path p = new Path();
        p.moveTo(tl, 0);
        p.lineTo(width - tr, 0);
        if (tr > 0) {
            p.arcTo(new RectF(width - tr * 2, 0, width, tr * 2), -90, 90);
        }
        p.lineTo(width, height - br);
        if (br > 0) {
            p.arcTo(new RectF(width - br * 2, height - br * 2, width, height), 0, 90);
        }
        p.lineTo(bl, height);
        if (bl > 0) {
            p.arcTo(new RectF(0, height - bl * 2, bl * 2, height), 90, 90);
        }
        p.lineTo(0, tl);
        if (tl > 0) {
            p.arcTo(new RectF(0, 0, tl * 2, tl * 2), 180, 90);
        }

        canvas.drawPath(p, paint);
        // The clip comes after the fill, so the host view's own content, drawn next, is cut to the
        // rounded shape.
        canvas.clipPath(p);
    }
}
