/*
 * Base type for drawable items, keeping id, name, fill and stroke colours, opacities, stroke
 * width, a display flag and a two-level transform. The transform holds the item's own values plus
 * the combined values inherited from ancestors. setAttribute parses SVG attribute text into these
 * fields but reports only id and name as handled, so subclass overrides go on to try every other
 * name. Subclasses supply drawing, duplication, bounds and text output. The transform setters here
 * only store values, and cacheData is an empty hook that subclasses fill to turn stored values
 * into drawable coordinates.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanrivan.libsvgandroid.model.util.Density;

/**
 * The base of all items that are drawable: lines, rects, paths, circles etc
 *
 */
public abstract class SvgItem {
	
	/**
	 * The id of the item
	 */
	protected String mId;
	
	/**
	 * The name of the item
	 */
	protected String mName;
	
	/**
	 * Fill or not
	 */
	protected boolean mFill;
	
	/**
	 * Fill rgb value
	 */
	protected int mFillR;
	protected int mFillG;
	protected int mFillB;
	
	/**
	 * Stroke or not
	 */
	protected boolean mStroke;

	/**
	 * Stroke rgb value
	 */
	protected int mStrokeR;
	protected int mStrokeG;
	protected int mStrokeB;
	
	/**
	 * Opacity
	 */
	protected int mOpacity;
	
	
	/**
	 * The stroke width
	 */
	protected float mStrokeWidth;
	
	/**
	 * The stroke opacity
	 */
	protected int mStrokeOpacity;
	
	
	/** The transform, specified in dp */
	protected float mTx;
	protected float mTy;
	protected float mScale;
	protected float mRotation;
	protected float mRotationPtX;
	protected float mRotationPtY;
	
	/** The transform of the parent, specified in dp */
	protected float mTxParent;
	protected float mTyParent;
	protected float mScaleParent;
	protected float mRotationParent;
	
	/** Visibility; drawn or not **/
	protected boolean mDisplay;
	
	
	public SvgItem()
	{
		// Defaults are fill off but white, stroke off but black, fully opaque, and a stroke one
		// unit wide times the density factor. The transform starts as identity.
		mFill = false;
		mFillR = 0xFF;
		mFillG = 0xFF;
		mFillB = 0xFF;
		
		mStroke = false;
		mStrokeR = 0x00;
		mStrokeG = 0x00;
		mStrokeB = 0x00;
		
		mOpacity = 0xFF;
		
		mStrokeWidth = 1.0f * Density.get().DENSITY;
		mStrokeOpacity = 0xFF;
		
		mTx = 0;
		mTy = 0;
		mScale = 1;
		mRotation = 0;
		
		mTxParent = 0;
		mTyParent = 0;
		mScaleParent = 1;
		mRotationParent = 0;
		
		mDisplay = true;
		
	}
	
	/**
	 * Copies another instance.
	 * @param instance
	 */
	public SvgItem(SvgItem instance){
			
		mId = instance.getId();
		mName = instance.getName();
		mFill = instance.getFill();
		mFillR = instance.getFillR();
		mFillG = instance.getFillG();
		mFillB = instance.getFillB();

		mStroke = instance.getStroke();
		mStrokeR = instance.getStrokeR();
		mStrokeG = instance.getStrokeG();
		mStrokeB = instance.getStrokeB();
		
		// The width is copied as already density-scaled, so the copy is not scaled a second time.
		mStrokeWidth = instance.getStrokeWidth();
		mStrokeOpacity = instance.mStrokeOpacity;
		
		mOpacity = instance.mOpacity;
		
		mTx = instance.getTx();
		mTy = instance.getTy();
		mScale = instance.getScale();
		mRotation = instance.getRotation();
		
		mTxParent = instance.mTxParent;
		mTyParent = instance.mTyParent;
		mScaleParent = instance.mScaleParent;
		mRotationParent = instance.mRotationParent;
		
		mDisplay = instance.mDisplay;
	}
	
	public abstract SvgItem duplicate();
	
