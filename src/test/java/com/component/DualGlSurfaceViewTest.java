package com.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DualGlSurfaceViewTest {

    /** Dual mode: both views at the image size, side by side with the middle gap between them. */
    @Test
    public void dualModePutsTheViewsSideBySide() {
        DualGlSurfaceView dual = new DualGlSurfaceView(RuntimeEnvironment.getApplication());
        dual.setImageSize(320, 240);
        dual.setPaddingMeddle(5);
        layout(dual);

        GLSurfaceView left = dual.getViewLeft();
        GLSurfaceView right = dual.getViewRight();
        assertEquals(320, left.getWidth());
        assertEquals(240, right.getHeight());
        assertEquals(130, left.getTop());
        // Half the gap, rounded down, right of the left view; the rest and the rounding left of the right one.
        assertEquals(left.getRight() + 2 + 8, right.getLeft());
        assertEquals(130, right.getTop());
    }

    /** Single mode: the left view shrinks to 2x2, the right one is centred at the image size. */
    @Test
    public void singleModeCentresTheRightView() {
        DualGlSurfaceView dual = new DualGlSurfaceView(RuntimeEnvironment.getApplication());
        dual.setImageSize(320, 240);
        dual.setDualView(false);
        layout(dual);

        assertFalse(dual.getDualView());
        assertEquals(2, dual.getViewLeft().getWidth());
        assertEquals(2, dual.getViewLeft().getHeight());
        assertEquals(340, dual.getViewRight().getLeft());
        assertEquals(130, dual.getViewRight().getTop());
        assertEquals(320, dual.getViewRight().getWidth());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
    }
}
