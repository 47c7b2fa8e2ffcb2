package app.vdo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import util.VdoLog;

/**
 * Frame layout that measures itself to match the set aspect ratio
 * according to the resize mode.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Modes: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. Any other value is handled as
     * fit.
     */
    private int resizeMode = 0; // fit by default

    // width / height
    private float aspectRatio;

    public AspectRatioFrameLayout(Context c) {
        this(c, null);
    }

    public AspectRatioFrameLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public int getResizeMode() {
        return resizeMode;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        String msr = MeasureSpec.toString(widthSpec).replace("MeasureSpec: ", "") +
                " x " + MeasureSpec.toString(heightSpec).replace("MeasureSpec: ", "");
        VdoLog.debug( "ARFL", "provided: " + msr );

        super.onMeasure(widthSpec, heightSpec);

        // fill: the measured size is kept
        if( resizeMode == 3 )
            return;

        // not yet known
        if( aspectRatio <= 0F )
            return;

        // advisory / suggested
        int mW = getMeasuredWidth();
        int mH = getMeasuredHeight();

        // Positive when the content is wider than the view. Example: ratio 16/9 on 1000x1000 gives
        // 0.78, and fit makes it 1000x562. Within 1% the first measurement is kept.
        float aspectDeformation = aspectRatio / ( (float) mW / mH ) - 1.0F;
        if( Math.abs(aspectDeformation) <= 0.01F )
        {
            VdoLog.debug("ARFL","skip measure");
            return;
        }

        int w = mW, h = mH;

        switch( resizeMode )
        {
            case 2: // fixed height
                w = (int) ( mH * aspectRatio );
                break;
            case 1: // fixed width
                h = (int) ( mW / aspectRatio );
                break;
            case 4: // zoom
                // content fills the bounds and may be clipped
                if( aspectDeformation > 0 ) {
                    w = (int) ( mH * aspectRatio );
                } else
                    h = (int) ( mW / aspectRatio );
                break;
            default:
            case 0: // fit
                // content fits within the bounds
                if( aspectDeformation > 0 ) {
                    h = (int) ( mW / aspectRatio );
                } else
                    w = (int) ( mH * aspectRatio );
                break;
        }

        VdoLog.debug("ARFL","final " + w + " x " + h );
        // A second pass with EXACTLY specs makes the children take the corrected size.
        super.onMeasure( MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) );
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            // Will cause onMeasure to be called again
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

}
