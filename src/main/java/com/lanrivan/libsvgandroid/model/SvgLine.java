/*
 * Draws a straight stroke between two points, keeping the parsed endpoints apart from a cached
 * copy moved into drawing space by the item's own and inherited transform. Setters that change
 * position or scale rebuild the cache at once. Attribute parsing and parent-transform updates
 * leave that to a later cacheData call. Drawing and bounds read only the cache.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanrivan.libsvgandroid.SvgConfig;

/**
 * A line item.
 *
 */
public class SvgLine extends SvgItem {
	
	public static final String XMLNAME = "line";
	
	/**
	 * The end points: x1, y1, x2, y2
	 */
	private float[] mData;
	
	/**
	 * Cached data after transforms
	 */
	private float[] mCached;
	
	public SvgLine(){
		super();
		
		mData = new float[4];
		mCached = new float[4];
		
		
	}
	
	/**
	 * The base copy constructor copies id, style and transform; the points and the cache are copied here.
	 */
	public SvgLine(SvgLine instance){
		super(instance);
		mData = new float[4];
		mCached = new float[4];
		
		// The arrays are copied element by element, so the duplicate shares neither array with its
		// source.
		for(int i = 0; i < 4; ++i){
			mData[i] = instance.mData[i];
			mCached[i] = instance.mCached[i];
		}
	}
	
	public SvgLine duplicate() {
		return new SvgLine(this);
	}
	
	@Override
	public boolean setAttribute(String attrName, String attrValue) {
		// Base attributes are tried first. Only names it reports as unhandled fall through to the
		// endpoint checks, which write mData without recaching.
		boolean result = super.setAttribute(attrName, attrValue);
		
		if(result == false){
			
			result = true;
			
			if(attrName.equals("x1")){
				mData[0] = Float.parseFloat(attrValue);
			}
			else if(attrName.equals("y1")){
				mData[1] = Float.parseFloat(attrValue);
			}
			else if(attrName.equals("x2")){
				mData[2] = Float.parseFloat(attrValue);
			}
			else if(attrName.equals("y2")){
				mData[3] = Float.parseFloat(attrValue);
			}
			else{
				result = false;
			}
			
			
			
			
		}
		return result;
	}
	
	@Override
	public void setTranslate(float tx, float ty){
		setTx(tx);
		setTy(ty);
		
		cacheData();
	}
	
	@Override
	public void setScale(float scale){
		super.setScale(scale);
		
		cacheData();
	}
	
	@Override
	public void setRotation(float rotation){
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint){

		if(getDisplay()){
			if(mStroke){
				// Resetting first keeps earlier settings on the shared Paint from carrying over
				// into this line.
				paint.reset();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
				// With the config flag on, the width follows the combined scale: a width of 2
				// under scale 2 and parent scale 1.5 draws 6 wide.
				paint.setStrokeWidth(mStrokeWidth
						* (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (mScale * mScaleParent) : 1));
						
				
				canvas.drawLine(    mCached[0], mCached[1],
									mCached[2], mCached[3],
									paint);
			}
		}
	}
	
	@Override
	public void cacheData(){
		
		// Each coordinate is scaled by both scales, then offset by both translations: x1 = 3 with
		// scale 2, parent scale 1, mTx 10 and mTxParent 5 gives 3*2*1+10+5 = 21.
		mCached[0] = mData[0] * mScale * mScaleParent + mTx + mTxParent;
		mCached[1] = mData[1] * mScale * mScaleParent + mTy + mTyParent;
		mCached[2] = mData[2] * mScale * mScaleParent + mTx + mTxParent;
		mCached[3] = mData[3] * mScale * mScaleParent + mTy + mTyParent;
		
	}
	
	// -----------------------------------------------------------
	// Getters and setters
	// -----------------------------------------------------------
	
	public float[] getData(){
		// Returns the live array, so writing into it changes the line, but drawing shows the
		// change only after cacheData.
		return mData;
	}
	
	public void setPoints(float x1, float y1, float x2, float y2){
		this.mData[0] = x1;
		this.mData[1] = y1;
		this.mData[2] = x2;
		this.mData[3] = y2;
		
		cacheData();
	}
	
	
	@Override
	public void computeMaxBounds(RelBounds out){
		// Uses the cached points, so the bounds lag behind any change that has not yet been
		// cached.
		out.compareLinePoint(mCached[0], mCached[1]);
		out.compareLinePoint(mCached[2], mCached[3]);
	}

	public float[] getCachedPosition(){
		return mCached;
	}
	
	public String toString(){
		
		StringBuilder sb = new StringBuilder();
		
		toString(sb, "");
		
		return sb.toString();
	}
	
	public void toString(StringBuilder sb, String indent){
		
		sb.append(indent);
		sb.append("<line>");
		sb.append(" id: ");
		sb.append(getId());
		sb.append("  x1:");
		sb.append(mData[0]);
		sb.append("  y1:");
		sb.append(mData[1]);
		sb.append("  x2:");
		sb.append(mData[2]);
		sb.append("  y2:");
		sb.append(mData[3]);
		
		sb.append(" </line>");
	}
	
}
