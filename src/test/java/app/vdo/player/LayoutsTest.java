/*
 * Robolectric tests that measure the player's layout views under given measure specs and check the
 * sizes they settle on, then check what ShutterSurfaceLayout builds and how it passes on shutter,
 * frame and surface callbacks. The aspect cases go through measureAspect, which makes a fresh
 * AspectRatioFrameLayout on each call so no mode or ratio carries over between cases. The shutter
 * test records listener calls as strings in one list, so both their order and the listener that
 * got each can be asserted.
 */
package app.vdo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import params.VdoInitParams;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An EXACTLY spec hands the layout a fixed size, so any change comes from the layout's own
     * resize rule.
     */
    private static int exact(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private int[] measureAspect(int mode, float ratio, int w, int h) {
        AspectRatioFrameLayout layout = new AspectRatioFrameLayout(context);
        layout.setResizeMode(mode);
        layout.setAspectRatio(ratio);
        layout.measure(exact(w), exact(h));
        return new int[]{layout.getMeasuredWidth(), layout.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioLayoutSizesToEachResizeMode() {
        float ratio = 16F / 9F;
        // Mode 0 fits inside the box: with 16/9 the width stays 1000 and the height becomes 1000 /
        // 1.777, which is 562.5, kept as 562; with 0.5 the height stays and the width halves to
        // 500.
        assertEquals(1000, measureAspect(0, ratio, 1000, 1000)[0]);
        assertEquals(562, measureAspect(0, ratio, 1000, 1000)[1]);
        int[] fitTall = measureAspect(0, 0.5F, 1000, 1000);
        assertEquals(500, fitTall[0]);
        assertEquals(1000, fitTall[1]);
        // Mode 1 keeps the width and derives the height, 1000 / 0.5 = 2000, even past the box;
        // mode 2 keeps the height and derives the width, 1000 × 16/9 = 1777.
        int[] fixedWidth = measureAspect(1, 0.5F, 1000, 1000);
        assertEquals(1000, fixedWidth[0]);
        assertEquals(2000, fixedWidth[1]);
        int[] fixedHeight = measureAspect(2, ratio, 1000, 1000);
        assertEquals(1777, fixedHeight[0]);
        assertEquals(1000, fixedHeight[1]);
        // Mode 3 fills the box and ignores the ratio; mode 4 grows the short side to cover it,
        // 1777 wide for 16/9 and 2000 tall for 0.5.
        int[] fill = measureAspect(3, ratio, 1000, 1000);
        assertEquals(1000, fill[0]);
        assertEquals(1000, fill[1]);
        int[] zoom = measureAspect(4, ratio, 1000, 1000);
        assertEquals(1777, zoom[0]);
        assertEquals(1000, zoom[1]);
        int[] zoomTall = measureAspect(4, 0.5F, 1000, 1000);
        assertEquals(1000, zoomTall[0]);
        assertEquals(2000, zoomTall[1]);
        // within 1% of the ratio the measured size stays
        int[] near = measureAspect(0, 1.005F, 1000, 1000);
        assertEquals(1000, near[0]);
        assertEquals(1000, near[1]);
    }

    static class RatioLayout extends AutoSizeFrameLayout {
        RatioLayout(Context c) {
            super(c, null);
        }
    }

    /**
     * With ratio 2 only a dimension whose spec is not EXACTLY is derived: 800 wide gives 400 high,
     * 300 high gives 600 wide, and with both exact the 800 by 800 stays.
     */
    @Test
    public void autoSizeLayoutChangesOnlyTheDimensionThatIsNotExact() {
        RatioLayout layout = new RatioLayout(context);
        layout.setAspectRatio(2F);
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        layout.measure(exact(800), atMost);
        assertEquals(800, layout.getMeasuredWidth());
        assertEquals(400, layout.getMeasuredHeight());
        layout.measure(atMost, exact(300));
        assertEquals(600, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
        layout.measure(exact(800), exact(800));
        assertEquals(800, layout.getMeasuredWidth());
        assertEquals(800, layout.getMeasuredHeight());
    }

    /**
     * The layout must hold one match_parent (-1) SurfaceView, its surfaceView field, with the
     * secure flag bit set, over a green background.
     */
    @Test
    public void shutterLayoutHoldsASecureSurfaceAndForwardsToTheLastListener() {
        ShutterSurfaceLayout layout = new ShutterSurfaceLayout(context, null);
        assertEquals(1, layout.getChildCount());
        SurfaceView surface = (SurfaceView) layout.getChildAt(0);
        assertSame(layout.surfaceView, surface);
        assertEquals(-1, surface.getLayoutParams().width);
        assertEquals(-1, surface.getLayoutParams().height);
        // SurfaceControl.SECURE
        assertEquals(0x80, ReflectionHelpers.<Integer>getField(surface, "mSurfaceFlags") & 0x80);
        assertEquals(Color.GREEN, ((ColorDrawable) layout.getBackground()).getColor());

        List<String> calls = new ArrayList<>();
        // With no listener set yet the shutter records nothing.
        layout.triggerShutter();
        layout.setShutterCallback(listener(calls, "first"));
        // The second listener replaces the first, so only "second" gets the shutter and the frame.
        layout.setShutterCallback(listener(calls, "second"));
        VdoInitParams params = new VdoInitParams();
        layout.triggerShutter();
        layout.onFrameReady(params);
        assertEquals(List.of("second shutter", "second frame"), calls);

        SurfaceHolder.Callback callback = surfaceCallback();
        SurfaceHolder.Callback other = surfaceCallback();
        // Each non-null callback is added to the holder rather than replacing the last, and null
        // adds none, so exactly these two remain.
        layout.setSurfCallback(null);
        layout.setSurfCallback(callback);
        layout.setSurfCallback(other);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        assertEquals(2, holder.getCallbacks().size());
        assertTrue(holder.getCallbacks().containsAll(List.of(callback, other)));
    }

    private static SurfaceHolder.Callback surfaceCallback() {
        return new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
    }

    /**
     * Records "<name> shutter" and "<name> frame" for each call, naming the listener that received
     * it.
     */
    private static ShutterSurfaceLayout.ShutterListener listener(List<String> calls, String name) {
        return new ShutterSurfaceLayout.ShutterListener() {
            public void onShutter() {
                calls.add(name + " shutter");
            }

            public void onFrame(VdoInitParams vdoParams) {
                calls.add(name + " frame");
            }
        };
    }
}
