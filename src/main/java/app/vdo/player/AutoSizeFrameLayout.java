/*
 * Sizes a frame layout to a width-to-height ratio set through setAspectRatio. onMeasure first lets
 * FrameLayout measure normally. When a positive ratio is set and the measured shape is off by more
 * than one percent, it keeps any dimension the parent gave exactly, derives the other from the
 * ratio, and measures again with both sizes exact. setAspectRatio requests a new layout only when
 * the value changes, and that new layout is what applies the ratio. The class is abstract, so it
 * is used through subclasses.
 */
package app.vdo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import util.VdoLog;

/**
 * Frame layout that sizes itself to the set aspect ratio along the
 * dimensions that are not given exactly.
 */
public abstract class AutoSizeFrameLayout extends FrameLayout {
    // width / height
    private float aspectRatio;

    public AutoSizeFrameLayout( Context c, AttributeSet attrs ) {
        this( c, attrs, 0 );
    }

    public AutoSizeFrameLayout( Context c, AttributeSet attrs, int defStyleAttr ) {
        super( c, attrs, defStyleAttr );
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        String msr = MeasureSpec.toString(widthSpec).replace("MeasureSpec: ", "") +
                " x " + MeasureSpec.toString(heightSpec).replace("MeasureSpec: ", "");
        VdoLog.debug( "AutoSFL", "provided: " + msr );

        super.onMeasure(widthSpec, heightSpec);

        // skip if
        if( aspectRatio <= 0F )
            return;

        int wm = MeasureSpec.getMode( widthSpec );
        int w = getMeasuredWidth();
        int hm = MeasureSpec.getMode( heightSpec );
        int h = getMeasuredHeight();

        VdoLog.debug( "AutoSFL", "measured: " + w + " x " + h );

        // This is the relative mismatch between the wanted ratio and the measured one. With a
        // ratio of 2 and a measured 1000 x 1000 it is 1.0. Anything within plus or minus 0.01
        // counts as a match, so rounding differences do not start a second measure pass.
        float aspectDeformation = aspectRatio / ( (float) w / h ) - 1.0F;
        if( Math.abs( aspectDeformation ) <= 0.01F ) {
            VdoLog.debug( "AutoSFL", "skip measure" );
            return;
        }

        int fw = w; //final width
        int fh = h; //final height

        if( wm == MeasureSpec.EXACTLY && hm == MeasureSpec.EXACTLY ) {
            // size is explicitly known
        } else {
            if( hm == MeasureSpec.EXACTLY ) {
                // honor height but modify width
                fw = (int) ( h * aspectRatio );
            } else {
                if( wm == MeasureSpec.EXACTLY ) {
                    // honor width
                    fh = (int) ( w / aspectRatio );
                } else {
                    // fit within the measured size
                    if( w > ( h * aspectRatio ) )
                        fw = (int) ( h * aspectRatio );
                    else
                        fh = (int) ( w / aspectRatio );
                }
            }
        }

        VdoLog.debug( "AutoSFL", "final " + fw + " x " + fh );
        super.onMeasure( MeasureSpec.makeMeasureSpec( fw, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec( fh, MeasureSpec.EXACTLY ) );
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            // Will cause onMeasure to be called again
            requestLayout();
        }
    }
}
