package com.obsabex.landrule.ui;

import android.graphics.Point;

/**
 * Needed to allow a range of converters to be used interchangeably with different renderers apart from the view.
 */
public interface PointSpaceConverter {
	
	public int getHeight();
	
	public int getWidth();
	
	/**
	 * Writes its result into ptOut instead of allocating a new point.
	 */
	public void screenPtToImagePt(int x, int y, Point ptOut);
	
	/**
	 * Writes into pntout. The context type belongs to ViewPanZoomWrappedImage.
	 */
	public void imagePtToScreenPt(int ix, int iy, ViewPanZoomWrappedImage.PointContext pntout);

	public void panBy(int dx, int dy);
	
	public boolean isPtOnScreen(Point imgPt);

}
