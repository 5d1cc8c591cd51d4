/*
 * Converts map coordinates to screen coordinates and exposes the zoom, pan and pixel size that
 * counters and strips are placed by.
 */
package app.sellavex;

import android.graphics.PointF;

public interface Viewport {
    public void toScreen(float x, float y, ZoomableView.PointPair point);
    public void setPan(int panX, int panY);
    public float getZoom();
    public boolean contains(PointF point);
    public int getWidth();
    public int getHeight();
    public int getPanX();
    public int getPanY();
}
