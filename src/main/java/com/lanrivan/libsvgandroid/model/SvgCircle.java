package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

/**
 * Circle whose transformed rect is rebuilt by cacheData() and then read by draw() and
 * computeMaxBounds().
 */
public class SvgCircle extends SvgItem{
	
	public static final String XMLNAME = "circle";
		
	// x, y and radius, unmodified from the original
	private float mCx;
	private float mCy;
	private float mRadius;

	// Rect used to cache a rect that matches the X,Y,Radius of this circle
	// with all transforms applied.
	private RectF mRc;

	public SvgCircle()
	{
		super();
		mCx = 0;
		mCy = 0;		
		mRadius = 0;
		// Stays all zero until cacheData() runs, so drawing or bounds before that use a zero-size
		// rect.
		mRc = new RectF(0,0,0,0);
	}
	
	public SvgCircle(SvgCircle inst)
	{
		super(inst);
		mCx = inst.mCx;
		mCy = inst.mCy;		
		mRadius = inst.mRadius;
		mRc = new RectF(inst.mRc);
	}
	
	
	@Override
	public SvgCircle duplicate() {
		return new SvgCircle(this);
	}

	@Override
	public boolean setAttribute(String key, String val)
	{
		boolean bHandled = true;
		// Attributes handled by the base class take priority over the circle's own keys.
		if (super.setAttribute(key, val))
		{
			// Already handled.

		}
		else if(key.equals("cx"))
			{ mCx = Float.parseFloat(val); }
	    else if(key.equals("cy"))
	        { mCy = Float.parseFloat(val); }
	    else if((key.equals("radius")) || (key.equals("r")))
	        { mRadius = Float.parseFloat(val); }
	    else
	    {
	    	bHandled = false;
	    }
	    return bHandled;
	}	
	
	@Override
	public void setTranslate(float x, float y) {
		setTx(x);
		setTy(y);
		// The cached rect depends on the translation, so it is rebuilt straight away.
		cacheData();
	}

	@Override
	public void draw(Canvas c, Paint p) {
		if (getDisplay())
		{
			if (mFill)
			{
				// Reset so that we always have a "clean" paint before we begin the actual drawing of this path.
				p.reset(); 
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);
				p.setARGB(mOpacity, mFillR, mFillG, mFillB);
				// The rect spans scaledRadius, so width() equals the radius times both scales; for
				// example r=10 with scale 2 gives a 20-wide rect and a drawn radius of 20.
				c.drawCircle(mRc.centerX(), mRc.centerY(), mRc.width(), p);
			}
			if (mStroke)
			{			
				// Reset so that we always have a "clean" paint before we begin the actual drawing of this path.
				p.reset(); 
				p.setAntiAlias(true);
				
				p.setStyle(Paint.Style.STROKE); 
				p.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
				// For example, stroke width 3 with scale 2 and parent scale 1.5 draws 9 pixels
				// wide.
				float multiplier = (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE) ? (mScale*mScaleParent) : 1.0f;
				p.setStrokeWidth(mStrokeWidth*multiplier);
				c.drawCircle(mRc.centerX(), mRc.centerY(), mRc.width(), p);
			}
		}
	}

	@Override
	public void cacheData() {
		
		// Copy over the data and apply all of the transforms as I go.
		// Save a couple steps if we have no rotation.
		float scaledRadius = (mRadius * mScale * mScaleParent);
		
		float mRotationMerged = mRotation+mRotationParent;
		// Exact zero skips the trigonometry; any nonzero angle, including a negative one, takes
		// the rotated branch.
		if ((mRotationMerged > 0) || (mRotationMerged < 0))
		{
			// Convert the degrees into radians (required by java API).
			float radians = (float)Math.toRadians(mRotationMerged);
			// Standard rotation of the center about (mRotationPtX, mRotationPtY), applied before
			// scale and translation.
			float rcX = (float) (((mCx - mRotationPtX)*(Math.cos(radians))) - ((mCy - mRotationPtY)*(Math.sin(radians))) + (mRotationPtX));
			float rcY = (float) (((mCx - mRotationPtX)*(Math.sin(radians))) + ((mCy - mRotationPtY)*(Math.cos(radians))) + (mRotationPtY));

			// The rect half-size is scaledRadius/2, matching the width that draw() passes as the
			// radius.
			mRc.left = (rcX)*mScale*mScaleParent+mTx+mTxParent - scaledRadius/2;
			mRc.top = (rcY)*mScale*mScaleParent+mTy+mTyParent - scaledRadius/2;
			mRc.right = (rcX)*mScale*mScaleParent+mTx+mTxParent + scaledRadius/2;
			mRc.bottom = (rcY)*mScale*mScaleParent+mTy+mTyParent + scaledRadius/2;
					
		}
		else
		{
			mRc.left = mCx*mScale*mScaleParent+mTx+mTxParent - scaledRadius/2;
			mRc.top = mCy*mScale*mScaleParent+mTy+mTyParent - scaledRadius/2;
			mRc.right = mCx*mScale*mScaleParent+mTx+mTxParent + scaledRadius/2;
			mRc.bottom = mCy*mScale*mScaleParent+mTy+mTyParent + scaledRadius/2;
		}

	}
	
	public float getCx() {
		return mCx;
	}

	public void setCx(float cX) {
		mCx = cX;
	}

	public float getCy() {
		return mCy;
	}

	public void setCy(float cY) {
		mCy = cY;
	}

	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	
@Override
public void computeMaxBounds(RelBounds rb) {
	// Reads the cached rect, so cacheData() must already have run for the bounds to be current.
	rb.compare(mRc);
}		

	
@Override
public void toString(StringBuilder sb, String indent) {
	sb.append(indent);
	sb.append("<circle>");
	
	sb.append(" id: ");
	sb.append(mId);
	
	sb.append("  cx:");
	sb.append(mCx);
	
	sb.append("  cy:");
	sb.append(mCy);
	
	sb.append("  radius:");
	sb.append(mRadius);
	
	sb.append(" </circle>");	
}
	
}
