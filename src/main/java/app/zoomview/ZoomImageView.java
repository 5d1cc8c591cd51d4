/*
 * Shows one bitmap scaled and panned inside an Android view, with drag, fling, pinch and tap input
 * and optional horizontal wrapping. The position is held as center, the bitmap point shown at the
 * middle of the view in bitmap pixels, plus zoom, in screen pixels per bitmap pixel. onDraw,
 * viewToSourceCoord and toScreen all map between screen and bitmap using that same pair. Touch
 * events go to a GestureDetector and, when enabled, a ScaleGestureDetector. Their handlers move
 * center or change zoom, then clampCenter or the fling bounds keep center in range and a redraw is
 * posted. Fitting is lazy: calculateMinScale sets zoom from the view height, and centerInitially
 * acts only after that, on a size change, on setImage or on the first draw.
 */
package app.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import app.sellavex.ZoomableView;

import app.map.AppSettings;
import app.map.BitFlags;

import app.panning.PanHelper;

public class ZoomImageView extends ZoomableView {

   /**
    * Receives recycle and reset calls, except while horizontal wrapping is on, when both return
    * before reaching it.
    */
   private final PanHelper panHelper;

   /**
    * When set, center.x may range over the whole bitmap width, 0 to width, instead of keeping the
    * view edges inside the image.
    */
   private boolean allowUnboundPanHorizontal;

   /**
    * When set, center.y ranges from 0 to the bitmap height and the fit may be scaled by
    * requestedScaleVertical; otherwise center.y is pinned to the bitmap middle.
    */
   private boolean allowUnboundPanVertical;
   /**
    * When set, center.x wraps modulo the bitmap width, copies are drawn beside the image, and
    * pinch zoom, setZoom, reset and recycleImage are all disabled.
    */
   private boolean allowWrappingHorizontal;

   private final String tag = ZoomImageView.class.getSimpleName();

   private Bitmap image;

   private DrawListener onDrawListener;
   private SizeChangedListener onSizeChangedListener;
   private GestureListener gestureListener;

   /**
    * Must be set before the first touch arrives, since onTouchEvent calls it without a null check;
    * while it reports isAllowed, every touch is swallowed.
    */
   private AnimationCheck animatingController;
   /**
    * fitted turns true once calculateMinScale has run with an image, and centered once
    * centerInitially has placed center; setImage clears both for a bitmap of a new size.
    */
   private boolean fitted;
   private boolean centered;
   /**
    * Multiplies the fitted zoom, but only when unbounded vertical pan is on and the value is
    * positive.
    */
   private float requestedScaleVertical;

   /**
    * Example: a bitmap 1000 wide at zoom 0.5 is drawn 500 screen pixels wide.
    */
   private float zoom = 1.0F;
   /**
    * Fling limits for center in bitmap coordinates, rebuilt by updatePanBounds before each fling.
    */
   private final RectF panBounds = new RectF();

   private OverScroller scroller;
   private ScaleGestureDetector scaleDetector;
   private GestureDetector gestureDetector;

   private Paint bitmapPaint;
   /**
    * Scratch objects reused on every draw and tap, so drawing does not allocate them each frame.
    */
   private Rect srcRect;
   private RectF destRect;
   private RectF tempRect;
   private PointF tapPoint;

   private boolean debugEnabled;
   private Paint debugPaint;
   private String debugLine1;
   private String debugLine2;
   private float debugTextSize;

   private float density;

   public ZoomImageView(Context context) {
      super(context);

      zoom = 1.0F;
      bitmapPaint = new Paint();
      srcRect = new Rect();
      destRect = new RectF();
      tempRect = new RectF();
      tapPoint = new PointF();

      debugEnabled = false;
      debugLine1 = "";
      debugLine2 = "";

      density = context.getResources()
              .getDisplayMetrics().density;

      // Debug text is 20 dp high, converted to pixels with the screen density.
      debugTextSize = density * 20;
      scroller = new OverScroller(context);
      // Fling friction is the platform default scaled by the zoom factor setting, so a larger
      // factor makes flings slow down sooner.
      scroller.setFriction(
              ViewConfiguration.getScrollFriction() * AppSettings
                      .getInstance()
                      .getZoomFactor());

      // Pinch scaling exists only when bit 2 of the interaction type is set; otherwise
      // scaleDetector stays null and onTouchEvent skips it.
      if (BitFlags.hasBit2(AppSettings
              .getInstance()
              .getUiInteractionType()))
         scaleDetector = new ScaleGestureDetector(context, scaleHandler);

      gestureDetector = new GestureDetector(context, gestureHandler);
      // Long press and double tap detection are turned off, leaving scroll, fling and single tap
      // up.
      gestureDetector.setIsLongpressEnabled(false);
      gestureDetector.setOnDoubleTapListener(null);

      panHelper = new PanHelper(this);
   }

