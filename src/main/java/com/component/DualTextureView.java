package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.RelativeLayout;

/**
 * DualGlSurfaceView's layout with TextureViews: two views side by side in dual mode, with a gap
 * between them, or the left view alone and centred in single mode (the playback screen draws on
 * the left view), with the right one kept at 2x2 pixels, as DualGlSurfaceView keeps its hidden view.
 */
public class DualTextureView extends RelativeLayout {
    private TextureView mViewLeft;
    private TextureView mViewRight;
    private boolean isDualMode = true;
    private int gl_width = 0;
    private int gl_height = 0;
    private int gl_padding_m = 0;

    public DualTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewLeft = new TextureView(context);
        mViewLeft.setId(generateViewId());
        mViewRight = new TextureView(context);
        addView(mViewLeft);
        addView(mViewRight);
        setDualView(isDualMode);
    }

    public void setDualView(boolean dualMode) {
        isDualMode = dualMode;
        updateUI();
    }

    public boolean getDualView() {
        return isDualMode;
    }

    /** The size of each view; 0 leaves them at WRAP_CONTENT. */
    public void setImageSize(int width, int height) {
        gl_width = width;
        gl_height = height;
        updateUI();
    }

    /** The gap between the two views in dual mode. */
    public void setPaddingMeddle(int m) {
        gl_padding_m = m;
        updateUI();
    }

    private void updateUI() {
        boolean sized = gl_width != 0 && gl_height != 0;
        int width = sized ? gl_width : LayoutParams.WRAP_CONTENT;
        int height = sized ? gl_height : LayoutParams.WRAP_CONTENT;
        LayoutParams left = new LayoutParams(width, height);
        LayoutParams right = new LayoutParams(width, height);
        if (isDualMode) {
            left.addRule(CENTER_VERTICAL);
            left.setMargins(0, 0, gl_padding_m / 2, 0);
            right.addRule(RIGHT_OF, mViewLeft.getId());
            right.addRule(CENTER_VERTICAL);
            right.setMargins(gl_padding_m - gl_padding_m / 2, 0, 0, 0);
        } else {
            left.addRule(CENTER_IN_PARENT);
            right = new LayoutParams(2, 2); // kept at 2x2 so that its surface stays
        }
        mViewLeft.setLayoutParams(left);
        mViewRight.setLayoutParams(right);
    }

    public TextureView getViewLeft() {
        return mViewLeft;
    }

    public TextureView getViewRight() {
        return mViewRight;
    }
}
