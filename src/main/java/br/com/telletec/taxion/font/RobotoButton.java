/*
 * Button that shows its label in the Roboto Regular font from the app's assets, set by whichever
 * of the three constructors runs.
 */
package br.com.telletec.taxion.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoButton extends Button {

    public RobotoButton(Context context) {
        super(context);
        setFont(context);
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }

    /**
     * Each call reads the font file again; ORing in the subpixel flag keeps the flags already on
     * the paint.
     */
    protected void setFont(Context ctx) {
        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
        setTypeface(font);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
