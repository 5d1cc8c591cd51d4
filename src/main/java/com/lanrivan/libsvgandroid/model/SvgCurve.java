/*
 * Holds one path segment of type 'M', 'l', 'c', 'Z' or 'z' with up to three raw x,y pairs.
 * cacheData rotates each pair about a pivot, then scales and translates it. It stores the result
 * in mCached, appends the matching call to an Android Path, and moves the caller's current point.
 * computeMaxBounds reads only mCached, so it reflects the last cacheData call.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanrivan.libsvgandroid.model.util.SvgUtil;

public class SvgCurve {

	/**
	 * Three x,y pairs, which is enough for a cubic curve's two control points and its end point.
	 */
	private static final int MAX_POINTS = 6;

	
	private char mType;
	// Points of the curve (NOT the path. one path can be many curves)
	private float mData[] = new float[MAX_POINTS];
	// Transformed version of the data, filled by cacheData() and
	// used for bounds computation.
	private float mCached[] = new float[MAX_POINTS];
	
	
	/**
	 * Reads data[0] through data[5] for every type, so even 'M' or 'Z' needs an array of at least
	 * six floats. A shorter one throws ArrayIndexOutOfBoundsException. The values are copied, so
	 * the caller may reuse the array.
	 */
	public SvgCurve(char type, float[] data) {
		super();
		mType = type;
		mCached[5] = 0;
		mCached[4] = 0;
		mCached[3] = 0;
		mCached[2] = 0;
		mCached[1] = 0;
		mCached[0] = 0;

		mData[0] = data[0];
		mData[1] = data[1];
		mData[2] = data[2];
		mData[3] = data[3];
		mData[4] = data[4];
		mData[5] = data[5];
	}
	

	/**
	 * Copies both arrays element by element, so the copy shares no array with the source.
	 */
	public SvgCurve(SvgCurve inst) {
		super();
		mType = inst.mType;	
		for (int i=0; i<MAX_POINTS; i++)
		{
			mCached[i] = inst.mCached[i];
			mData[i] = inst.mData[i];
		}
	}

	
	public void rotateHack(float degrees, float rotateX, float rotateY)
	{
	}
	
	/**
	 * Valid indices are 0 to 5; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public float getDataAt(int idx)
	{
		return mData[idx];
	}	
	
	/**
	 * Rotates about (rotationPtX, rotationPtY) in raw coordinates, then scales and translates. For
	 * 'M' with data (10,20), scale 2, translate (5,5) and rotation 0, mCached becomes (25,45), the
	 * path gets moveTo(25,45), and curPt is set to (25,45). The passed curPt object itself is
	 * updated and returned.
	 */
	public PointF cacheData(PointF curPt, float translateX, float translateY, float scale, float rotation, float rotationPtX, float rotationPtY, Path path)
	{
		// Both tests are false for 0 and for NaN, so a NaN rotation takes the unrotated branch.
		if (rotation > 0 || rotation < 0)
		{
			float radians = (float)Math.toRadians(rotation);
			// SvgUtil.rotate is given result and its two entries are read back as the rotated
			// pair. The 'c' case reuses result for all three pairs, so each pair must be stored
			// before the next call.
			float fourPts[] = { 0f, 0f, };
			float result[] = fourPts;

			// ROTATE
			// Each point is rotated around (rotationPtX, rotationPtY) before scale and translation are applied.

			if (mType == 'Z' || mType == 'z')
			{
				// Closing changes neither curPt nor mCached.
				path.close();
				
			}
			else if (mType == 'M')
			{
				SvgUtil.rotate(radians, mData[0], mData[1], rotationPtX, rotationPtY, result);
				mCached[0] = (result[0]*scale+translateX);
				mCached[1] = (result[1]*scale+translateY);
				
				curPt.x = mCached[0];
				curPt.y = mCached[1];
	
				path.moveTo(mCached[0], mCached[1]);	
			}
			else if (mType == 'l')
			{			
				SvgUtil.rotate(radians, mData[0], mData[1], rotationPtX, rotationPtY, result);
				mCached[0] = (result[0]*scale+translateX);
				mCached[1] = (result[1]*scale+translateY);
	
				curPt.x = mCached[0];
				curPt.y = mCached[1];
	
				path.lineTo(mCached[0], mCached[1]);	
			}
			else if (mType == 'c')
			{
				SvgUtil.rotate(radians, mData[0], mData[1], rotationPtX, rotationPtY, result);
				mCached[0] = (result[0]*scale+translateX);
				mCached[1] = (result[1]*scale+translateY);

				SvgUtil.rotate(radians, mData[2], mData[3], rotationPtX, rotationPtY, result);
				mCached[2] = (result[0]*scale+translateX);
				mCached[3] = (result[1]*scale+translateY);

				SvgUtil.rotate(radians, mData[4], mData[5], rotationPtX, rotationPtY, result);
				mCached[4] = (result[0]*scale+translateX);
				mCached[5] = (result[1]*scale+translateY);
	
				// The end point, not a control point, becomes the current point for the next
				// segment.
				curPt.x = mCached[4];
				curPt.y = mCached[5];
	
				path.cubicTo(		mCached[0], 
						mCached[1],
						mCached[2],
						mCached[3],
						mCached[4],
						mCached[5]);							
			}
			else
			{
				// Other letters are rejected, including uppercase 'L' and 'C'. Segments processed
				// earlier have already been added to the path.
				throw new IllegalStateException("Unknown path curve type ["+mType+"] encountered.");
			}
			
			
				
		}	
		else
		{
			if (mType == 'Z' || mType == 'z')
			{
				path.close();
			}
			else if (mType == 'M')
			{
				mCached[0] = (mData[0]*scale+translateX);
				mCached[1] = (mData[1]*scale+translateY);
				
				curPt.x = mCached[0];
				curPt.y = mCached[1];
	
				path.moveTo(mCached[0], mCached[1]);	
			}
			else if (mType == 'l')
			{			
				mCached[0] = (mData[0]*scale+translateX);
				mCached[1] = (mData[1]*scale+translateY);
	
				curPt.x = mCached[0];
				curPt.y = mCached[1];
	
				path.lineTo(mCached[0], mCached[1]);	
			}
			else if (mType == 'c')
			{
				mCached[0] = (mData[0]*scale+translateX);
				mCached[1] = (mData[1]*scale+translateY);
	
				mCached[2] = (mData[2]*scale+translateX);
				mCached[3] = (mData[3]*scale+translateY);
	
				mCached[4] = (mData[4]*scale+translateX);
				mCached[5] = (mData[5]*scale+translateY);
	
				curPt.x = mCached[4];
				curPt.y = mCached[5];
				path.cubicTo(		mCached[0], 
										mCached[1],
										mCached[2],
										mCached[3],
										mCached[4],
										mCached[5]);							
			}
			else
			{
				throw new IllegalStateException("Unknown path curve type ["+mType+"] encountered.");
			}
		}
		return curPt;
	}

	/**
	 * Reads mCached, which holds zeros until cacheData runs, so calling this first includes the
	 * origin. For 'c', the control points are included, and the curve lies inside their hull, so
	 * the box encloses it.
	 */
	public void computeMaxBounds(RelBounds rb) {	
		if (mType == 'Z' || mType == 'z')
		{
			// Closing a path adds no points.
		}
		else if (mType == 'M')
		{
			rb.compareLinePoint(mCached[0], mCached[1]);
		}
		else if (mType == 'l')
		{			
			rb.compareLinePoint(mCached[0], mCached[1]);
		}
		else if (mType == 'c')
		{
			rb.compareLinePoint(mCached[0], mCached[1]);
			rb.compareLinePoint(mCached[2], mCached[3]);
			rb.compareLinePoint(mCached[4], mCached[5]);
		}
		else
		{
			// Ignore other nodes...
		}	
	}		
	
	public void draw(Canvas c, Paint p, boolean bInDrawSpace) {
		// Intentionally empty.
	}
	
	/**
	 * Returns the untransformed third pair, indices 4 and 5. For a 'c' curve that is the pair
	 * passed to cubicTo as its end point.
	 */
	public PointF getSecondControlPt()
	{
		return new PointF(mData[4], mData[5]);
	}	

}