   @Override
   public boolean isReady() {
      return true;
   }

   @Override
   public boolean isLoading() {
      return true;
   }

   @Override
   public Bitmap getImage() {
      return image;
   }

   @Override
   public void recycleImage(){
      if (allowWrappingHorizontal) {
         return;
      }

      panHelper.recycle();
   }

   @Override
   public boolean isQuickScaleEnabled() {
      int type = AppSettings.getInstance()
              .getUiInteractionType();

      // Quick scale is reported on when bit 4 or bit 8 of the interaction type is set.
      return (BitFlags.hasBit4(type) || BitFlags.hasBit8(type));
   }

   /**
    * Bitmap width on screen at the current zoom, truncated to int, and 0 without an image; the
    * height method below works the same way.
    */
   private int getScaledWidth() {
      return image != null ? (int) (image.getWidth() * zoom) : 0;
   }

   private int getScaledHeight() {
      return image != null ? (int) (image.getHeight() * zoom) : 0;
   }

   /**
    * Acts once per fit: it needs an image and a finished calculateMinScale, and setting centered
    * makes later calls do nothing. A bitmap narrower than the view, or any bitmap under unbounded
    * pan, is centred; a wider one gets its left edge aligned with the view's. Example: view 1080
    * wide, zoom 0.5, bitmap 4000 wide, so the scaled width of 2000 exceeds the view and center.x =
    * 540 / 0.5 = 1080, putting bitmap x 0 at screen x 0.
    */
   private void centerInitially() {
      if (!centered && image != null && fitted) {
         if (allowUnboundPanHorizontal) {
            center.x = image.getWidth() / 2f;
         } else {
            if (getScaledWidth() < getWidth()) {
               center.x = image.getWidth() / 2f;
            } else {
               int initXCoord = (int) (((getWidth() / 2f) / zoom));
               center.x = initXCoord;
            }
         }
         if (allowUnboundPanVertical) {
            center.y = image.getHeight() / 2f;
         } else {
            center.y = image.getHeight() / 2f;
         }
         centered = true;
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (onSizeChangedListener != null)
         onSizeChangedListener.onSizeChanged(w, h);

      // Zoom depends on the view height, so it is refitted before centring, which reads the new
      // zoom.
      calculateMinScale();
      centerInitially();
      invalidate();

   }

   /**
    * Fits the bitmap height to the view height. Example: a view 800 high and a bitmap 1600 high
    * give zoom 0.5; with unbounded vertical pan and requestedScaleVertical 2 that becomes 1.0.
    * Without an image, zoom stays at 1 and fitted stays false, so onDraw tries again.
    */
   private void calculateMinScale() {
      zoom = 1f;
      if (image != null) {
         if (allowUnboundPanVertical) {
            zoom = (float) getHeight() / image.getHeight();
            if (requestedScaleVertical > 0) {
               zoom = zoom * requestedScaleVertical;
            }
         } else {
            zoom = (float) getHeight() / image.getHeight();
         }

         fitted = true;
      }
   }

   /**
    * Pulls center back into the allowed range after every drag, fling step and setPan.
    */
   private void clampCenter() {
      if (image == null) {
         return;
      }
      if (allowUnboundPanHorizontal) {
         if (center.x < 0) {
            center.x = 0;
         } else if (center.x > image.getWidth()) {
            center.x = image.getWidth();
         }
      } else if (allowWrappingHorizontal) {
         if (center.x < 0) {
            // Java's % keeps the sign of the dividend, so a negative value needs the width added.
            // With width 1000, -100 becomes 1000 + (-100) = 900 and 1200 becomes 200.
            center.x = image.getWidth() + center.x % image.getWidth();
         } else if (center.x > image.getWidth()) {
            center.x = center.x % image.getWidth();
         }
      } else {
         // A bitmap narrower than the view is held centred. A wider one keeps half the view width,
         // measured in bitmap pixels, inside the bitmap on both sides, so no black edge shows.
         if (getScaledWidth() < getWidth())
            center.x = image.getWidth() / 2f;
         else {
            int minXCoord = (int) (((getWidth() / 2f) / zoom));
            int maxXCoord = (int) (image.getWidth() - ((getWidth() / 2f) / zoom));

            if (center.x < minXCoord)
               center.x = minXCoord;
            else if (center.x > maxXCoord)
               center.x = maxXCoord;


         }
      }

      if (allowUnboundPanVertical) {
         if (center.y < 0) {
            center.y = 0;
         } else if (center.y > image.getHeight()) {
            center.y = image.getHeight();
         }
      } else {
         // Without unbounded vertical pan, center.y is fixed at the bitmap middle, so vertical
         // drags have no effect.
         center.y = image.getHeight() / 2f;
      }
   }

   /**
    * Set on each ACTION_UP so that the first single-finger scroll of the next drag is dropped. It
    * is cleared by that event, by a multi-finger event or by a scroll soon after a pinch.
    */
   private boolean skipNextScroll = true;

   private final GestureDetector.SimpleOnGestureListener gestureHandler = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         // Flings do nothing unless bit 1 of the interaction type is set; returning true still
         // consumes them.
         if (!BitFlags.hasBit1(AppSettings
                 .getInstance()
                 .getUiInteractionType()))
            return true;

         // Velocity is in screen pixels per second; dividing by zoom converts it to bitmap pixels,
         // and it is negated because center moves against the finger.
         float distX = velocityX / zoom;
         float distY = velocityY / zoom;

         scroller.forceFinished(true);

         updatePanBounds();

         // The scroller animates center itself between panBounds with no overscroll; computeScroll
         // reads its position each frame.
         scroller.fling((int)center.x, (int)center.y, (int)-distX, (int)-distY,
                 (int)panBounds.left, (int)panBounds.right, (int)panBounds.top, (int)panBounds.bottom,
                 0, 0);

         ViewCompat.postInvalidateOnAnimation(ZoomImageView.this);

         return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
         scroller.forceFinished(true);

         // Scroll events within 300 ms of a pinch ending are ignored, so fingers lifting one at a
         // time do not make the image jump.
         if (isRecentScaleEnd()) {
            skipNextScroll = false;
            return true;
         }

         if (e1 != null && e2 != null
                 && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {

            if (skipNextScroll) {
               skipNextScroll = false;
               return true;
            }

            // distX is the previous finger position minus the current one, so center moves against
            // the finger. Example: a drag 100 pixels right at zoom 0.5 moves center.x 200 bitmap
            // pixels left.
            float dx = distX / zoom;
            float dy = distY / zoom;

            center.x += dx;
            center.y += dy;
            clampCenter();
            ViewCompat.postInvalidateOnAnimation(ZoomImageView.this);
         } else {
            skipNextScroll = false;
         }
         return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
         scroller.forceFinished(true);

         // Reports the tap both in view pixels and in bitmap coordinates; gestureListener must
         // have been set first.
         viewToSourceCoord((int) e.getX(), (int) e.getY(), tapPoint);
         gestureListener.onGesture(e.getX(), e.getY(),
                 tapPoint.x, tapPoint.y);

         invalidate();

         return true;
      }
   };
   /**
    * Time of the last pinch end. isRecentScaleEnd uses it to hold back scrolls and fling steps for
    * 300 ms; it starts at 0, so nothing is held before the first pinch.
    */
   private long lastScaleEndTime;

