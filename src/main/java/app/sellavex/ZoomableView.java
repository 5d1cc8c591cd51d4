/*
 * Declares what a pannable image view provides on top of Android's View and Viewport: listener
 * callbacks for size changes, drawing, gestures and animation checks, a PointPair result for
 * image-to-screen mapping, and abstract pan, image and listener methods. The default methods
 * report no quick scale, zoom or readiness, and setZoom, recycleImage and reset throw unless a
 * subclass overrides them.
 */
package app.sellavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

public abstract class ZoomableView extends View implements Viewport {
    public ZoomableView(Context context) {
        super(context);
    }

    public interface SizeChangedListener { void onSizeChanged(int w, int h); }
    public interface DrawListener { void onDraw(Canvas canvas); }
    public interface GestureListener { void onGesture(float x, float y, float amount, float amountY); }
    public interface AnimationCheck { boolean isAllowed(); }

    /**
     * A screen position plus, for a horizontally wrapped image, where its copy one image width
     * away falls.
     */
    public static class PointPair {
        public PointF pt1 = new PointF();
        public PointF pt2 = new PointF();
        public boolean forceFirst;
        public boolean secondValid;

        /**
         * Returns pt1 when it is forced, or when pt2 is not valid and pt1 is nearer to x = 0;
         * otherwise pt2. Example: pt1.x -1060, pt2.x 940, secondValid set gives 940.
         */
        public float getX() {
            return ( forceFirst || ( !secondValid && Math.abs( pt1.x - 0 ) < Math.abs( pt2.x - 0 ) ) ? pt1 : pt2 ).x;
        }

        /**
         * Same choice without the distance test: pt1 unless it is not forced and pt2 is valid.
         */
        public float getY() {
            return ( forceFirst || ( !secondValid ) ? pt1 : pt2 ).y;
        }

        @Override
        public String toString() {
            return "pt1(" + pt1.x + "," + pt1.y + ") pt2(" + pt2.x + "," + pt2.y + ")";
        }
    }

    public boolean isQuickScaleEnabled() { return false; }
    public boolean isZooming() { return false; }
    public boolean isReady() { return false; }

    abstract public void setAllowWrappingHorizontal( boolean allowWrap );

    abstract public void setAllowUnboundPanHorizontal( boolean allowUnbound );
    abstract public void setAllowUnboundPanVertical( boolean allowUnbound );

    abstract public void setImage( Bitmap image );

    abstract public void startPan( float screenXPos, float screenYPos );
    abstract public void movePan( float screenXPos, float screenYPos );
    abstract public void endPan( float screenXPos, float screenYPos );

    /**
     * Subclasses that do not support these operations inherit a throwing default.
     */
    public void setZoom( float scale ) {
        throw new UnsupportedOperationException();
    }

    public void recycleImage() {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    abstract public void setIsAnimatingSomethingController( AnimationCheck controller );
    abstract public void setOnDrawListener( DrawListener listener );
    abstract public void setOnGestureListener( GestureListener listener );
    abstract public void setOnSizeChangedListener( SizeChangedListener listener );

    abstract public Bitmap getImage();
    @Override
    abstract public int getPanX();
    @Override
    abstract public int getPanY();
    @Override
    abstract public float getZoom();

    abstract public boolean isLoading();

    abstract public PointF viewToSourceCoord( int x, int y );

    abstract public void setRequestedScaleVertical( float scale );
}
