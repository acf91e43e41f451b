package com.component;

/**
 * Callbacks that the GL thread calls on its own thread to set up, resize and draw a surface.
 */
public interface IGLESRenderer {
    /**
     * onSurfaceCreated()
     *
     * Called when the surface is created.
     */
    public void onSurfaceCreated();

    /**
     * onSurfaceChanged()
     *
     * @param width the new width of the surface, which can differ from previous
     * @param height the new height of the surface, which can differ from previous
     */
    public void onSurfaceChanged(int width, int height);

    /**
     * onDrawFrame()
     *
     * Draw the current frame.
     */
    public void onDrawFrame();

    /**
     * Lifecycle hooks passed on from the view; an implementation may leave them empty.
     */
    public void onPause();

    public void onResume();

    public void onDestroy();
}
