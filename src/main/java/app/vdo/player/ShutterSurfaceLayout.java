/*
 * Holds a SurfaceView that fills a frame layout and relays two kinds of notices to one registered
 * ShutterListener. The constructor adds the surface view and keeps its SurfaceHolder, so
 * setSurfCallback can attach holder callbacks any time after construction; a null callback is
 * ignored. triggerShutter and onFrameReady forward to the listener and do nothing while none is
 * set. Setting a listener replaces the previous one.
 */
package app.vdo.player;

import params.VdoInitParams;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class ShutterSurfaceLayout extends FrameLayout {
    SurfaceHolder surfaceHolder;

    public SurfaceView surfaceView;

    public ShutterSurfaceLayout(Context c, AttributeSet attributeSet) {
        this( c, attributeSet, 0 );
    }

    public ShutterSurfaceLayout(Context c, AttributeSet attributeSet, int styleId) {
        super( c, attributeSet, styleId );

        if( getBackground() == null )
            setBackgroundColor( Color.GREEN );

        surfaceView = new SurfaceView( c );
        // A secure surface keeps its contents out of screenshots and off non-secure displays.
        surfaceView.setSecure( true );

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT );
        addView( surfaceView, lp );

        surfaceHolder = surfaceView.getHolder();
    }

    public void triggerShutter() {
        if( shutterListener != null )
            shutterListener.onShutter();
    }

    public void onFrameReady( VdoInitParams vdoParams ) {
        if( shutterListener != null )
            shutterListener.onFrame( vdoParams );
    }

    public void setShutterCallback( ShutterListener listener ) {
        this.shutterListener = listener;
    }

    private ShutterListener shutterListener;

    public interface ShutterListener {
        public void onShutter();
        public void onFrame( VdoInitParams vdoParams );
    }

    public void setSurfCallback( SurfaceHolder.Callback callback ) {
        if( callback != null ) {
            surfaceHolder.addCallback( callback );
        }
    }
}
