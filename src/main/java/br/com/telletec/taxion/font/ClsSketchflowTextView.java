/*
 * Text view that draws in a font loaded from the app's assets, applied by each of the three
 * constructors through setFont.
 */
package br.com.telletec.taxion.font;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClsSketchflowTextView extends TextView {

    public ClsSketchflowTextView(Context context) {
        super(context);
        setFont(context);
    }

    public ClsSketchflowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public ClsSketchflowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Loads the asset afresh on every call, so each instance creates its own Typeface; the
     * subpixel flag is ORed in so that paint flags already set stay on.
     */
    protected void setFont(Context ctx) {
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/Sketchflow-Print.ttf");
        setTypeface(font);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
