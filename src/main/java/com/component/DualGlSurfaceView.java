/*
 * Hosts two GLSurfaceViews inside a RelativeLayout, inflated from a layout resource found by name,
 * and places them either side by side or with only the right one centred. Every setter stores its
 * value and then calls updateUI. updateUI rebuilds both views' layout params from the current
 * mode, the shared image size and the three padding values, so the setters can be called in any
 * order. A zero width or height falls back to WRAP_CONTENT.
 */
package com.component;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class DualGlSurfaceView extends RelativeLayout {
    private Context ctx;
    private GLSurfaceView GlSurfaceViewLeft;
    private GLSurfaceView GlSurfaceViewRight;
    /**
     * Starts true, so init lays the views out side by side until setDualView(false) is called.
     */
    private boolean isDualMode = true;
    /**
     * Size given to each view; 0 in either dimension makes updateUI use WRAP_CONTENT instead.
     */
    private int gl_width = 0;
    private int gl_height = 0;
    private int gl_padding_l = 0;
    private int gl_padding_r = 0;
    private int gl_padding_m = 0;

    public DualGlSurfaceView(Context context) {
        super(context);
        ctx = context;
        init();
    }

    public DualGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    private void init() {
        // The layout and both view ids are resolved by name at runtime, so resources with exactly
        // these names must exist in the app's package. The inflated content is attached to this
        // layout.
        View view = inflate(ctx, ctx.getResources().getIdentifier("dual_glsurfaceview", "layout", ctx.getPackageName()), this);

        GlSurfaceViewLeft = (GLSurfaceView) view.findViewById(ctx.getResources().getIdentifier("GlSurfaceViewLeft", "id", ctx.getPackageName()));
        GlSurfaceViewRight = (GLSurfaceView) view.findViewById(ctx.getResources().getIdentifier("GlSurfaceViewRight", "id", ctx.getPackageName()));

        // Runs the first layout pass so the views are placed before any setter is called.
        setDualView(isDualMode);
    }

    //define set dual video mode.
    public void setDualView( boolean dualMode ) {
        isDualMode = dualMode;
        // Both views stay visible in either mode; single mode hides the left view by shrinking it
        // in updateUI instead.
        GlSurfaceViewLeft.setVisibility(VISIBLE);
        GlSurfaceViewRight.setVisibility(VISIBLE);

        updateUI();
    }

    public boolean getDualView() {
        return isDualMode;
    }

    public void setImageSize(int width, int height) {
        Log.d("Morgan", "setImageSize DualGlSurfaceView");
        gl_width = width;
        gl_height = height;
        updateUI();
    }

    public void setPaddingLeft(int l) {
        gl_padding_l = l;
        updateUI();
    }

    public void setPaddingRight(int r) {
        gl_padding_r = r;
        updateUI();
    }

    public void setPaddingMeddle(int m) {
        gl_padding_m = m;
        updateUI();
    }

    private void updateUI() {
        if (isDualMode) {
            int mul_number = GlSurfaceViewLeft.getId(); // anchor id for RIGHT_OF

            if (gl_width != 0 && gl_height != 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(gl_width, gl_height);
                // The middle padding is split with integer division. The left view takes half of
                // it as its right margin, and the right view's left margin below adds the rest.
                lp.setMargins(gl_padding_l,0,(gl_padding_m / 2),0);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                GlSurfaceViewLeft.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(gl_padding_l,0,(gl_padding_m / 2),0);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                GlSurfaceViewLeft.setLayoutParams(lp);
            }

            if (gl_width != 0 && gl_height != 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(gl_width, gl_height);
                // Places the right view after the left view, found by its id.
                lp.addRule(RelativeLayout.RIGHT_OF, mul_number);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                // For m = 10 the left view's right margin is 5 and the right view's left margin is
                // 10 + 5 = 15. For odd m = 7 they are 3 and 7 + 3 + 1 = 11, where the +1 restores
                // the unit lost by halving.
                if (gl_padding_m% 2 == 0)
                    lp.setMargins(gl_padding_m + (gl_padding_m / 2),0,gl_padding_r,0);
                else
                    lp.setMargins(gl_padding_m + (gl_padding_m / 2) + 1,0,gl_padding_r,0);
                GlSurfaceViewRight.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.RIGHT_OF, mul_number);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                if (gl_padding_m% 2 == 0)
                    lp.setMargins(gl_padding_m + (gl_padding_m / 2),0,gl_padding_r,0);
                else
                    lp.setMargins(gl_padding_m + (gl_padding_m / 2) + 1,0,gl_padding_r,0);
                GlSurfaceViewRight.setLayoutParams(lp);
            }

            Log.d("Morgan", "updateUI 000");
        } else {
            if (gl_width != 0 && gl_height != 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(gl_width, gl_height);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // In single mode the left view is cut to 2 by 2 pixels with no rules. Only the
                // right view is centred, at the image size or WRAP_CONTENT.
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(2, 2);
                GlSurfaceViewLeft.setLayoutParams(lp2);
                GlSurfaceViewRight.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(2, 2);
                GlSurfaceViewLeft.setLayoutParams(lp2);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                GlSurfaceViewRight.setLayoutParams(lp);
            }
        }
    }

    /**
     * These return the views found in init. Any layout params set on them directly are overwritten
     * by the next updateUI call.
     */
    public GLSurfaceView getViewLeft() {
        return GlSurfaceViewLeft;
    }

    public GLSurfaceView getViewRight() {
        return GlSurfaceViewRight;
    }
}
