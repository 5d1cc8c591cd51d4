/*
 * Steps the zoom of a ZoomableView. recycle multiplies the current zoom by 1.5, capped at four
 * times the fitted zoom, which makes the image exactly as tall as the view. reset returns to that
 * fitted zoom. Both do nothing while the view has no image.
 */
package app.panning;

import android.graphics.Bitmap;
import android.view.View;

import app.sellavex.ZoomableView;

/**
 * Step zoom for a ZoomableView: recycle() zooms in one step around the current center (zoom-in
 * button, double tap), reset() goes back to the zoom that fits the image height (zoom-out button,
 * triple tap).
 */
public class PanHelper {

   private static final float ZOOM_STEP = 1.5f;
   private static final float MAX_ZOOM_STEPS = 4f;

   /**
    * This must be a ZoomableView. Every method casts it, so any other View fails with
    * ClassCastException on first use.
    */
   private final View view;

   public PanHelper(View view) {
      this.view = view;
   }

   /**
    * Falls back to 1 when there is no image or either height is zero, which also avoids dividing
    * by zero.
    */
   private float getFittedZoom() {
      Bitmap image = ((ZoomableView) view).getImage();
      if (image == null || image.getHeight() == 0 || view.getHeight() == 0)
         return 1f;
      return (float) view.getHeight() / image.getHeight();
   }

   public void recycle() {
      ZoomableView zoomable = (ZoomableView) view;
      if (zoomable.getImage() == null)
         return;
      // Example: a view 1000 px tall and an image 500 px tall give a fitted zoom of 2 and a cap of
      // 8. From zoom 6 the step gives 9, so 8 is used.
      float zoom = Math.min(zoomable.getZoom() * ZOOM_STEP, getFittedZoom() * MAX_ZOOM_STEPS);
      zoomable.setZoom(zoom);
      zoomable.setPan(zoomable.getPanX(), zoomable.getPanY());
   }

   public void reset() {
      ZoomableView zoomable = (ZoomableView) view;
      if (zoomable.getImage() == null)
         return;
      zoomable.setZoom(getFittedZoom());
      zoomable.setPan(zoomable.getPanX(), zoomable.getPanY());
   }
}
