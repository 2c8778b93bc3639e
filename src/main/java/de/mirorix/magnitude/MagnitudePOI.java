/*
 * Draws a POI's icon centred with its title under it; onMeasure reports the size so ARLayout can
 * centre the view on its bearing. The icon is the bitmap from the attributes, or else the icon
 * resource decoded.
 */
package de.mirorix.magnitude;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * An AR POI: its icon with its title below.
 */
public class MagnitudePOI extends ARSphericalView {

    private final String title;
    private final Bitmap icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MagnitudePOI(Context context, MagnitudeActivity activity, PoiAttributes attributes) {
        super(context, attributes.getLatitude(), attributes.getLongitude(), attributes.getAltitude());
        title = attributes.getTitle();
        icon = attributes.getIcon() != null ? attributes.getIcon() : BitmapFactory.decodeResource(
                context.getResources(), attributes.getIconResource());
        paint.setColor(Color.WHITE);
        // The dark shadow keeps the white title readable over the camera image.
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the wider of the icon and the title; the height is the icon plus one line
        // of the font.
        setMeasuredDimension(Math.max(icon.getWidth(), (int) paint.measureText(title)),
                icon.getHeight() + (int) paint.getFontSpacing());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(icon, (getWidth() - icon.getWidth()) / 2f, 0, null);
        // ascent is negative, so subtracting it puts the baseline one ascent below the icon, and
        // the title starts right under it.
        canvas.drawText(title, getWidth() / 2f, icon.getHeight() - paint.ascent(), paint);
    }
}
