package com.obsabex.landrule.ui.animate;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import com.obsabex.landrule.R;

/**
 * Shared drawing helpers for the map board; one Paint is reused by every method, so each method
 * sets style, color, width and alpha itself before drawing.
 */
public class Effects {
	private float mSizeUnitCountText;
	private float mSizeUnitCountTextStroke;
	private float mSizeUnitCountStroke;
	private float mSizeUnitCountStrokeHighlight;
	private float mSizeTerritoryArrowStroke;
	private float mSizeTerritoryExplosionRadiusMaxAddition;
	private float mSizeTerritoryExplosionRadiusStroke;
	private int mColorTerritoryChipStroke;
	private int mColorTerritoryChipText;
	private int mColorTerritoryAttackArrow;
	private int mColorTerritoryMoveArrow;
	private Paint mPaint;
	private float[] mCardBattleDiamondPoints;
	private float[] mCardBattleStarPoints;
	
	public Effects(Resources res) {
		mSizeUnitCountText = res.getDimension(R.dimen.unit_count_text_size);
		mSizeUnitCountTextStroke = res.getDimension(R.dimen.unit_count_text_stroke);
		mSizeUnitCountStroke = res.getDimension(R.dimen.unit_count_stroke_width_chip);
		mSizeUnitCountStrokeHighlight = res.getDimension(R.dimen.unit_count_stroke_width_chip_hilight);
		mSizeTerritoryArrowStroke = res.getDimension(R.dimen.territory_arrow_stroke_width);
		mSizeTerritoryExplosionRadiusMaxAddition = res.getDimension(R.dimen.territory_explosion_radius_max_addition);
		mSizeTerritoryExplosionRadiusStroke = res.getDimension(R.dimen.territory_explosion_radius_stroke);
		mColorTerritoryChipStroke = res.getColor(R.color.territory_chip_units_stroke);
		mColorTerritoryChipText = res.getColor(R.color.territory_chip_units_text_color);
		mColorTerritoryAttackArrow = res.getColor(R.color.territory_attack_arrow);
		mColorTerritoryMoveArrow = res.getColor(R.color.territory_move_arrow);

		// A single Paint is mutated by every draw call, so these methods must not run concurrently
		// on one Effects instance.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		int i;
		
		// diamond is for attack cards
		TypedArray a = res.obtainTypedArray(R.array.battle_card_diamond);
		// The array is read as flat x,y pairs, so the resource should hold an even number of
		// entries or the path loop reads past the end.
		mCardBattleDiamondPoints = new float[a.length()];
		for (i=0; i<mCardBattleDiamondPoints.length; i++) {
			mCardBattleDiamondPoints[i] = a.getDimension(i, 0); // 0 is a bogus default value, but necessary
		}
		
		// star is for defense cards
		a = res.obtainTypedArray(R.array.battle_card_star);
		mCardBattleStarPoints = new float[a.length()];
		for (i=0; i<mCardBattleStarPoints.length; i++) {
			mCardBattleStarPoints[i] = a.getDimension(i, 0); // 0 is a bogus default value, but necessary
		}
	}
	
	/**
	 * Draws a chipette of units with text.
	 * 
	 * @param canvas
	 * @param pt
	 * @param text
	 * @param color
	 */
	public void drawTerritoryChip(Canvas canvas, Point pt, String text, int color) {
		drawTerritoryChip(canvas, pt.x, pt.y, text, color);
	}
	
