/*
 * Shows a bitmap in a View that the user can drag and zoom, and can repeat it horizontally so the
 * image wraps around. Touch events go through the registered listener to onTouchDown, onTouchMove
 * and onTouchUp. handlePan adds each drag delta to mPtPan and clamps it, and recalc turns pan and
 * zoom into mPtCenter, the screen position of the image's top-left corner. onDraw places the main
 * copy at mPtCenter and sets up a second, wrapped copy. The point converters read mPtCenter and
 * the rectangles from the last draw, so every setter calls recalc before invalidate.
 */
package com.obsabex.landrule.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class ViewPanZoomWrappedImage
 extends View
 implements PointSpaceConverter {

    private Bitmap mBmp;
    private boolean mAllowWrapImage;
    private boolean mLockPanUntilMouseUp;
    private boolean mDebug;
    private String mDebugString;

    private OnDrawListener mOnDrawListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    public interface OnSizeChangedListener {
      public void onSizeChanged (int width, int height);
    }

    public interface OnDrawListener {
        public void onDrawPost(Canvas canvas);
    }

    /**
     * Result of imagePtToScreenPt: pt1 is the point on the main copy and pt2 the point on the
     * wrapped copy; the isOnScreen flags test only the x coordinate against the view width.
     */
    public static class PointContext {
        public Point pt1 = new Point();
        public Point pt2 = new Point();
        public boolean isOnScreen1;
        public boolean isOnScreen2;

        @Override
       public String toString() {
          return "pt1(" + pt1.x + "," + pt1.y + ") pt2(" + pt2.x + "," + pt2.y + ")";
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       super.onSizeChanged(w,h,oldw,oldh);
        if ( mOnSizeChangedListener != null ) {
           mOnSizeChangedListener.onSizeChanged(w,h);
        }

       // set initial pan so that vertical center of image is
       // onscreen
       mPtPan.y = (-h/2);

       if (!mAllowWrapImage) {
          // set initial pan so that horizontal center of image is
          // onscreen
          if ( mBmp != null && mBmp.getWidth() < w ) mPtPan.x = (-mBmp.getWidth()/2);
          else mPtPan.x = (-w/2);
       }

       recalc();
       invalidate();
    }

    public Bitmap getImage() {
       return mBmp;
    }

    public void setImage(Bitmap bmp) {
        // The previous bitmap is recycled, so callers must not use it after replacing it. Passing
        // the same bitmap again keeps it as it is.
        if (mBmp != null && mBmp != bmp ) {
          mBmp.recycle();
          mBmp = null;
        }

        mBmp = bmp;

        // Before layout getWidth() is 0, so this does nothing until onSizeChanged sets the pan.
        if ( !mAllowWrapImage && mBmp != null && mBmp.getWidth() < getWidth() ) mPtPan.x = -mBmp.getWidth()/2;

        recalc();
        invalidate();
    }

    public void setLockVerticalScrolling(boolean b) {
       mLockVerticalScrolling = b;
    }

    public float getZoom() {
       return mZoom;
    }

    /**
     * No range is enforced here; the zoom is used as a multiplier in recalc and as a divisor in
     * screenPtToImagePt and the vertical clamp.
     */
    public void setZoom(float z) {
       mZoom = z;
       recalc();
       invalidate();
    }

    public void zoomOut(float amt) {
       mZoom -= amt;
       recalc();
       invalidate();
    }

    public void zoomIn(float amt) {
       mZoom += amt;
       recalc();
       invalidate();
    }

    public void setAllowWrapImage(boolean allowWrapImage) {
       mAllowWrapImage = allowWrapImage;
        // set initial pan so that horizontal center of image is
        // onscreen
        if ( !mAllowWrapImage ) {
          if ( mBmp != null && mBmp.getWidth() < getWidth() ) {
              mPtPan.x = (-mBmp.getWidth()/2);
          }
          else mPtPan.x = -getWidth()/2;
        }
        recalc();
        invalidate();
    }

    @Override protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);

        if ( mBmp != null ) {

           // compute "scaled" bitmap width and height, which is
           // simply dimensions the bitmap would have if it were
           // to be drawn onto the screen at the current zoom level

           // Assertion: if mZoom < 1.0f then cxScaledImage and cyScaledImage
           // are less than cxBmp and cyBmp

           int cxScaledImage = (int)(mBmp.getWidth() * mZoom);
           int cyScaledImage = (int)(mBmp.getHeight() * mZoom);
       
           // define source rectangle in bitmap
           mRcSrc.left = 0;
           mRcSrc.top = 0;
           mRcSrc.right = mBmp.getWidth();
           mRcSrc.bottom = mBmp.getHeight();

           // The main copy's top-left is exactly mPtCenter, so it starts wherever recalc last put
           // it.
           mRcDst1.left = (mZoom*0)+mPtCenter.x;
           mRcDst1.top = (mZoom*0)+mPtCenter.y;
           mRcDst1.right = mRcDst1.left + cxScaledImage;
           mRcDst1.bottom = mRcDst1.top + cyScaledImage;

           canvas.drawBitmap(mBmp,mRcSrc,mRcDst1,mPaint);

           if ( mDebug ) {
              mDebugString = "Left = " + mRcDst1.left;
              drawDebugRectStroke(canvas,mRcDst1,Color.YELLOW);
           }
           
           // now draw the rect that wraps around on the left
           // or the right, depending on whether we're moving left
           // or right

           if ( !mAllowWrapImage && cxScaledImage < getWidth() ) {
              // Parks the second rectangle far to the right so imagePtToScreenPt reports pt2 as
              // off screen. Nothing is drawn for it.
              mRcDst2.left = Float.MAX_VALUE;
              mRcDst2.right= Float.MAX_VALUE;
              mRcDst2.top = mRcDst1.top;
              mRcDst2.bottom = mRcDst1.bottom;
           }
           
           else if ( mRcDst1.right < 0 ) {
             // right side of normal rectangle is offscreen,
             // so we draw wrapped rectangle starting
             // at left of normal rect and continuing off to the
             // left
             mRcDst2.left = mRcDst1.left - cxScaledImage;
             mRcDst2.right = mRcDst2.left + cxScaledImage;
             mRcDst2.top = mRcDst1.top;
             mRcDst2.bottom = mRcDst1.bottom;
             canvas.drawBitmap(mBmp,mRcSrc,mRcDst2,mPaint);
             if ( mDebug ) {
                drawDebugRectStroke(canvas,mRcDst2,0xFFFFAA00);
             }
          }

          else if ( mRcDst1.left > 0 ) {
            // left side of rectangle is onscreen, so we have to
            // draw a wrapped rectangle starting at the left
            // off-screen and continuing to right edge of normal
            // rect
            mRcDst2.left = mRcDst1.left - cxScaledImage;
            mRcDst2.right = mRcDst1.left;
            mRcDst2.top = mRcDst1.top;
            mRcDst2.bottom = mRcDst1.bottom;
            canvas.drawBitmap(mBmp,mRcSrc,mRcDst2,mPaint);
            if ( mDebug ) {
               drawDebugRectStroke(canvas,mRcDst2,0xFFFFAA00);
            }
         }

         else if ( mRcDst1.right < getWidth() ) {
            mRcDst2.left = mRcDst1.right;
            mRcDst2.right = mRcDst2.left + cxScaledImage;
            mRcDst2.top = mRcDst1.top;
            mRcDst2.bottom = mRcDst1.bottom;
            canvas.drawBitmap(mBmp,mRcSrc,mRcDst2,mPaint);
            if ( mDebug ) {
               drawDebugRectStroke(canvas,mRcDst2,0xFFFFAA00);
            }
         }

         else {
            float dLeft = Math.abs(0-mRcDst1.left);
            float dRight= mRcDst1.right - getWidth();
            if ( dLeft < dRight ) {
               mRcDst2.left = mRcDst1.left - cxScaledImage;
               mRcDst2.right= mRcDst1.right;
            }

            else {
               mRcDst2.left = mRcDst1.right;
               mRcDst2.right= mRcDst1.left + cxScaledImage;
            }

            mRcDst2.top = mRcDst1.top;
            mRcDst2.bottom = mRcDst1.bottom;

         }

         if ( mDebug ) {
            mDebugString += " Pan=" + mPtPan.x;
            Paint p = new Paint();
            p.setTextSize(20f);
            p.setARGB(255,0,0,0);
            // The text is drawn twice, black offset by one pixel and then red, which gives the red
            // text a shadow.
            canvas.drawText("Debug: " + mDebugString, 21, 21, p);
            p.setARGB(255,255,0,0);
            canvas.drawText("Debug: " + mDebugString, 20, 20, p);
         }

         // Runs only when a bitmap is set, after all image drawing, so the listener paints on top
         // of the image.
         if ( mOnDrawListener != null ) {
            mOnDrawListener.onDrawPost(canvas);
         }

        }
    }

    /**
     * Records only the start point that handlePan measures drag deltas from; it does not pan.
     */
    public void onTouchDown ( float x, float y ) {
      mPtMouse.set ( (int) Math.floor(x), (int) Math.floor(y) );

      if ( mDebug ) {
         Point pt = new Point();
         screenPtToImagePt((int)x,(int)y,pt);
         mDebugString = "Img (" + pt.x + ", " + pt.y + ")";
      }

   }
   
    public void onTouchMove ( float x, float y ) {
       handlePan( (int)Math.floor(x), (int)Math.floor(y) );
    }

   public void onTouchUp ( float x, float y ) {
      mLockPanUntilMouseUp = false;
   }

   @Override
   public void panBy ( int x, int y ) {
     boolean wasLocked = mLockPanUntilMouseUp;
     mLockPanUntilMouseUp = false;
     mPtMouse.x = 0;
     mPtMouse.y = 0;
     handlePan(x,y);
     invalidate();
     mLockPanUntilMouseUp = wasLocked;
   }

    /**
     * Returns true for the handled actions and also when there is no bitmap, so those events are
     * consumed. Only other actions return false and skip the redraw. Replacing this listener with
     * setOnTouchListener disconnects panning.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
          @Override
          public boolean onTouch (View v, MotionEvent evt) {
             if ( mBmp != null ) {
                int action = evt.getAction();
                float x = evt.getX();
                float y = evt.getY();

                switch ( action ) {
                   case MotionEvent.ACTION_DOWN: {
                      onTouchDown(x,y);
                   } break;
   
                   case MotionEvent.ACTION_MOVE: {
                      onTouchMove(evt.getX(),evt.getY());
                   } break;
   
                   case MotionEvent.ACTION_UP: {
                      onTouchUp(x,y);
                   } break;

                   default: { return false; }
                }
                
                invalidate();
             }
             return true;
         }
    };

    /**
     * While the pan is locked nothing changes, including mPtMouse. After unlocking, the first move
     * therefore jumps by everything dragged since the last recorded point.
     */
    private void handlePan (int xCurrent, int yCurrent ) {
       if ( !mLockPanUntilMouseUp ) {
          // handle horizontal pan

          mPtPan.set (mPtPan.x + (xCurrent - mPtMouse.x),
                      mPtPan.y + (yCurrent - mPtMouse.y)
                     );

          if ( mAllowWrapImage ) {
             // Example with a bitmap width of 800: a pan of -790 dragged by -20 gives -810, which
             // is at or below -800, so it resets to 0. The checks run in order, so a value changed
             // by one check is then tested by the next.
             if ( mPtPan.x <= -mBmp.getWidth()) mPtPan.x = 0;
             if ( mPtPan.x >= mBmp.getWidth()-(getWidth()/2)) mPtPan.x = -(getWidth()/2);
             if ( mPtPan.x >= mBmp.getWidth()/2 ) {
                mPtPan.x = -(mBmp.getWidth() - (mBmp.getWidth()/2));
             }
          }
          else {
             if ( mBmp.getWidth() < getWidth() ) {
                mPtPan.x = -(mBmp.getWidth()/2);
             }
             else {
                // Example with a bitmap width of 2000 and a view width of 1000: pan.x is kept
                // between -1500 and -500. At zoom 1, -500 aligns the image's left edge with the
                // view and -1500 aligns its right edge.
                if ( mPtPan.x > -(getWidth()/2)) {
                   mPtPan.x = -(getWidth()/2);
                }

                else if ( mPtPan.x < -(mBmp.getWidth()-(getWidth()/2))) {
                   mPtPan.x = -(mBmp.getWidth()-(getWidth()/2));
                }
             }
          }

           if ( mLockVerticalScrolling ) {
             // handle vertical pan

             int cyImage = (int) (mBmp.getHeight() * mZoom);

             if ( cyImage <= getHeight() ) {
                mPtPan.y = -mBmp.getHeight()/2;
             }
             else {
                // Example with height 800 and zoom 2: marginTop = -200, so mPtCenter.y = 400 +
                // (-200 * 2) = 0 and the image top meets the view top.
                int marginTop = -(int)((getHeight()/2)/mZoom);
                if ( mPtPan.y > marginTop ) {
                   mPtPan.y = marginTop;
                }

                // Example with a bitmap height of 1000, view height 800 and zoom 2: the result is
                // -(1000 - 200) = -800. The top lands at 400 - 1600 = -1200 and the bottom at
                // -1200 + 2000 = 800, the view bottom. getHeight()/2 is divided as an integer
                // before the zoom.
                int marginBottom = -(int)((mBmp.getHeight()-(getHeight()/2)/mZoom));
                if ( mPtPan.y < marginBottom ) {
                   mPtPan.y = marginBottom;
                }
             }
          }

          recalc();
          // Storing the current point makes the next move's delta relative to this one.
          mPtMouse.set(xCurrent, yCurrent);
       }
    }

    private void recalc() {
       // Adding this offset gives mPtCenter = view center + pan * zoom. Example: width 1000, pan.x
       // = -500 and zoom 2 give 500 - 500 - 500 = -500.
       mPtPanOffset.set ((int)(mPtPan.x*(mZoom-1.0f)),
                         (int)(mPtPan.y*(mZoom-1.0f))
                        );

       mPtCenter.set (getWidth()/2 + mPtPan.x + mPtPanOffset.x,
                      getHeight()/2 + mPtPan.y + mPtPanOffset.y
                     );
    }
    
    /**
     * Draws a 5-pixel outline of rc in the given colour, used to show where each copy lands when
     * debugging.
     */
    private void drawDebugRectStroke(Canvas canvas, RectF rc, int color) {
       RectF rcn = new RectF(rc);
       rcn.inset(2,2);
       Paint paint = new Paint();
       paint.setColor(color);
       paint.setStyle(Paint.Style.STROKE);
       paint.setStrokeWidth(5f);
       canvas.drawRect(rc,paint);
    }

    // using ptCenter, which is computed in recalc()
    @Override
    public void screenPtToImagePt (int xscreen, int yscreen, Point out)
    {
       int left = (int)( (mZoom*0)+mPtCenter.x );
       int top = (int)((mZoom*0)+mPtCenter.y );

       int diffx = xscreen - left;
       int diffy = yscreen - top;

       // Example: zoom 2, mPtCenter.x = -500 and xscreen = 100 give diffx = 600 and image x = 300.
       out.x = (int) (diffx / mZoom);
       out.y = (int) (diffy / mZoom);

       // A negative x is wrapped once by adding the bitmap width, whether or not wrapping is
       // enabled. Example: -60 becomes width - 60.
       if ( out.x < 0 ) {
         out.x = mBmp.getWidth()-(-out.x);
       }
       else if ( mAllowWrapImage && out.x >= mBmp.getWidth() ) {
         out.x = out.x - mBmp.getWidth();
       }
    }

    public Point screenPtToImagePt ( int xscreen, int yscreen ) {
      Point pt = new Point();
      screenPtToImagePt ( xscreen, yscreen, pt );
      return pt;
    }

    @Override
    public void imagePtToScreenPt ( int ximage, int yimage, PointContext out ) {
        // Uses the rectangles from the last onDraw, so the result reflects the pan and zoom at
        // that draw, not later changes.
        out.pt1.x = (int)(mRcDst1.left + (mZoom*ximage));
        out.pt1.y = (int)(mRcDst1.top + (mZoom*yimage));
        out.isOnScreen1 = false;

        out.pt2.x = (int)(mRcDst2.left + (mZoom*ximage));
        out.pt2.y = out.pt1.y;
        out.isOnScreen2 = false;

        if ( out.pt1.x >= 0 && out.pt1.x < getWidth() ) out.isOnScreen1 = true;

        if ( out.pt2.x >= 0 && out.pt2.x < getWidth() ) out.isOnScreen2 = true;
      }

    @Override
    public boolean isPtOnScreen (Point pt ) {
      return pt.x >= 0 && pt.x < getWidth();
    }

    public void animateTo ( float xPosPercent, float yPosPercent )
    {
    }

    /**
     * Wrapping is on by default, and the view registers its own touch listener so that drags pan
     * the image.
     */
    public ViewPanZoomWrappedImage(Context ctx) {
        super(ctx);
        setOnTouchListener(mOnTouchListener);
        mLockPanUntilMouseUp = false;
        mAllowWrapImage = true;
        mDebug = false;
        mDebugString = "";
    }

    public void setOnSizeChangedListener ( OnSizeChangedListener l ) { mOnSizeChangedListener = l; }
    public void setOnDrawListener ( OnDrawListener l ) { mOnDrawListener = l; }

    public void setLockPanUntilMouseUp ( boolean b ) { mLockPanUntilMouseUp = b; }

    // pan of the image's top-left corner relative to the view center
    private Point mPtPan = new Point(0,0);
    // screen position of the image's top-left corner at the current pan and zoom level
    private Point mPtCenter = new Point(0,0);
    // extra offset added to the pan by the current zoom level
    private Point mPtPanOffset = new Point(0,0);
    // mouse position
    private Point mPtMouse = new Point(0,0);
    // zoom factor; higher numbers result in greater zoom
    private float mZoom = 1.0f;
    // keeps vertical panning within the image bounds
    private boolean mLockVerticalScrolling = true;

    /**
     * Default paint used for both bitmap copies.
     */
    private Paint mPaint = new Paint();

    /**
     * These rectangles are reused on every draw. mRcSrc always covers the whole bitmap, mRcDst1 is
     * the main copy and mRcDst2 the wrapped copy.
     */
    private Rect mRcSrc = new Rect();
    private RectF mRcDst1 = new RectF();
    private RectF mRcDst2 = new RectF();

    /**
     * Pan in the same unscaled units as mPtPan. With wrapping off it lies between the clamps
     * applied in handlePan.
     */
    public int getPanX() {
        return mPtPan.x;
    }

    public int getPanY() {
        return mPtPan.y;
    }

}
