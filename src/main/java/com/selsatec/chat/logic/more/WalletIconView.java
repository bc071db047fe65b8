/*
 * Draws one of several small stroked line icons, picked by a kind string at construction, on a
 * 24-unit grid that is scaled to fit the view. The constructor sets up a rounded stroke paint and
 * builds the whole outline once into a shared Path through buildIcon and its helpers. onMeasure
 * asks for 24dp plus padding. onDraw centers and uniformly scales that fixed Path into the padded
 * area. A null or unlisted kind leaves the Path empty, so nothing is drawn.
 */
package com.selsatec.chat.logic.more;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class WalletIconView extends View {

    /**
     * All path coordinates are in this 24x24 unit space, and both measuring and drawing scale from
     * it.
     */
    private static final float BASE_SIZE = 24f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled only from the constructor, and later draws reuse it unchanged, so the icon cannot
     * change after creation.
     */
    private final Path iconPath = new Path();

    public WalletIconView(Context context, String kind, int color) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units because the canvas is scaled before drawing: at a 48px
        // drawn size the scale is 2 and the stroke is 3.4px.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        buildIcon(kind);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts 24dp to pixels, for example density 2.75 gives round(66) = 66px.
        int size = Math.round(BASE_SIZE * getResources().getDisplayMetrics().density);
        int desiredWidth = Math.max(getSuggestedMinimumWidth(), getPaddingLeft() + size + getPaddingRight());
        int desiredHeight = Math.max(getSuggestedMinimumHeight(), getPaddingTop() + size + getPaddingBottom());
        // resolveSize keeps an EXACTLY spec as given and caps at an AT_MOST limit, so the final
        // size can differ from the desired one.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float drawableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float drawableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Skips drawing when padding leaves no room or the kind added no contours.
        if (drawableWidth <= 0 || drawableHeight <= 0 || iconPath.isEmpty()) return;

        // Uses the smaller side so the square grid fits without distortion; a 100x60 drawable area
        // gives scale 60/24 = 2.5.
        float scale = Math.min(drawableWidth, drawableHeight) / BASE_SIZE;
        int save = canvas.save();
        // Centers the scaled square: in the 100x60 example the 60px square gets dx = paddingLeft +
        // 20 and dy = paddingTop + 0.
        float dx = getPaddingLeft() + (drawableWidth - BASE_SIZE * scale) / 2f;
        float dy = getPaddingTop() + (drawableHeight - BASE_SIZE * scale) / 2f;
        canvas.translate(dx, dy);
        // Translate comes before scale, so dx and dy stay in pixels while the path stays in grid
        // units.
        canvas.scale(scale, scale);
        canvas.drawPath(iconPath, paint);
        // Restores the matrix so later drawing on this canvas is not shifted or scaled.
        canvas.restoreToCount(save);
    }

    /**
     * Each case begins its contours with moveTo or addRoundRect so separate strokes are not joined
     * to earlier points.
     */
    private void buildIcon(String kind) {
        if (kind == null) return;
        switch (kind) {
            case "wallet":
                iconPath.moveTo(19, 8);
                iconPath.lineTo(19, 5.5f);
                iconPath.quadTo(19, 3.8f, 17.4f, 4.1f);
                iconPath.lineTo(5, 6.5f);
                iconPath.quadTo(3, 6.9f, 3, 9);
                roundedRect(3, 8, 21, 20, 2);
                iconPath.moveTo(21, 12);
                iconPath.lineTo(16.5f, 12);
                iconPath.quadTo(14.5f, 12, 14.5f, 14);
                iconPath.quadTo(14.5f, 16, 16.5f, 16);
                iconPath.lineTo(21, 16);
                // A half-unit segment with round caps shows as a small dot.
                line(17.5f, 14, 18, 14);
                break;
            case "pay":
                iconPath.moveTo(8, 3.5f);
                iconPath.lineTo(4.5f, 3.5f);
                iconPath.quadTo(3.5f, 3.5f, 3.5f, 4.5f);
                iconPath.lineTo(3.5f, 8);
                iconPath.moveTo(16, 3.5f);
                iconPath.lineTo(19.5f, 3.5f);
                iconPath.quadTo(20.5f, 3.5f, 20.5f, 4.5f);
                iconPath.lineTo(20.5f, 8);
                iconPath.moveTo(3.5f, 16);
                iconPath.lineTo(3.5f, 19.5f);
                iconPath.quadTo(3.5f, 20.5f, 4.5f, 20.5f);
                iconPath.lineTo(8, 20.5f);
                iconPath.moveTo(20.5f, 16);
                iconPath.lineTo(20.5f, 19.5f);
                iconPath.quadTo(20.5f, 20.5f, 19.5f, 20.5f);
                iconPath.lineTo(16, 20.5f);
                roundedRect(9, 9, 15, 15, 0.8f);
                break;
            case "receive":
                roundedRect(3.5f, 3.5f, 9.5f, 9.5f, 0.8f);
                roundedRect(14.5f, 3.5f, 20.5f, 9.5f, 0.8f);
                roundedRect(3.5f, 14.5f, 9.5f, 20.5f, 0.8f);
                // Short segments with round caps act as dots inside the three corner squares.
                line(6.5f, 6.25f, 6.5f, 6.75f);
                line(17.5f, 6.25f, 17.5f, 6.75f);
                line(6.5f, 17.25f, 6.5f, 17.75f);
                iconPath.moveTo(14.5f, 14.5f);
                iconPath.lineTo(17.5f, 14.5f);
                iconPath.lineTo(17.5f, 17.5f);
                iconPath.lineTo(20.5f, 17.5f);
                line(20.5f, 13.5f, 20.5f, 14.5f);
                iconPath.moveTo(14.5f, 17.5f);
                iconPath.lineTo(14.5f, 20.5f);
                iconPath.lineTo(17.5f, 20.5f);
                line(20.5f, 20, 20.5f, 20.5f);
                break;
            case "bill":
                receiptOutline();
                line(8, 8, 16, 8);
                line(8, 12, 16, 12);
                line(8, 16, 12, 16);
                break;
            case "bank":
                roundedRect(2.5f, 5, 21.5f, 19, 2);
                line(2.5f, 9, 21.5f, 9);
                line(6, 14.5f, 10, 14.5f);
                line(14.5f, 14.5f, 17.5f, 14.5f);
                break;
            case "empty":
                receiptOutline();
                line(8.5f, 9, 10, 9);
                line(14, 9, 15.5f, 9);
                line(10, 14, 14, 14);
                break;
            case "back":
                iconPath.moveTo(14, 5);
                iconPath.lineTo(7, 12);
                iconPath.lineTo(14, 19);
                line(7, 12, 21, 12);
                break;
            case "down":
                iconPath.moveTo(5, 9);
                iconPath.lineTo(12, 16);
                iconPath.lineTo(19, 9);
                break;
            case "chevron":
                iconPath.moveTo(9, 5);
                iconPath.lineTo(16, 12);
                iconPath.lineTo(9, 19);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new contour so the segment never connects to the previous point.
     */
    private void line(float x1, float y1, float x2, float y2) {
        iconPath.moveTo(x1, y1);
        iconPath.lineTo(x2, y2);
    }

    private void roundedRect(float left, float top, float right, float bottom, float radius) {
        // The same radius is used for both corner axes, and each rectangle is its own closed
        // contour.
        iconPath.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
    }

    /**
     * Closed receipt shape with a zigzag bottom edge, shared by "bill" and "empty"; close() joins
     * (8.5,19) back to the start at (5,21).
     */
    private void receiptOutline() {
        iconPath.moveTo(5, 21);
        iconPath.lineTo(5, 4);
        iconPath.quadTo(5, 3, 6, 3);
        iconPath.lineTo(18, 3);
        iconPath.quadTo(19, 3, 19, 4);
        iconPath.lineTo(19, 21);
        iconPath.lineTo(15.5f, 19);
        iconPath.lineTo(12, 21);
        iconPath.lineTo(8.5f, 19);
        iconPath.close();
    }
}