	/**
	 * Tries to parse the given attribute and saves the value.
	 * @param attrName
	 * @param attrValue
	 * @return true if the attribute was the id or the name, false otherwise.
	 */
	public boolean setAttribute(String attrName, String attrValue){
		
		boolean handled  = true;
		
		if(attrName.equals("id")){
			mId = attrValue;
		}
		else if(attrName.equals("name")){
			mName = attrValue;
		}
		else{
			// Every name past id and name reports false, even when it is applied below, so a
			// subclass override still checks it against its own names.
			handled = false;
			
			if(attrName.equals("fill")){
				
				if(attrValue.equals("none")){
					mFill = false;
				}else{
					mFill = true;
					// Expects a '#' followed by six hex digits and skips the first character. A
					// shorter value throws StringIndexOutOfBoundsException, and non-hex digits
					// throw NumberFormatException.
					mFillR = parseHexStringToInt(attrValue.substring(1, 3));
					mFillG = parseHexStringToInt(attrValue.substring(3, 5));
					mFillB = parseHexStringToInt(attrValue.substring(5, 7));
				}
			}
			else if(attrName.equals("stroke")){
				// Any stroke value other than "none" turns the stroke on and gets parsed as a
				// colour.
				if(attrValue.equals("none")){
					mStroke = false;
				}else{
				mStroke = true;
				mStrokeR = parseHexStringToInt(attrValue.substring(1, 3));
				mStrokeG = parseHexStringToInt(attrValue.substring(3, 5));
				mStrokeB = parseHexStringToInt(attrValue.substring(5, 7));
				// Setting a new stroke colour also resets stroke alpha to fully opaque.
				mStrokeOpacity = 0xFF;
				}
			}
			else if(attrName.equals("opacity")){
				// A 0 to 1 fraction is scaled to 0 to 255 and rounded: 0.5 gives Math.round(127.5)
				// = 128.
				mOpacity = Math.round(Float.parseFloat(attrValue) * 255);
			}
			else if(attrName.equals("stroke-width")){
				// Parsed widths are multiplied by the density factor, the same way as the default
				// width.
				mStrokeWidth = Float.parseFloat(attrValue) * Density.get().DENSITY;
			}
			else if(attrName.equals("transform")){
				// Do nothing
			}
			else if(attrName.equals("display")){
				// Only these two values clear the flag; any other value leaves it unchanged, so a
				// parsed display never turns an item back on.
				if(attrValue.equals("hidden") || attrValue.equals("none")){
					mDisplay = false;
				}
			}
		}
		
		return handled;
		
	}
	
	public abstract void draw(Canvas canvas, Paint paint);
	
	public void setTranslate(float tx, float ty){
	}
	
	public void setTranslateParent(float tx, float ty){
		mTxParent = tx;
		mTyParent = ty;
	}
	
	public void setScale(float scale){
		mScale = scale;
	}
	
	public void setScaleParent(float scale){
		mScaleParent = scale;
	}
	
	public void setRotation(float rotation){
		mRotation = rotation;
	}
	
	public void setRotationParent(float rotation){
		mRotationParent = rotation;
	}
	
	public void updateTranslate(float tx, float ty){
		// Adds to the current offset, then goes through setTranslate, which is where subclasses
		// recache.
		setTranslate(mTx + tx, mTy + ty);
	}
	
	public void updateScaleBy(float scaleBy){
		// Adds rather than multiplies: a scale of 1 with scaleBy 0.5 becomes 1.5.
		setScale(mScale + scaleBy);
	}
	
	/**
	 * Sets the transform inherited from the parent.
	 * @param cacheNow whether the transform should be cached right away; if false,
	 * cacheData() must be called separately.
	 */ 
	public void setParentTrasform(boolean cacheNow, float tx, float ty, float scale, float rotation){
		
		mTxParent = tx;
		mTyParent = ty;
		mScaleParent = scale;
		mRotationParent = rotation;
		
		// With cacheNow false the cache stays stale, which lets a caller update many items and
		// cache once.
		if(cacheNow){
			cacheData();
		}
	}
	