	/**
	 * Draws a chipette of units with text.
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param text
	 * @param color
	 * 
	 * @return the raidus of the circle that was drawn
	 */
	public float drawTerritoryChip(Canvas canvas, int x, int y, String text, int color) {
		// The chip radius is the larger of the text size and the measured text width, so long
		// counts widen the circle; for example, text size 20 and width 30 give radius 30.
		mPaint.setTextSize(mSizeUnitCountText);
		mPaint.setStrokeWidth(mSizeUnitCountTextStroke);
		float hot = mPaint.measureText(text);
		float dim = Math.max(mSizeUnitCountText, hot);
		
		// Three passes in order: the filled disc, then the outline on top, then the text last so
		// it stays visible.
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(mSizeUnitCountStroke);
		canvas.drawCircle(x, y, dim, mPaint);

		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(mColorTerritoryChipStroke);
		mPaint.setStrokeWidth(mSizeUnitCountStroke);
		canvas.drawCircle(x, y, dim, mPaint);
		
		mPaint.setStyle(Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(mSizeUnitCountTextStroke);
		mPaint.setColor(mColorTerritoryChipText);
		mPaint.setTextAlign(Align.CENTER);
		// Text is centered horizontally by the CENTER align, and shifting the baseline down by a
		// quarter of the text size roughly centers it vertically on y.
		canvas.drawText(String.valueOf(text), x, y + mSizeUnitCountText/4, mPaint); // must vertically adjust based on text size?
		
		return dim;
	}
	
	/**
	 * Draws a chipette of units with text and a small circle around the unit count chippette.
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param text
	 * @param color
	 * @param opacity
	 * @param colorStrokeHighlight the color for a small circle to be put around the unit chip
	 */
	public float drawTerritoryChipHilight(Canvas canvas, int x, int y, String text, int color, int opacity, int colorStrokeHighlight) {
		// The radius is recomputed here with the same formula that drawTerritoryChip uses, so the
		// ring matches the chip it surrounds.
		drawTerritoryChip(canvas, x, y, text, color);
		
		mPaint.setTextSize(mSizeUnitCountText);
		mPaint.setStrokeWidth(mSizeUnitCountTextStroke);
		float hot = mPaint.measureText(text);
		float dim = Math.max(mSizeUnitCountText, hot);
		
		// draws a ring around unit chip outtline
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(colorStrokeHighlight);
		// The alpha is set after the color because setColor also overwrites alpha.
		mPaint.setAlpha(opacity);
		mPaint.setStrokeWidth(mSizeUnitCountStrokeHighlight);
		// Half the highlight stroke plus one pixel puts the ring's inner edge just outside the
		// chip outline; for example, radius 30 and stroke 4 give ring radius 33.
		canvas.drawCircle(x, y, dim + mSizeUnitCountStrokeHighlight/2 + 1, mPaint); // add a tad bit of size to make sure it completely surrounds the unit chip outline
		
		return dim;
	}
	
	/**
	 * Draws a chipette and a circle around the chipette outline to signify enemy units placed here.
	 * 
	 * @param canvas
	 * @param x
	 * @param y
	 * @param text
	 * @param color
	 * @param opacity
	 */
	public float drawTerritoryChipHilightEnemyUnitsPlaced(Canvas canvas, int x, int y, String text, int color, int opacity) {
		return drawTerritoryChipHilight(canvas, x, y, text, color, opacity, mColorTerritoryAttackArrow);
	}
	
	
	/**
	 * Draws an arrow to be used after the user has selected two territories, to indicate the direction/number of units to be sent from one to the other.
	 * 
	 * @param canvas
	 * @param pt1 from
	 * @param pt2 to
	 * @param percentage 0.0 to show an arrow pointing to center of pt1, 1.0 to show from pt1 to pt2
	 * @param textUnitCountPlayer1
	 * @param playerColorPlayer1
	 * @param textUnitCountPlayer2
	 * @param playerColorPlayer2
	 * @param colorArrow
	 */
	public void drawArrowBetweenTerritories(Canvas canvas, Point pt1, Point pt2, float percentage, String textUnitCountPlayer1, int playerColorPlayer1, String textUnitCountPlayer2, int playerColorPlayer2, int colorArrow) {
		final int alphaStylized = 255;
		
		// The line needs both ends; either chip is still drawn on its own when only one point is
		// given.
		if (pt1 != null && pt2 != null ) {
			mPaint.setColor(colorArrow);
			mPaint.setAlpha(alphaStylized);
			mPaint.setStrokeWidth(mSizeTerritoryArrowStroke);
			mPaint.setStyle(Style.STROKE);
			
			int distx = (pt1.x-pt2.x);
			int disty = (pt1.y-pt2.y);
			// The end point is interpolated from pt1 toward pt2; percentage 0 gives a zero-length
			// line at pt1, 1 reaches pt2, and 0.5 stops halfway.
			float endx = pt1.x - ((float)distx)*percentage;
			float endy = pt1.y - ((float)disty)*percentage;
			canvas.drawLine(pt1.x, pt1.y, endx, endy, mPaint);
		}

		if (pt1 != null) {
			drawTerritoryChipHilight(canvas, pt1.x, pt1.y, textUnitCountPlayer1, playerColorPlayer1, alphaStylized, colorArrow);
		}
		
		if (pt2 != null) {
			drawTerritoryChipHilight(canvas, pt2.x, pt2.y, textUnitCountPlayer2, playerColorPlayer2, alphaStylized, colorArrow);
		}
	}
	
	/**
	 * Draws an arrow to be used after the user has selected two territories, to indicate the direction/number of units to be sent from one to the other.
	 * 
	 * @param canvas
	 * @param pt1 from
	 * @param pt2 to
	 * @param percentage 0.0 to show an arrow pointing to center of pt1, 1.0 to show from pt1 to pt2
	 * @param textUnitCountTerritoryFrom
	 * @param playerColorPlayer1 color of the territory_from
	 * @param textUnitCountTerritoryTo
	 * @param playerColorPlayer2 color of the territory_to might be different than color of from!
	 */
	public void drawArrowBetweenTerritoriesAttack(Canvas canvas, Point pt1, Point pt2, float percentage, String textUnitCountTerritoryFrom, int playerColorPlayer1, String textUnitCountTerritoryTo, int playerColorPlayer2) {
		drawArrowBetweenTerritories(canvas, pt1, pt2, percentage, textUnitCountTerritoryFrom, playerColorPlayer1, textUnitCountTerritoryTo, playerColorPlayer2, mColorTerritoryAttackArrow);
	}
	
	
	/**
	 * Draws an arrow to be used after the user has selected two territories, to indicate the direction/number of units to be sent from one to the other.
	 * 
	 * @param canvas
	 * @param pt1 from
	 * @param pt2 to
	 * @param percentage 0.0 to show an arrow pointing to center of pt1, 1.0 to show from pt1 to pt2
	 * @param textUnitCountTerritoryFrom
	 * @param textUnitCountTerritoryTo
	 * @param playerColorPlayer1 color to be used for both the from and to territory chips
	 */
	public void drawArrowBetweenTerritoriesMove(Canvas canvas, Point pt1, Point pt2, float percentage, String textUnitCountTerritoryFrom, String textUnitCountTerritoryTo, int playerColorPlayer1) {
		drawArrowBetweenTerritories(canvas, pt1, pt2, percentage, textUnitCountTerritoryFrom, playerColorPlayer1, textUnitCountTerritoryTo, playerColorPlayer1, mColorTerritoryMoveArrow);
	}
	
	
	/**
	 * Builds a triangular fade: opacity rises from 0 to about 255 at the halfway frame, then falls
	 * back toward 0 by frame frameMax.
	 */
	public static class OpacityScaler {
		private int HALFWAY;
		private float SCALER;
		
		public OpacityScaler(int frameMax) {
			// A frameMax below 2 makes HALFWAY 0 and SCALER infinite.
			HALFWAY = frameMax/2;
			SCALER = 255f/(float)HALFWAY;
		}
		
		public int getOpacity(int frame) {
			if (frame <= HALFWAY) {
				// The cast applies to SCALER before the multiply, so the fractional part is
				// dropped; for example, frameMax 20 gives SCALER 25.5, and frame 4 gives 100
				// rather than 102.
				return (int)SCALER*frame;
			}
			// After the halfway frame the opacity mirrors the first half; with frameMax 20, frame
			// 15 gives (10-5)*25.5 = 127.
			return (int)((HALFWAY-(frame-(HALFWAY)))*SCALER);
		}
	}
	
	/**
	 * 
	 * @param canvas
	 * @param color
	 * @param percentage regular time based animation percentage
	 */
	public void drawTerritoryChipExplosion(Canvas canvas, int x, int y, int color, float percentage) {
		// A single-space label draws a chip with no visible count and returns its radius as the
		// starting radius of the ring.
		float radius = drawTerritoryChip(canvas, x, y, " ", color );
		
		float radiusMax = radius + mSizeTerritoryExplosionRadiusMaxAddition;
		float radiusDiff = radiusMax - radius;
		// The ring grows linearly from the chip radius to the chip radius plus the max addition as
		// percentage goes from 0 to 1.
		float radiusNew = radius + (radiusDiff*percentage);
		
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(color);
		// The ring fades out as it grows, from opaque at 0 to transparent at 1.
		mPaint.setAlpha((int)(255-(255f*percentage)));
		mPaint.setStrokeWidth(mSizeTerritoryExplosionRadiusStroke);
		canvas.drawCircle(x, y, radiusNew, mPaint);
		
	}
	
	/**
	 * Draws an 'attack' card shape with current paint settings.
	 * 
	 * @param canvas
	 * @param ox center point
	 * @param oy
	 * 
	 * @return the path that represents what was actualy drawn, for hit testing or what have you
	 */
	public Path drawDiamondForCardBattle(Canvas canvas, Paint p, float ox, float oy) {
		Path path = new Path();
		// The points are offsets from the center; the first pair starts the path and each later
		// pair adds a line segment.
		for (int i=0; i<mCardBattleDiamondPoints.length; i+=2) {
			if (i==0) path.moveTo(mCardBattleDiamondPoints[i] + ox, mCardBattleDiamondPoints[i+1] + oy);
			else path.lineTo(mCardBattleDiamondPoints[i] + ox, mCardBattleDiamondPoints[i+1] + oy);
		}
		// Closing the path joins the last point back to the first, so the resource does not need
		// to repeat the first point.
		path.close();
		canvas.drawPath(path, p);
		return path;
	}
	
	/**
	 * Draws an 'defense' card shape with current paint settings.
	 * 
	 * @param canvas
	 * @param p
	 * @param ox center point
	 * @param oy
	 * 
	 * @return the path that represents what was actualy drawn, for hit testing or what have you
	 */
	public Path drawStarForCardBattle(Canvas canvas, Paint p, float ox, float oy) {
		Path path = new Path();
		for (int i=0; i<mCardBattleStarPoints.length; i+=2) {
			if (i==0) path.moveTo(mCardBattleStarPoints[i] + ox, mCardBattleStarPoints[i+1] + oy);
			else path.lineTo(mCardBattleStarPoints[i] + ox, mCardBattleStarPoints[i+1] + oy);
		}
		path.close();
		canvas.drawPath(path, p);
		return path;
	}
	
	
}
