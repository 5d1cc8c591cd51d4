package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

/**
 * Ellipse whose cached rect applies scale and translation only; rotation is ignored.
 */
public class SvgEllipse extends SvgItem{
	
	public static final String XMLNAME = "ellipse";

	// Center and radii, unmodified from the original
	private float mCx;
	private float mCy;
	private float mRx;
	private float mRy;
	
	// Rect used to cache a rect that matches the center and radii of this ellipse
	// with scale and translation applied.
	private RectF mRc;

	public SvgEllipse()
	{
		super();
		mCx = 0;
		mCy = 0;		
		mRx = 0;
		mRy = 0;
		mRc = new RectF(0,0,0,0);
	}
	
	public SvgEllipse(SvgEllipse inst)
	{
		super(inst);
		mCx = inst.mCx;
		mCy = inst.mCy;		
		mRx = inst.mRx;
		mRy = inst.mRy;
		mRc = new RectF(inst.mRc);
	}
	
	
	@Override
	public SvgEllipse duplicate() {
		return new SvgEllipse(this);
	}

	
	@Override
	public boolean setAttribute(String key, String val)
	{
		boolean bHandled = true;
		if (super.setAttribute(key, val))
		{
			// Already handled.
		}			
	    else if(key.equals("cx"))
		{ mCx = Float.parseFloat(val); }
	    else if(key.equals("cy"))
        { mCy = Float.parseFloat(val); }
	    else if(key.equals("rx"))
	    { mRx = Float.parseFloat(val); }
	    else if(key.equals("ry"))
	    { mRy = Float.parseFloat(val); }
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
		cacheData();
	}
	

	@Override
	public void setScale(float scale) {
		super.setScale(scale);
		cacheData();
	}
	
	/**
	 * Empty on purpose, so rotation set on an ellipse never changes its cached rect.
	 */
	@Override
	public void setRotation(float rotation) {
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
				c.drawOval(mRc, p);
			}
			if (mStroke)
			{			
				// Reset so that we always have a "clean" paint before we begin the actual drawing of this path.
				p.reset(); 
				p.setAntiAlias(true);
				
				p.setStyle(Paint.Style.STROKE); 
				p.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
				float multiplier = (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE) ? (mScale*mScaleParent) : 1.0f;
				p.setStrokeWidth(mStrokeWidth*multiplier);
				c.drawOval(mRc, p);
			}
		}
	}

	
	/**
	 * Rebuilds mRc from the center and radii; call it after any change to the center, radii or
	 * transforms.
	 */
	@Override
	public void cacheData() {
		
		// Scale and translate the center; rotation is not applied.
		
		mRc.left = mCx*mScale*mScaleParent+mTx+mTxParent - mRx*mScale*mScaleParent;
		mRc.top = mCy*mScale*mScaleParent+mTy+mTyParent - mRy*mScale*mScaleParent;
		mRc.right = mCx*mScale*mScaleParent+mTx+mTxParent + mRx*mScale*mScaleParent;
		mRc.bottom = mCy*mScale*mScaleParent+mTy+mTyParent + mRy*mScale*mScaleParent;
			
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

	public float getRx() {
		return mRx;
	}

	public void setRx(float rX) {
		mRx = rX;
	}

	public float getRy() {
		return mRy;
	}

	public void setRy(float rY) {
		mRy = rY;
	}
	
	
@Override
public void computeMaxBounds(RelBounds rb) {
	// Uses the cached rect, which is all zero until cacheData() has run.
	rb.compare(mRc);
}	
	
@Override
public void toString(StringBuilder sb, String indent) {
	sb.append(indent);
	sb.append("<ellipse>");
	
	sb.append(" id: ");
	sb.append(mId);
	
	sb.append("  cx:");
	sb.append(mCx);

	sb.append("  cy:");
	sb.append(mCy);
	
	sb.append("  rx:");
	sb.append(mRx);

	sb.append("  ry:");
	sb.append(mRy);
	
	sb.append(" </ellipse>");	
}
	
}
