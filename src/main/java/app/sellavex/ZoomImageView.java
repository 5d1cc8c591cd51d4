/*
 * Displays one bitmap scaled to the view's height and lets a one-finger drag pan across it,
 * optionally wrapping horizontally so the image repeats side by side. The pan point is kept in
 * image pixels and is the image coordinate drawn at the view's centre, while scale turns image
 * pixels into screen pixels. Touch events feed startPan and movePan, which shift and clamp the
 * pan. onDraw computes the scale and the first pan once the view has a size, then draws the bitmap
 * and, when wrapping, copies beside it. toScreen and fillSourceCoord convert between image and
 * screen coordinates using the same pan and scale.
 */
package app.sellavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends ZoomableView {

    /**
     * Extra factor on top of the fit-to-height scale. initScale uses it only when vertical unbound
     * panning is on and the value is positive.
     */
    private float requestedScale;

    /**
     * Set once initScale has run with a non-null image; initialPan waits for it.
     */
    private boolean scaleReady;

    private boolean allowUnboundPanHorizontal;
    private boolean allowUnboundPanVertical;
    /**
     * Set once initialPan has placed the pan. setImage clears it when a bitmap of a different size
     * arrives.
     */
    private boolean panReady;
    private boolean wrapHorizontal;

    /**
     * Image-space point shown at the centre of the view.
     */
    private PointF pan = new PointF( 0, 0 );
    /**
     * Previous touch position in screen pixels; movePan takes its delta from it.
     */
    private PointF lastTouch = new PointF( 0, 0 );

    private float scale = 1f;
    private Paint bitmapPaint = new Paint();
    private Bitmap image;

    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private RectF secondRect = new RectF();

    private SizeChangedListener sizeChangedListener;
    private DrawListener drawListener;

    private boolean panLocked, debugEnabled;

    private String debugLeftText, debugImageText;
    private float density, debugTextSize;
    private Paint textPaint;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            // With no bitmap the touch is consumed but ignored, because the pan code reads the
            // image's size.
            if( image == null )
                return true;

            int action = event.getAction();
            float xPos = event.getX();
            float yPos = event.getY();

            if( action == MotionEvent.ACTION_DOWN ) {
                startPan( xPos, yPos );
            }
            else if( action == MotionEvent.ACTION_MOVE ) {
                movePan( event.getX(), event.getY() );
            }
            else if( action == MotionEvent.ACTION_UP ) {
                endPan( xPos, yPos );
            }
            else {
                // Any other action value is left unhandled and causes no redraw.
                return false;
            }

            // Redraws after each handled event so the new pan shows.
            invalidate();

            return true;
        }
    };

    public ZoomImageView( Context context ) {
        super( context );
        setOnTouchListener( touchListener );
        panLocked = false;

        debugEnabled = false;
        debugLeftText = debugImageText = "";
        density = context.getResources().getDisplayMetrics().density;
        // 20 dp in pixels, e.g. 40 px at density 2.
        debugTextSize = 20 * density;
    }

    private int getScaledHeight() {
        return image != null ? ( int ) ( image.getHeight() * scale ) : 0;
    }

    private int getScaledWidth() {
        return image != null ? ( int ) ( image.getWidth() * scale ) : 0;
    }

    /**
     * Places the starting pan once scale is known. Horizontally the image is centred when unbound
     * or narrower than the view; otherwise pan.x is half a view width in image pixels, which puts
     * the image's left edge at the view's left edge. Example: view 1080 wide, scale 2, image 1000
     * wide gives pan.x = 540 / 2 = 270 and a draw left of 540 - 270 * 2 = 0. Vertically the image
     * is always centred.
     */
    private void initialPan() {
        if( panReady || image == null || !scaleReady )
            return;

        if( allowUnboundPanHorizontal ) {
            pan.x = image.getWidth() / 2f;
        }
        else {
            if( getScaledWidth() < getWidth() ) {
                pan.x = image.getWidth() / 2f;
            }
            else {
                pan.x = ( int ) ( ( getWidth() / 2f ) / scale );
            }
        }

        if( allowUnboundPanVertical )
            pan.y = image.getHeight() / 2f;
        else
            pan.y = image.getHeight() / 2f;

        panReady = true;
    }

    /**
     * Fits the image height to the view height, e.g. a 500 px tall image in a 1500 px view gives
     * scale 3; with vertical unbound panning a positive requestedScale of 2 makes it 6.
     * onSizeChanged calls this again on every size change.
     */
    private void initScale() {
        scale = 1;

        if( image != null ) {
            if( allowUnboundPanVertical ) {
                scale = getHeight() / ( float ) image.getHeight();

                if( requestedScale > 0 )
                    scale *= requestedScale;
            }
            else {
                scale = getHeight() / ( float ) image.getHeight();
            }

            scaleReady = true;
        }
    }

    /**
     * Keeps the pan in range and needs a non-null image. Unbound mode lets pan.x go from 0 to the
     * image width. Wrapping folds it back with a modulo: width 1000 turns -250 into 750 and 1300
     * into 300. Otherwise a wider-than-view image is kept from showing past its edges, and a
     * narrower one is centred. Vertically the pan stays within the image height when unbound and
     * is centred otherwise.
     */
    private void clampPan() {
        if( allowUnboundPanHorizontal ) {
            if( pan.x < 0 ) {
                pan.x = 0;
            }
            else if( pan.x > image.getWidth() ) {
                pan.x = image.getWidth();
            }
        }
        else if( wrapHorizontal ) {
            if( pan.x < 0 )
                pan.x = image.getWidth() + pan.x % image.getWidth();
            else if( pan.x > image.getWidth() )
                pan.x = pan.x % image.getWidth();
        }
        else {
            if( getScaledWidth() >= getWidth() ) {
                float halfWidth = getWidth() / 2f;

                // Example: view 1080, scale 2, image 1000 gives minX 270 and maxX 730, so each
                // image edge can reach the matching view edge but no further.
                int minX = ( int ) ( halfWidth / scale );
                int maxX = ( int ) ( image.getWidth() - halfWidth / scale );

                if( pan.x < minX )
                    pan.x = minX;
                else if( pan.x > maxX )
                    pan.x = maxX;
            }
            else {
                pan.x = image.getWidth() / 2f;
            }
        }

        if( allowUnboundPanVertical ) {
            if( pan.y < 0 ) {
                pan.y = 0;
            }
            else if( pan.y > image.getHeight() ) {
                pan.y = image.getHeight();
            }
        }
        else {
            pan.y = image.getHeight() / 2f;
        }
    }

    @Override
    public boolean contains( PointF pt ) {
        // Tests against the view bounds, not the drawn image.
        return pt.x >= 0 && pt.x < getWidth() && pt.y >= 0 && pt.y < getHeight();
    }

    @Override
    public void toScreen( float xPos, float yPos, PointPair pp ) {
        // Maps an image coordinate to the screen as centre + (x - pan) * scale, after folding x
        // into the image when wrapping. forceFirst marks pt1 as horizontally on screen. When
        // wrapping, pt2 tries the copy one scaled width to the right, then to the left. Example:
        // view 1080, scale 2, width 1000, pan.x 900, x 100 gives pt1.x = 540 - 1600 = -1060, and
        // pt2.x = 940 is on screen, so secondValid is set.
        if( wrapHorizontal ) {
            if( xPos < 0 )
                xPos = image.getWidth() + xPos % image.getWidth();
            else if( xPos > image.getWidth() )
                xPos = xPos % image.getWidth();
        }

        xPos -= pan.x;
        yPos -= pan.y;

        pp.pt1.x = getWidth() / 2f + ( xPos * scale );
        pp.pt1.y = getHeight() / 2f + ( yPos * scale );

        if( pp.pt1.x >= 0 && pp.pt1.x < getWidth() )
            pp.forceFirst = true;
        else
            pp.forceFirst = false;

        // far off-screen until a visible wrapped copy is found
        pp.pt2.x = pp.pt2.y = Integer.MAX_VALUE / 2;
        pp.secondValid = false;

        if( wrapHorizontal ) {
            pp.pt2.x = pp.pt1.x + getScaledWidth();
            pp.pt2.y = pp.pt1.y;

            if( ( pp.pt2.x >= 0 && pp.pt2.x < getWidth() ) ) {
                pp.secondValid = true;
            }
            else {
                pp.pt2.x = pp.pt1.x - getScaledWidth();

                if( ( pp.pt2.x >= 0 && pp.pt2.x < getWidth() ) ) {
                    pp.secondValid = true;
                }
            }
        }
    }

    @Override
    public void setPan( int x, int y ) {
        // The pan is taken as whole image pixels and then clamped, so an out-of-range request
        // lands on the nearest allowed pan.
        pan.set( x, y );
        clampPan();
        invalidate();
    }

    @Override
    public void startPan( float xPos, float yPos ) {
        // Only records where the drag starts; the pan itself changes in movePan.
        lastTouch.set( xPos, yPos );

        if( debugEnabled ) {
            PointF imagePt = new PointF();
            // In debug mode, shows the image coordinate under the finger.
            fillSourceCoord( ( int ) xPos, ( int ) yPos, imagePt );
            debugImageText = "Img (" + imagePt.x + ", " + imagePt.y + ")";
            invalidate();
        }
    }

    @Override
    public void movePan( float xPos, float yPos ) {
        if( panLocked )
            return;

        // Delta is previous minus current, so dragging right lowers pan.x and the image follows
        // the finger. Dividing by scale turns screen pixels into image pixels: a 100 px drag at
        // scale 2 shifts the pan by 50.
        float dx = lastTouch.x - xPos;
        float dy = lastTouch.y - yPos;

        pan.set( pan.x + dx / scale, pan.y + dy / scale );
        clampPan();

        // Updated every move so each delta is from the last event, not from the drag start.
        lastTouch.set( xPos, yPos );
    }

    @Override
    public void endPan( float xPos, float yPos ) {
        panLocked = false;
    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    @Override
    public int getPanX() {
        return ( int ) pan.x;
    }

    @Override
    public int getPanY() {
        return ( int ) pan.y;
    }

    @Override
    public float getZoom() {
        return scale;
    }

    @Override
    public boolean isLoading() {
        // The bitmap is handed in ready, so there is nothing to load.
        return false;
    }

    @Override
    public PointF viewToSourceCoord( int x, int y ) {
        PointF result = new PointF();
        fillSourceCoord( x, y, result );
        return result;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // Black fills whatever the bitmap does not cover.
        canvas.drawColor( Color.BLACK );

        if( image == null )
            return;

        // Deferred to the first draw with an image, since scale and pan depend on the view's size.
        if( !scaleReady )
            initScale();

        if( !panReady )
            initialPan();

        int scaledWidth = getScaledWidth();
        int scaledHeight = getScaledHeight();

        int w = getWidth() / 2;
        int h = getHeight() / 2;

        // The whole bitmap is the source; zoom and pan come only from dstRect.
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = image.getWidth();
        srcRect.bottom = image.getHeight();

        // View centre minus the pan in screen pixels, so the pan point lands at the centre.
        dstRect.left = w - ( pan.x * scale );
        dstRect.top = h - ( pan.y * scale );
        dstRect.right = dstRect.left + scaledWidth;
        dstRect.bottom = dstRect.top + scaledHeight;

        canvas.drawBitmap( image, srcRect, dstRect, bitmapPaint );

        if( wrapHorizontal ) {
            // When wrapping, a gap on the left gets a copy ending at the image's left edge, and a
            // gap on the right gets one starting at its right edge.
            if( dstRect.left > 0 ) {
                secondRect.left = dstRect.left - scaledWidth;
                secondRect.top = dstRect.top;
                secondRect.right = dstRect.left;
                secondRect.bottom = dstRect.bottom;
                canvas.drawBitmap( image, srcRect, secondRect, bitmapPaint );
            }

            if( dstRect.right < getWidth() ) {
                secondRect.left = dstRect.right;
                secondRect.top = dstRect.top;
                secondRect.right = dstRect.right + scaledWidth;
                secondRect.bottom = dstRect.bottom;
                canvas.drawBitmap( image, srcRect, secondRect, bitmapPaint );
            }
        }

        if( debugEnabled ) {
            debugLeftText = "Left = " + dstRect.left;
            drawRectOutline( canvas, dstRect, Color.YELLOW );
        }

        if( debugEnabled )
            drawDebugText( canvas );

        if( drawListener != null )
            drawListener.onDraw( canvas );
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        // Fits the scale to the new height before placing the pan, which needs the scale.
        super.onSizeChanged( w, h, oldw, oldh );

        if( sizeChangedListener != null )
            sizeChangedListener.onSizeChanged( w, h );

        initScale();
        initialPan();
        invalidate();
    }

    @Override
    public void setAllowUnboundPanHorizontal( boolean allowUnbound ) {
        this.allowUnboundPanHorizontal = allowUnbound;
    }

    @Override
    public void setAllowUnboundPanVertical( boolean allowUnbound ) {
        this.allowUnboundPanVertical = allowUnbound;
    }

    public void setAllowWrapImage( boolean allowWrap ) {
    }

    @Override
    public void setAllowWrappingHorizontal( boolean allowWrap ) {
        this.wrapHorizontal = allowWrap;
    }

    @Override
    public void setImage( Bitmap img ) {
        // An image of another size resets scale and pan, so it is fitted and centred again on the
        // next draw; one of the same size keeps the current zoom and pan.
        if( image != null && img != null
                && ( image.getWidth() != img.getWidth() || image.getHeight() != img.getHeight() ) ) {
            scaleReady = false;
            panReady = false;
        }
        if( image != null && image != img ) {
            // Recycles the previous bitmap, so callers must not reuse it. Passing the same bitmap
            // again keeps it.
            image.recycle();
            image = null;
        }

        image = img;

        // If the bitmap keeps the same size, both flags are still set and this returns at once.
        initialPan();
        invalidate();
    }

    @Override
    public void setIsAnimatingSomethingController( AnimationCheck controller ) {
    }

    @Override
    public void setOnDrawListener( DrawListener listener ) {
        drawListener = listener;
    }

    @Override
    public void setOnGestureListener( GestureListener listener ) {
        // Gesture callbacks are not supported here; registering one throws.
        throw new IllegalStateException();
    }

    @Override
    public void setOnSizeChangedListener( SizeChangedListener listener ) {
        sizeChangedListener = listener;
    }

    @Override
    public void setRequestedScaleVertical( float scale ) {
        // Read only by initScale, so it takes effect at the next scale computation.
        this.requestedScale = scale;
    }

    /**
     * Strokes the given rectangle 5 px wide in the given colour for the debug overlay.
     */
    private void drawRectOutline( Canvas canvas, RectF rect, int lineColor ) {
        RectF newRect = new RectF( rect );
        newRect.inset( 2, 2 );

        Paint rectPaint = new Paint();
        rectPaint.setColor( lineColor );
        rectPaint.setStyle( Paint.Style.STROKE );
        rectPaint.setStrokeWidth( 5 );

        canvas.drawRect( rect, rectPaint );
    }

    /**
     * Each line is drawn twice, black shifted one pixel right and then red one pixel up, giving a
     * shadow. The pan is appended to debugLeftText, which onDraw resets every frame.
     */
    protected void drawDebugText( Canvas canvas ) {
        debugLeftText += " Pan=" + pan.x;

        float xPos = 20f;
        float yPos = 21 * density;

        if( textPaint == null )
            textPaint = new Paint();

        textPaint.setTextSize( debugTextSize );

        textPaint.setARGB( 255, 0, 0, 0 );
        canvas.drawText( "Debug: " + debugLeftText, xPos + 1, yPos, textPaint );

        textPaint.setARGB( 255, 255, 0, 0 );
        canvas.drawText( "Debug: " + debugLeftText, xPos, yPos - 1, textPaint );

        textPaint.setTextSize( debugTextSize );

        textPaint.setARGB( 255, 0, 0, 0 );
        canvas.drawText( "Debug: " + debugImageText, xPos + 1, yPos + debugTextSize, textPaint );

        textPaint.setARGB( 255, 255, 0, 0 );
        canvas.drawText( "Debug: " + debugImageText, xPos, yPos + debugTextSize - 1, textPaint );
    }

    /**
     * Inverse of toScreen: image x = pan.x + (screen x - centre) / scale. Example: view 1080,
     * scale 2, pan.x 270 maps screen x 0 to 270 - 270 = 0. When wrapping, x is shifted by one
     * image width at most once; y is never wrapped.
     */
    public void fillSourceCoord( int x, int y, PointF pt ) {
        float w = getWidth() / 2f;
        float h = getHeight() / 2f;

        float xPos = pan.x + ( x - w ) / scale;
        float yPos = pan.y + ( y - h ) / scale;

        if( wrapHorizontal ) {
            if( xPos < 0 ) {
                xPos += image.getWidth();
            }
            else if( xPos > image.getWidth() ) {
                xPos -= image.getWidth();
            }
        }

        pt.set( xPos, yPos );
    }
}
