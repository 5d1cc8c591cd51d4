/*
 * Keeps an image view's height at a fixed fraction of its measured width and can draw a solid
 * rectangular border over the drawn content. onMeasure first lets ImageView measure, then replaces
 * the height with width × heightRatio. draw paints the image first and then four lines along the
 * edges. setBorder and setHeightRatio only store values, which take effect on the next draw or
 * measure pass.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewAspectRatio extends ImageView
{
	/**
	 * A value of 0 or less turns the ratio off, and the height ImageView measured is kept.
	 */
	private float heightRatio = 0.5f; // by default this is half of width
	private int borderColor;
	private float borderWidth = 0.0f;
	
	private Paint borderPaint;
	
	public void setBorder( int borderColor, float width )
	{
		this.borderColor = borderColor;
		this.borderWidth = width;
	}
	
	public ImageViewAspectRatio( Context context, AttributeSet attribs )
	{
		super( context, attribs );
	}
	
	@Override 
	public void draw( Canvas canvas )
	{
		// The border is drawn after the image so the lines sit on top of it.
		super.draw( canvas );
		
		if ( borderWidth > 0.0f )
		{
			// The paint is built once, on the first draw with a border, from the colour and width
			// stored at that moment.
			if ( borderPaint == null )
			{
				borderPaint = new Paint();
				borderPaint.setColor( borderColor );
				borderPaint.setStrokeWidth( borderWidth );
			}
			
			
			float border = borderWidth/2.0f;
			
			float border_x = 0.0f + border;
			float border_y = border_x;
			
			// inset by half the stroke width so the whole line stays inside the view
			
			canvas.drawLine( 
					border_x,
					border_y, 
					getWidth() - border, 
					border_y, 
					borderPaint 
			);

			canvas.drawLine( 
					border_x,
					getHeight() - border, 
					getWidth() - border, 
					getHeight() - border, 
					borderPaint 
			);

			canvas.drawLine( 
					border_x,
					border_y, 
					border_x, 
					getHeight() - border, 
					borderPaint 
			);

			canvas.drawLine( 
					getWidth() - border,
					border_y, 
					getWidth() - border, 
					getHeight() - border, 
					borderPaint 
			);
		}
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a measured width of 400 with a ratio of 0.5 gives a height of Math.round(200.0)
        // = 200.
        if ( heightRatio > 0.0f )
        {
	        int width = getMeasuredWidth();       
	        setMeasuredDimension( width, Math.round( width * heightRatio ) );
        }
    }
    
    public void setHeightRatio( float ratio )
    {
    	this.heightRatio = ratio;
    }
}