   private final ScaleGestureDetector.OnScaleGestureListener scaleHandler = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

      // Finger span at the previous scale event, so each event applies only the change since the
      // last one.
      private float lastSpan;

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         if (allowWrappingHorizontal) {
            return true;
         }

         lastSpan = scaleDetector.getCurrentSpan();
         return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {

         if (image == null) {
            return true;
         }

         float span = scaleDetector.getCurrentSpan();
         float spanDiff = (span - lastSpan);

         // Each pixel of span change widens the drawn bitmap by two screen pixels, and the new
         // zoom is that width over the bitmap width. Example: width 1000, zoom 0.5 and a span that
         // grows by 50 give (100 + 500) / 1000 = 0.6.
         float change = (((spanDiff * 2) + (image.getWidth() * zoom)) / image.getWidth());
         lastSpan = span;

         // Ignore scales that would shrink the image too far
         if (change < 0.1f) {
            return true;
         }

         zoom = change;
         ViewCompat.postInvalidateOnAnimation(ZoomImageView.this);
         return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
         lastScaleEndTime = System.currentTimeMillis();
      }
   };

   private boolean isRecentScaleEnd() {
      return (System.currentTimeMillis() - lastScaleEndTime) < 300;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

      // While another animation runs, every event is consumed here, so the detectors also miss the
      // ACTION_UP and skipNextScroll is not set.
      if (animatingController.isAllowed())
         return true;

      if (event.getAction() == MotionEvent.ACTION_UP) {
         skipNextScroll = true;
      }

      boolean scaleCheck = true;

      // Pinch input is skipped while wrapping or when the scale detector was never created.
      if (!allowWrappingHorizontal && scaleDetector != null) {
         //Set any state from the two gesture detectors
         scaleCheck = scaleDetector.onTouchEvent(event);
      }

      boolean gestureCheck = gestureDetector.onTouchEvent(event);

      return gestureCheck || scaleCheck || super.onTouchEvent(event);
   }

   /**
    * getPanX and getPanY return this point truncated to int.
    */
   private final PointF center = new PointF(0, 0);

   private void drawRectOutline(Canvas canvas, RectF r, int color) {
      RectF r2 = new RectF(r);
      r2.inset(2, 2);
      Paint linePaint = new Paint();
      linePaint.setColor(color);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setStrokeWidth(5);
      canvas.drawRect(r, linePaint);
   }

   /**
    * Uses the same rules as clampCenter, except that wrapping allows an almost unlimited range
    * because clampCenter wraps each fling step afterwards. An image must be present.
    */
   private void updatePanBounds() {
      if (allowUnboundPanHorizontal ||
              allowWrappingHorizontal) {

         panBounds.left = allowUnboundPanHorizontal ? 0 : -Integer.MAX_VALUE;
         panBounds.right = allowUnboundPanHorizontal ? image.getWidth() : Integer.MAX_VALUE;
      } else {
         if (getScaledWidth() < getWidth()) {
            panBounds.left = image.getWidth() / 2f;
            panBounds.right = panBounds.left;
         } else {
            int minXCoord = (int) (((getWidth() / 2f) / zoom));
            int maxXCoord = (int) (image.getWidth() - ((getWidth() / 2f) / zoom));
            panBounds.left = minXCoord;
            panBounds.right = maxXCoord;
         }
      }
      if (allowUnboundPanVertical) {
         panBounds.top = 0;
         panBounds.bottom = image.getHeight();
      } else {
         panBounds.top = image.getHeight() / 2f;
         panBounds.bottom = panBounds.top;
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      canvas.drawColor(Color.BLACK);

      if (image == null)
         return;

      if (!fitted)
         calculateMinScale();

      if (!centered)
         centerInitially();

      int scaledWidth = getScaledWidth();
      int scaledHeight = getScaledHeight();

      int centerx = getWidth() / 2;
      int centery = getHeight() / 2;

      // The whole bitmap is always the source.
      srcRect.left = 0;
      srcRect.top = 0;
      srcRect.right = image.getWidth();
      srcRect.bottom = image.getHeight();

      // Places bitmap point center at the middle of the view. Example: view width 1080, center.x
      // 1080 and zoom 0.5 give left = 540 - 540 = 0.
      destRect.left = centerx - center.x * zoom;
      destRect.top = centery - center.y * zoom;
      destRect.right = destRect.left + scaledWidth;
      destRect.bottom = destRect.top + scaledHeight;

      canvas.drawBitmap(image, srcRect, destRect, bitmapPaint);

      // Draw wrapped copies to fill the gaps on either side
      if (allowWrappingHorizontal) {
         if (destRect.left > 0) {
            // Each copy sits one scaled width away and reaches 5 pixels further, so it overlaps
            // the main image at the seam.
            tempRect.left = destRect.left - scaledWidth - 5;
            tempRect.top = destRect.top;
            tempRect.right = destRect.left + 5;
            tempRect.bottom = destRect.bottom;
            canvas.drawBitmap(image, srcRect, tempRect, bitmapPaint);
         }

         if (destRect.right < getWidth()) {
            tempRect.left = destRect.right - 5;
            tempRect.top = destRect.top;
            tempRect.right = tempRect.left + scaledWidth + 5;
            tempRect.bottom = destRect.bottom;
            canvas.drawBitmap(image, srcRect, tempRect, bitmapPaint);
         }
      }

      if (debugEnabled) {
         // debugLine1 is rebuilt here each frame before drawDebugText appends the pan, so it does
         // not grow from frame to frame.
         debugLine1 = "Left = " + destRect.left;
         drawRectOutline(canvas, destRect, Color.YELLOW);
      }
      if (debugEnabled)
         drawDebugText(canvas);

      // The listener draws last, on top of the image.
      if (onDrawListener != null)
         onDrawListener.onDraw(canvas);

   }

   /**
    * Each line is drawn twice, first in black one pixel right and one pixel down, then in red over
    * it, which gives a shadow; the first baseline sits 21 dp down.
    */
   protected void drawDebugText(Canvas canvas) {
      debugLine1 += " Pan=" + center.x;

      float y = density * 21;
      if (debugPaint == null) {
         debugPaint = new Paint();
      }
      debugPaint.setTextSize(debugTextSize);
      debugPaint.setARGB(255, 0, 0, 0);
      canvas.drawText("Debug: " + debugLine1, 21, y, debugPaint);

      debugPaint.setARGB(255, 255, 0, 0);
      canvas.drawText("Debug: " + debugLine1, 20, y - 1, debugPaint);

      debugPaint.setTextSize(debugTextSize);
      debugPaint.setARGB(255, 0, 0, 0);
      canvas.drawText("Debug: " + debugLine2, 21, y + debugTextSize, debugPaint);

      debugPaint.setARGB(255, 255, 0, 0);
      canvas.drawText("Debug: " + debugLine2, 20, y + debugTextSize - 1, debugPaint);
   }

   /**
    * Reverses the onDraw mapping: the offset from the view middle, divided by zoom, is added to
    * center. Example: view 1080 wide, zoom 0.5, center.x 1080, and a tap at x 0 give 1080 + (-540
    * / 0.5) = 0. With wrapping, x is shifted back into the bitmap by one width; y is not limited.
    */
   public void viewToSourceCoord(int vX, int vY, PointF t) {
      float halfW = getWidth()/2f;
      float halfH = getHeight()/2f;

      float incX = (vX-halfW)/(zoom);
      float incY = (vY-halfH)/(zoom);

      float sourceX = center.x+incX;
      float sourceY = center.y+incY;


      if (allowWrappingHorizontal) {
         if (sourceX < 0) {
            //We have wrapped!
            sourceX = sourceX + image.getWidth();
         } else if (sourceX > image.getWidth()) {
            sourceX = sourceX - image.getWidth();
         }
      }

      t.set(sourceX, sourceY);
   }

   /**
    * Allocates a new point on each call; the three-argument form fills the caller's point instead.
    */
   @Override
   public PointF viewToSourceCoord(int vX, int vY) {
      PointF p = new PointF();
      viewToSourceCoord(vX, vY, p);
      return p;
   }

   // Gestures

   @Override
   public boolean contains(PointF pt) {
      // Tests a point in view pixels, half-open on the right and bottom, without looking at the
      // bitmap.
      return pt.x >= 0 && pt.x < getWidth() &&
              pt.y >= 0 && pt.y < getHeight();
   }



   @Override
   public void startPan(float startX, float startY) {
      throw new IllegalStateException();
   }

   @Override
   public void movePan(float moveX, float moveY) {
      throw new IllegalStateException();
   }

   @Override
   public void endPan(float lastX, float lastY) {

   }

   // Attributes

   @Override
   public void reset() {
      if (allowWrappingHorizontal) {
         return;
      }

      panHelper.reset();
   }

   /**
    * Takes effect at the next fit, after a size change or a new image size.
    */
   @Override
   public void setRequestedScaleVertical(float requestedScaleVertical) {
      this.requestedScaleVertical = requestedScaleVertical;
   }

   @Override
   public void setImage(Bitmap image) {
      // An image of another size is fitted and centred again; one of the same size keeps the
      // current zoom and centre.
      if (this.image != null && image != null
            && (this.image.getWidth() != image.getWidth() || this.image.getHeight() != image.getHeight())) {
         fitted = false;
         centered = false;
      }
      // The previous bitmap is recycled here, so callers must not keep drawing a bitmap they
      // passed in earlier; passing the same bitmap again keeps it.
      if (this.image != null && this.image != image) {
         this.image.recycle();
         this.image = null;
      }

      this.image = image;
      // After a size change this does nothing, because fitted is false, so the new image is fitted
      // and centred on the next draw.
      centerInitially();
      invalidate();
   }

   @Override
   public void setOnGestureListener(GestureListener gestureListener) {
      this.gestureListener = gestureListener;
   }

   @Override
   public void setIsAnimatingSomethingController(AnimationCheck isAnimatingSomethingController) {
      this.animatingController = isAnimatingSomethingController;
   }

   /**
    * Ignored while wrapping. Center is not clamped again for the new zoom until the next pan.
    */
   @Override
   public void setZoom(float zoom) {
      if (allowWrappingHorizontal) {
         return;
      }

      this.zoom = zoom;
      invalidate();
   }

   @Override
   public void setPan(int panX, int panY) {
      // The requested pan is clamped, or wrapped, at once.
      center.set(panX, panY);
      clampCenter();
      invalidate();
   }

   @Override
   public float getZoom() {
      return zoom;
   }

   @Override
   public int getPanX() {
      return (int) center.x;
   }

   @Override
   public int getPanY() {
      return (int) center.y;
   }

   @Override
   public void setAllowUnboundPanHorizontal(boolean allowUnboundPanHorizontal) {
      // Only true is accepted and false throws IllegalArgumentException, so unbounded pan cannot
      // be switched off once it is on; the vertical setter below works the same way.
      if (!allowUnboundPanHorizontal) {
         throw new IllegalArgumentException();
      }

      this.allowUnboundPanHorizontal = allowUnboundPanHorizontal;
   }

   @Override
   public void setAllowUnboundPanVertical(boolean allowUnboundPanVertical) {
      if (!allowUnboundPanVertical) {
         throw new IllegalArgumentException();
      }

      this.allowUnboundPanVertical = allowUnboundPanVertical;
   }

   @Override
   public void setAllowWrappingHorizontal(boolean allowWrappingHorizontal) {
      this.allowWrappingHorizontal = allowWrappingHorizontal;
   }

   @Override
   public void setOnDrawListener(DrawListener drawListener) {
      this.onDrawListener = drawListener;
   }

   @Override
   public void setOnSizeChangedListener(SizeChangedListener onSizeChangedListener) {
      this.onSizeChangedListener = onSizeChangedListener;
   }

   /**
    * Advances a running fling each frame and moves center to the scroller position, then clamps
    * it. Positions within 300 ms of a pinch end are discarded while the scroller keeps running.
    */
   @Override
   public void computeScroll() {
      super.computeScroll();

      if (!scroller.computeScrollOffset()) {
         return;
      }

      if (isRecentScaleEnd()) {
         return;
      }

      center.x = scroller.getCurrX();
      center.y = scroller.getCurrY();
      clampCenter();
      ViewCompat.postInvalidateOnAnimation(ZoomImageView.this);
   }

   /**
    * Maps a bitmap point to view pixels in pt1, the reverse of viewToSourceCoord; forceFirst is
    * true when its x lies within the view width. With wrapping, pt2 gets the same point one scaled
    * width to the right, or failing that to the left, and secondValid says whether that copy is on
    * screen.
    */
   @Override
   public void toScreen(float mapX, float mapY, ZoomableView.PointPair result) {

      int viewWidth = getWidth();

      int viewHeight = getHeight();

      float mapDiffX = mapX-center.x;
      float mapDiffY = mapY-center.y;

      result.pt1.x = viewWidth / 2f + mapDiffX * zoom;
      result.pt1.y = viewHeight / 2f + mapDiffY * zoom;

      if (result.pt1.x >= 0f && result.pt1.x < viewWidth) {
         result.forceFirst = true;
      } else
         result.forceFirst = false;

      // Off-screen marker until a wrapped position is found
      result.pt2.x = 1.0737418E09F;
      result.pt2.y = 1.0737418E09F;
      result.secondValid = false;

      if (allowWrappingHorizontal) {
         result.pt2.x = result.pt1.x + getScaledWidth();
         result.pt2.y = result.pt1.y;

         if (result.pt2.x >= 0f && result.pt2.x < getWidth()) {
            result.secondValid = true;
         } else {
            result.pt2.x = result.pt1.x - getScaledWidth();

            if (result.pt2.x >= 0f && result.pt2.x < getWidth()) {
               result.secondValid = true;
            }
         }
      }
   }
}
