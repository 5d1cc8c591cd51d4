/*
 * Accumulates a bounding rectangle by pushing its edges outward to take in each point or rectangle
 * it is given. reset() starts from an inverted rectangle, so the first input sets every edge.
 * After that, each compare only ever widens the bounds.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.PointF;
import android.graphics.RectF;

public class RelBounds {

	private RectF mRc;
	/**
	 * Set true by reset() and copied by the copy constructor; otherwise it changes only through
	 * setIsDirty.
	 */
	private boolean mIsDirty;
    

    public RelBounds()
    {        
    	reset();
    }
    
    public RelBounds(RelBounds inst)
    {        
    	mRc = new RectF();
    	mRc.left = inst.mRc.left;
    	mRc.top = inst.mRc.top;
    	mRc.right = inst.mRc.right;
    	mRc.bottom = inst.mRc.bottom;
    	mIsDirty = inst.mIsDirty;
    }

    /**
     * Takes the rectangle as given, and mIsDirty keeps Java's default of false.
     */
    public RelBounds(RectF rc)
    {        
    	mRc = new RectF(rc);
    }

    public void reset()
    {        
    	mRc = new RectF();
    	// Left and top start at the largest float, so the first point or rectangle compared
    	// replaces them.
    	mRc.left = Float.MAX_VALUE;
    	mRc.top = Float.MAX_VALUE;
    	// -Float.MAX_VALUE is the most negative float, so any right or
    	// bottom edge, including one below zero, is taken from the compare methods.
    	mRc.right = -Float.MAX_VALUE;
    	mRc.bottom = -Float.MAX_VALUE;    			 
    	mIsDirty = true;
    }

    public float getWidth()
    {        
    	// After reset() with nothing compared, right minus left is -MAX_VALUE - MAX_VALUE, which
    	// overflows to negative infinity.
    	return mRc.width();
    }

    public float getHeight()
    {        
    	return mRc.height();
    }    

    /**
     * The four tests are separate ifs, not else-ifs, so one point can move both a minimum and a
     * maximum edge. After reset(), the point (3,4) gives left=3, top=4, right=3, bottom=4.
     */
    public void compareLinePoint(float x, float y)
    {        
    	if(x<mRc.left)
    		mRc.left = x;
    	if(y<mRc.top)
    		mRc.top = y;
    	if(x>mRc.right)
    		mRc.right = x;
    	if(y>mRc.bottom)
    		mRc.bottom = y;
    }

    public void compare(RectF rc)
    {        
    	if(rc.left < mRc.left)
    		mRc.left = rc.left;
    	if(rc.top < mRc.top)
    		mRc.top = rc.top;
    	if(rc.right > mRc.right)
    		mRc.right = rc.right;
    	if(rc.bottom > mRc.bottom)
    		mRc.bottom = rc.bottom;
    }

    public RectF getAsRectF()
    {        
    	return new RectF(mRc);
    }
    
    /**
     * Subtracts rc edge by edge from these bounds. Each field is this value minus rc's, not a
     * width or height.
     */
    public RectF getDiffOfRect(RectF rc)
    {
    	return new RectF(mRc.left - rc.left, mRc.top - rc.top, mRc.right - rc.right, mRc.bottom - rc.bottom);
    }
    
    /**
     * Uses only its two arguments and reads none of this object's state.
     */
    public PointF getLeftSideDiff(RectF other, RectF me)
    {        
    	return new PointF(me.left-other.left, me.top-other.top);
    }

    public boolean getIsDirty()
    {        
    	return mIsDirty;
    }

    public void setIsDirty(boolean bVal)
    {        
    	mIsDirty = bVal;
    }

    public void applyMargin(float margin)
    {        
    	mRc.left -= margin;
    	mRc.top -= margin;
    	mRc.right += margin;
    	mRc.bottom += margin;    	
    }

    public float getLeft()
    {        
    	return mRc.left;
    }

    public float getTop()
    {        
    	return mRc.top;
    }

    public float getRight()
    {        
    	return mRc.right;
    }

    public float getBottom()
    {        
    	return mRc.bottom;
    }

    /**
     * Stores the values as given, with no check that left <= right or top <= bottom.
     */
    public void setVals(float left, float top, float right, float bottom)
    {        
    	mRc.left = left;
    	mRc.top = top;
    	mRc.right = right;
    	mRc.bottom = bottom;    	
    }
    
    @Override
    public String toString()
    {
    	return "RelBounds: ("+mRc.left+", "+mRc.top+", "+mRc.right+", "+mRc.bottom+"), wh("+mRc.width() +" x " +mRc.height()+")";
    }
}