	public void copyTransformFrom(SvgItem i){
		
		// Copies both the own and the parent transform but not the rotation pivot, and does not
		// recache.
		mTx = i.mTx;
		mTy = i.mTy;
		mScale = i.mScale;
		mRotation = i.mRotation;
		
		mTxParent = i.mTxParent;
		mTyParent = i.mTyParent;
		mScaleParent = i.mScaleParent;
		mRotationParent = i.mRotationParent;
		
		
	}
	
	public void copyColoringFrom(SvgItem i){
		// Only the fill colour moves; the fill flag and the stroke are left as they are.
		mFillR = i.mFillR;
		mFillG = i.mFillG;
		mFillB = i.mFillB;
	}
	
	public void cacheData(){
	}
	
	public SvgItem findItemById(String id){
		// A null own id never matches, and a null argument matches nothing.
		if(mId == null || mId.equals(id) == false){
			return null;
		}
		
		return this;
	}
	
	public void setFillRGB(int r, int g, int b, boolean isFilled){
		mFillR = r;
		mFillG = g;
		mFillB = b;
		mFill = isFilled;
	}

	public void setStrokeR(int r, int g, int b, boolean stroke, float strokeWidth){
		mStrokeR = r;
		mStrokeG = g;
		mStrokeB = b;
		mStroke = stroke;
		
		// The width is stored as given, without the density factor that setStrokeWidth applies.
		mStrokeWidth = strokeWidth;
	}
	
	public abstract void toString(StringBuilder sb, String indent);
	
	public void removeTransforms(){
		// Resets translation and scale at both levels to identity; the rotation fields keep their
		// values.
		mTx = 0;
		mTy = 0;
		mScale = 1;
		
		mTxParent = 0;
		mTyParent = 0;
		mScaleParent = 1;
		
	}
	
	// -----------------------------------------------------------
	// Getters and setters
	// -----------------------------------------------------------
	
	private int parseHexStringToInt(String s){
		return Integer.valueOf(s, 16);
	}
	
	public String getId() {
		return mId;
	}

	public String getName(){
		return mName;
	}
	
	public float getTx() {
		return mTx;
	}

	public void setTx(float mX) {
		this.mTx = mX;
	}

	public float getTy() {
		return mTy;
	}

	public void setTy(float mY) {
		this.mTy = mY;
	}

	public float getScale() {
		return mScale;
	}

	
	public float getRotation() {
		return mRotation;
	}


	public boolean getFill() {
		return mFill;
	}

	public void setFill(boolean f){
		mFill = f;
	}
	
	public int getFillR() {
		return mFillR;
	}

	public int getFillG() {
		return mFillG;
	}

	public int getFillB() {
		return mFillB;
	}

	public boolean getStroke() {
		return mStroke;
	}

	public void setStroke(boolean s){
		mStroke = s;
	}
	
	public int getStrokeR() {
		return mStrokeR;
	}

	public int getStrokeG() {
		return mStrokeG;
	}

	public int getStrokeB() {
		return mStrokeB;
	}

	public int getOpacity() {
		return mOpacity;
	}

	public void setOpacity(int opacity) {
		this.mOpacity = opacity;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		// The width is scaled by density on the way in, so getStrokeWidth returns the scaled value
		// and only round-trips when the factor is 1.
		this.mStrokeWidth = strokeWidth * Density.get().DENSITY ;
	}

	public int getStrokeOpacity() {
		return mStrokeOpacity;
	}

	public boolean getDisplay() {
		return mDisplay;
	}

	public float getRotationPtX() {
		return mRotationPtX;
	}

	public void setRotationPtX(float mRotationPtX) {
		this.mRotationPtX = mRotationPtX;
	}

	public float getRotationPtY() {
		return mRotationPtY;
	}

	public void setRotationPtY(float mRotationPtY) {
		this.mRotationPtY = mRotationPtY;
	}
	/**
	 * Implementations widen out to include the item's extent, so callers can gather many items
	 * into one bounds object.
	 */
	public abstract void computeMaxBounds(RelBounds out);
	
	
}
