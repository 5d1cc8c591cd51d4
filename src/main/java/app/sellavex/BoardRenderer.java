/*
 * Draws the dynamic layer of the game board: unit counters for each territory, an overlay from the
 * current turn animation, a strip of player cards along the bottom and a strip of the local
 * player's battle cards at the top right. renderType picks the counter path. Type 0 bakes the
 * counters into a copy of the base bitmap through renderToBitmap, so setBaseBitmap must be called
 * first. Types 1 and 2 draw the counters live in screen space, placed through the Viewport.
 * setAnimation picks an overlay by turn-state subtype, and drawTerritories calls its draw after
 * the counters. The two strip bitmaps are built lazily and cached until they are rebuilt or
 * recycleBitmaps releases them together with the counter painter.
 */
package app.sellavex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.RectF;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import app.animation.AttackAnimation;
import app.animation.GameOverAnimation;
import app.animation.GameStartPlaceOverlay;
import app.animation.LeaveBehindAnimation;
import app.animation.MapAnchors;
import app.animation.MoveOverlay;
import app.animation.TurnAnimation;
import app.animation.TurnArrowPainter;
import app.animation.TurnInCardsOverlay;

import app.map.Logger;
import app.svg.RectElement;
import app.map2.MapConfig;

public class BoardRenderer {
	private static final String TAG = "c";
	
	/**
	 * Source of the colors and dimensions used to build both strips.
	 */
	private Resources                resources;
	/**
	 * Copied by renderToBitmap and recycled by recycleBitmaps, so it must not be drawn anywhere
	 * else after that call.
	 */
	private Bitmap                   baseBitmap;
	/**
	 * Cached player strip; drawTerritories rebuilds it whenever it is null.
	 */
	private Bitmap                   playerStripBitmap;
	/**
	 * Stays null when the local user is unknown or holds no cards, so drawTerritories calls
	 * drawCardStrip again on every frame in that case.
	 */
	private Bitmap                   cardStripBitmap;
	/**
	 * Draws unit counters and the card symbols, and is also passed to the animation's draw.
	 */
	private TurnArrowPainter         unitCounterRenderer;
	/**
	 * 0 bakes counters into renderToBitmap output; 1 and 2 draw them live in drawTerritories;
	 * renderToBitmap rejects any other value.
	 */
	private int                      renderType;
	/**
	 * Null when there is no overlay, either before setAnimation is called or after it receives a
	 * null turn state.
	 */
	private TurnAnimation            animation;
	/**
	 * Reused as the output of every toScreen corner test, so no point object is allocated per
	 * territory.
	 */
	private ZoomableView.PointPair   tmpPoint;
	/**
	 * Anti-aliased paint used only for blitting bitmaps.
	 */
	private Paint                    paint;
	
	public BoardRenderer(
			Context context,
			MapConfig map,
			int renderType)
	{
		this.resources     = context.getResources();
		this.renderType    = renderType;
		this.baseBitmap    = null;
		this.playerStripBitmap = null;
		this.cardStripBitmap = null;
		this.animation     = null;
		// The painter gets the same map and render type, so its counters match this renderer's
		// mode.
		this.unitCounterRenderer = new TurnArrowPainter(context, map, renderType);
		this.tmpPoint      = new ZoomableView.PointPair();
		this.paint         = new Paint();
		this.paint.setAntiAlias(true);
	}
	
	/**
	 * After this call drawTerritories rebuilds the strips on its next call, but renderToBitmap
	 * needs a new setBaseBitmap first.
	 */
	public void recycleBitmaps() {
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
		if (playerStripBitmap != null) {
			playerStripBitmap.recycle();
			playerStripBitmap = null;
		}
		if (cardStripBitmap != null) {
			cardStripBitmap.recycle();
			cardStripBitmap = null;
		}
		if (unitCounterRenderer != null) {
			unitCounterRenderer.release();
		}
	}
	
	public TurnAnimation getAnimation() {
		return this.animation;
	}
	
	//this method draws the unit counters on the board, scaled and panned to the current viewport,
	//then the current animation and the player and card strips.
	public void drawTerritories(
			Canvas canvas,
            MapConfig map,
			Viewport viewport,
			TurnState turnState,
			String localUserID,
			float alpha1)
	{
		// Owner IDs from the territory states are keys into this map to find each owner's color.
		Map<String, UserState> userStates = turnState.getUserStates();
		TerritoryStates ts = turnState.getTerritoryStates();
		//for each territory, draw the units on the board for that territory
		//scale and pan everything so that it maps correctly
		if (renderType == 1 || renderType == 2) {
            Map<String, RectElement> rectangles = map.getClickRects();
			Iterator<Map.Entry<String, RectElement>> it = rectangles.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, RectElement> entry = it.next();
				// Converts the click-rect name into the index shared by the parallel owners and
				// unitCounts arrays.
				int territoryIndex = map.getBoard().getTerritoryIndex(entry.getKey());
				String ownerID = ts.getOwners()[territoryIndex];
				UserState userState = userStates.get(ownerID);
				RectF r = entry.getValue().getBounds();
				
				//check if the animation is scheduled to make this territory invisible. This must be done by named territory.
				if (animation != null && !animation.isVisibleFor(entry.getKey()))
					continue;
				
				//bounds rect provided by method is (x1, y1) x (x2, y2)
				//we will re-initialize this rectangle with where the bounds of the coordinate maps to
				float x1 = r.left;
				float y1 = r.top;
				float x2 = r.right;
				float y2 = r.bottom;
				// Bounds size in screen pixels. For example, a 40-unit-wide rect at zoom 1.5 gives
				// w = 60 and w2 = 30, so a top-left corner at screen x 100 puts the center at x
				// 130.
				float w  = r.width()  * viewport.getZoom();
				float h  = r.height() * viewport.getZoom();
				float w2 = w / 2.0f;
				float h2 = h / 2.0f;
				
				//if the upper left corner coordinate is in the viewport, then draw the counter there
				viewport.toScreen(x1, y1, tmpPoint);
				// A corner is accepted when toScreen sets forceFirst or secondValid. The corners
				// are tried in the order top-left, bottom-left, bottom-right, top-right, and the
				// first accepted one sets the center by adding or subtracting the half sizes.
				if (tmpPoint.forceFirst || tmpPoint.secondValid) {
					x1 = tmpPoint.getX() + w2;
					y1 = tmpPoint.getY() + h2;
				}
				else {
					//if the upper left is not in the viewport, and the bottom left is,then draw it there
					viewport.toScreen(x1, y2, tmpPoint);
					// From a bottom corner the center is above it, so h2 is subtracted instead of
					// added.
					if (tmpPoint.forceFirst || tmpPoint.secondValid) {
						x1 = tmpPoint.getX() + w2;
						y1 = tmpPoint.getY() - h2;
					}
					
					//if the bottom-left and the top-left aren't in view, but the bottom-right is,
					//then try to draw it there
					else {
						viewport.toScreen(x2, y2, tmpPoint);
						if (tmpPoint.forceFirst || tmpPoint.secondValid) {
							// From the bottom-right corner both half sizes are subtracted.
							x1 = tmpPoint.getX() - w2;
							y1 = tmpPoint.getY() - h2;
						}
						
						else {
							//then lastly, check if the top right is in the viewport
							viewport.toScreen(x2, y1, tmpPoint);
							if (tmpPoint.forceFirst || tmpPoint.secondValid) {
							    // From the top-right corner the center is left of it and below it.
							    x1 = tmpPoint.getX() - w2;
							    y1 = tmpPoint.getY() + h2;
							}
							else {
								// No corner was accepted, so this territory gets no counter this
								// frame.
								continue; //otherwise, ignore
							}
						}
					}
				}
				
		        //...at this point, we have the (x1, y1) screen coordinates of the center of the territory bounds
				unitCounterRenderer.drawSegment(
						canvas,
						viewport.getZoom(),
						x1, y1,
						ts.getUnitCounts()[territoryIndex],
						userState.getColor(),
						0,
						false,
						Integer.MIN_VALUE, Integer.MIN_VALUE,
						false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			}
		}
		
		//let the current animation draw its overlay
		if (this.animation != null)
			this.animation.draw(canvas, viewport, map, unitCounterRenderer, localUserID, alpha1);
		
		// The strips are built only when missing, so later changes to the turn state show up only
		// after drawPlayerStrip, drawCardStrip or recycleBitmaps is called.
		if (playerStripBitmap == null) {
			drawPlayerStrip(turnState, viewport, localUserID);
		}
		if (cardStripBitmap == null) {
			drawCardStrip(turnState, viewport, localUserID);
		}
		
		//blit the player strip to the display
		canvas.drawBitmap(playerStripBitmap, 0.0f, viewport.getHeight() - playerStripBitmap.getHeight(), paint);
		
		//blit the card strip to the display (might be null, thats ok)
		if (cardStripBitmap != null)
			canvas.drawBitmap(
					cardStripBitmap,
					viewport.getWidth() - cardStripBitmap.getWidth(),
					0.0f,
					paint
			);
	}
	
	//copies the base bitmap; with render type 0 the unit counters are drawn onto it at each territory's center
	public Bitmap renderToBitmap(MapConfig map, TurnState turnState) {
		// RGB_565 has no alpha channel, so the result is opaque. The size comes from the base
		// bitmap, which must already be set.
		Bitmap bitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		
		// The base is drawn first so that the counters drawn next sit on top of it.
		canvas.drawBitmap(baseBitmap, 0, 0, paint);
		
		// The bitmap is in map coordinates with no viewport, so each counter goes at its bounds
		// center with zoom 1.
		if (renderType == 0) {
			Map<String, UserState> userStates = turnState.getUserStates();
			TerritoryStates ts = turnState.getTerritoryStates();
  
			Map<String, RectElement> rectangles = map.getClickRects();
			Iterator<Map.Entry<String, RectElement>> it = rectangles.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, RectElement> entry = it.next();
				int territoryIndex = map.getBoard().getTerritoryIndex(entry.getKey());
				String ownerID = ts.getOwners()[territoryIndex];
				UserState userState = userStates.get(ownerID);
				RectF r = entry.getValue().getBounds();
	
				float x1 = r.centerX();
				float y1 = r.centerY();
				
				unitCounterRenderer.drawSegment(
						canvas,
						1.0f,
						x1, y1,
						ts.getUnitCounts()[territoryIndex],
						userState.getColor(),
						0,
						false,
						Integer.MIN_VALUE, Integer.MIN_VALUE,
						false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			}
		}
		else if (renderType != 1 && renderType != 2) {
			// Types 1 and 2 fall through and return the plain copy; any other type throws after
			// the bitmap has already been allocated.
			throw new IllegalStateException("Unknown render type: [" + renderType + "]");
		}
		
		return bitmap;
	}
	
	//sets a new animation for the given turn state
	public void setAnimation(TurnState turnState, boolean isLocalTurn) {
		// A null turn state clears the overlay. TurnStatePlaceUnitsGameStart is tested before
		// TurnStatePlaceUnits, so if one type extends the other the game-start overlay still wins.
		if (turnState != null) {
			TurnAnimation newAnimation = null;
			if (turnState instanceof TurnStatePlaceUnitsGameStart) {
				newAnimation = new GameStartPlaceOverlay((TurnStatePlaceUnitsGameStart)turnState);
			}
			else if (turnState instanceof TurnStateTurnInCardsOption) {
				newAnimation = new TurnInCardsOverlay((TurnStateTurnInCardsOption)turnState);
			}
			else if (turnState instanceof TurnStatePlaceUnits) {
				newAnimation = new MapAnchors((TurnStatePlaceUnits)turnState);
			}
			else if (turnState instanceof TurnStateAttack) {
				newAnimation = new AttackAnimation((TurnStateAttack)turnState);
			}
			else if (turnState instanceof TurnStateAttackVictoryLeaveBehind) {
				newAnimation = new LeaveBehindAnimation((TurnStateAttackVictoryLeaveBehind)turnState);
			}
			else if (turnState instanceof TurnStateMove) {
				newAnimation = new MoveOverlay((TurnStateMove)turnState);
			}
			else if (turnState instanceof TurnStateGameOver) {
				newAnimation = new GameOverAnimation((TurnStateGameOver)turnState);
			}
			else {
				// An unmatched state throws before the assignment, so the previous animation stays
				// in place.
				Logger.warn(TAG, "Unknown turn state[" + turnState.getType() + "] supplied to setAnimation().");
				throw new IllegalStateException("Unknown turnstate supplied to setAnimation() in renderer.");
			}
			this.animation = newAnimation;
			// The overlay is stored first and then told whether it runs, based on whether it is
			// the local turn.
			newAnimation.setRunning(isLocalTurn);
		}
		else {
			this.animation = null;
		}
	}
	
	/**
	 * Replaces the reference without recycling the previous bitmap.
	 */
	public void setBaseBitmap(Bitmap baseBitmap) {
		this.baseBitmap = baseBitmap;
	}
	
	/**
	 * Recycles any old strip first, then leaves the field null when there is no local user or no
	 * cards.
	 */
	public void drawCardStrip(TurnState turnState, Viewport viewport, String localUserID) {
		if (cardStripBitmap != null) {
			cardStripBitmap.recycle();
			cardStripBitmap = null;
		}
		
		UserState localUserState = turnState.getUserStates().get(localUserID);
		if (localUserState == null)
			return;
		int numCards = localUserState.getCards().size();
		
		if (numCards < 1)
			return;
		
		//load colors
		int bgGradTop      = resources.getColor(R.color.card_battle_bg_fill);
		int cardGradLow    = resources.getColor(R.color.card_battle_inset_fill);
		int cardStrokeOut  = resources.getColor(R.color.card_battle_stroke_outer);
		int cardStrokeIn   = resources.getColor(R.color.card_battle_stroke_inner);
		int strokeShape    = resources.getColor(R.color.card_battle_stroke_shape);
		int soldierFill    = resources.getColor(R.color.card_battle_soldier);
		int cavalryFill    = resources.getColor(R.color.card_battle_cavalry);
		int cannonFill     = resources.getColor(R.color.card_battle_cannon);
		
		//load dimensions
		float cardWidth       = resources.getDimension(R.dimen.card_strip_battle_card_width);
		float cardHeight      = resources.getDimension(R.dimen.card_strip_battle_card_height);
		float roundRadius     = resources.getDimension(R.dimen.card_strip_battle_card_corner_rounding);
		float innerBevel      = resources.getDimension(R.dimen.card_strip_battle_card_inset_gap);
		
		
		//subsequent calculations
		float gap             = cardWidth / 4.0f;
		float gapHalf         = gap / 2.0f;
		
		RectF shapeRect = new RectF();
		// Each slot is cardWidth + gap wide. For example, 3 cards 40 wide with a gap of 10 give a
		// bitmap 150 wide and cardHeight + 20 tall.
		cardStripBitmap = Bitmap.createBitmap((int)(numCards * (cardWidth + gap)), (int)(gap + cardHeight + gap), Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas canvas = new Canvas(cardStripBitmap);
		int cardCount = 0;
		for (CardBattle card : localUserState.getCards()) {
			
			// Each card starts gapHalf into its slot. With the numbers above, card index 2 starts
			// at 2 * 50 + 5 = 105.
			float x1 = (float)cardCount * (gap + cardWidth) + gapHalf;
			float x2 = x1 + cardWidth; 
			float y1 = gapHalf;
			float y2 = gapHalf + cardHeight;
			float cx = x1 + ((x2 - x1) / 2.0f);
			float cy = y1 + ((y2 - y1) / 2.0f);
			
			//def rounded rect#1
			shapeRect.set(x1, y1, x2, y2);
			p.setColor(bgGradTop);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(shapeRect, roundRadius, roundRadius, p);
			//stroke#1
			p.setColor(cardStrokeOut);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(shapeRect, roundRadius, roundRadius, p);
			
			//def rounded rect#2
			shapeRect.inset(innerBevel, innerBevel);
			p.setColor(cardGradLow);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(shapeRect, roundRadius, roundRadius, p);
			//stroke#2
			p.setColor(cardStrokeIn);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(shapeRect, roundRadius, roundRadius, p);
			
			p.setStyle(Paint.Style.FILL);
			// Type 0 gets a circle, type 1 a diamond and type 2 a star, each filled and then
			// outlined in the stroke color. Any other type shows only the card background.
			if (card.getType() == 0) {
				p.setColor(soldierFill);
				canvas.drawCircle(cx, cy, gap, p);
				p.setStyle(Paint.Style.STROKE);
				p.setColor(strokeShape);
				canvas.drawCircle(cx, cy, gap, p);
			}
			else if (card.getType() == 1) {
				p.setColor(cavalryFill);
				// The inset is symmetric, so shapeRect's center equals cx, cy.
				unitCounterRenderer.diamondPath(canvas, p, shapeRect.centerX(), shapeRect.centerY());
				p.setStyle(Paint.Style.STROKE);
				p.setColor(strokeShape);
				unitCounterRenderer.diamondPath(canvas, p, shapeRect.centerX(), shapeRect.centerY());
			}
			else if (card.getType() == 2) {
				p.setColor(cannonFill);
				unitCounterRenderer.starPath(canvas, p, shapeRect.centerX(), shapeRect.centerY());
				p.setStyle(Paint.Style.STROKE);
				p.setColor(strokeShape);
				unitCounterRenderer.starPath(canvas, p, shapeRect.centerX(), shapeRect.centerY());
			}
			
			cardCount++;
		}
	}
	
	
	
	/**
	 * Always rebuilds a strip as wide as the viewport, with one card per user in the iteration
	 * order of the user-state map. Cards that go past the width are clipped.
	 */
	public void drawPlayerStrip(
			TurnState turnState,
			Viewport viewport,
			String localUserID)
	{
		//clear the current bitmap if there is one
		if (playerStripBitmap != null) {
			playerStripBitmap.recycle();
			playerStripBitmap = null;
		}
		
		//load dimensions
		final float playerCardWidth     = resources.getDimension(R.dimen.card_player_card_width);
		final float playerCardHeight    = resources.getDimension(R.dimen.card_player_card_height);
		final float spacerHoriz         = resources.getDimension(R.dimen.card_player_spacer_horz);
		final float marginTop           = resources.getDimension(R.dimen.card_player_margin_top);
		final float marginBottom1       = resources.getDimension(R.dimen.card_player_margin_bottom1);
		final float meHeight            = resources.getDimension(R.dimen.card_player_me_indicator_height);
		final float marginBottom2       = resources.getDimension(R.dimen.card_player_margin_bottom2);
		final float indicatorHeight     = resources.getDimension(R.dimen.card_player_indicator_height);
		final float turnInTextSize      = resources.getDimension(R.dimen.card_player_count_text_size);
		// Shifting the baseline down by a third of the text size roughly centers the digits
		// vertically in the card.
		final float turnInTextYOff      = turnInTextSize / 3.0f;
		final float waitingOnThickness  = resources.getDimension(R.dimen.card_player_stroke_width_waiting_on);
		final float strokeWidth         = resources.getDimension(R.dimen.card_player_stroke_width);
		final float deadStrokeWidth     = resources.getDimension(R.dimen.card_player_dead_stroke_width);
		final float rounding            = resources.getDimension(R.dimen.card_player_card_corner_rounding);
		final float aiDotRadius         = resources.getDimension(R.dimen.card_player_ai_dot_size);
		
		RectF playerCard = new RectF();
		// The height stacks the top margin, the pointer band, the card, a margin, the local-player
		// band and a final margin.
		playerStripBitmap = Bitmap.createBitmap(
				viewport.getWidth(),
				(int)(marginTop + indicatorHeight + playerCardHeight + marginBottom1 + meHeight + marginBottom2),
				Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(turnInTextSize);
		p.setTextAlign(Paint.Align.CENTER);
		Canvas canvas = new Canvas(playerStripBitmap);
		int playerCount = 0;
		for (Entry<String, UserState> entry : turnState.getUserStates().entrySet()) {
			// True when the turn is waiting on this user; it thickens the card outline and adds
			// the pointer above the card.
			boolean hasPlayerID = turnState.getIsWaitingOnUser(entry.getValue().getUsername());			
			// For example, with cards 30 wide and a spacer of 6, player 0 starts at x 6 and player
			// 1 at x 42.
			float x1 = (float)playerCount * (playerCardWidth + spacerHoriz) + spacerHoriz;
			float x2 = x1 + playerCardWidth;
			float y1 = marginTop + indicatorHeight;
			float y2 = y1 + playerCardHeight;
			float cx = x1 + (x2 - x1) / 2.0f;
			float cy = y1 + (y2 - y1) / 2.0f;
			
			playerCard.set(x1, y1, x2, y2);
			
			//fill the card
			p.setStrokeCap(Cap.SQUARE);
			p.setColor(entry.getValue().getColor());
			// Dead players are drawn at alpha 100 out of 255.
			p.setAlpha(entry.getValue().getAlive() ? 255 : 100);
			// The fill uses a fixed 3-pixel corner radius, while the outline uses the rounding
			// dimension.
			canvas.drawRoundRect(playerCard, 3, 3, p);
			
			//stroke it in black and draw the # of cards text
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLACK);
			// setColor also resets the alpha, so the dead-player alpha has to be applied again
			// after it.
			p.setAlpha(entry.getValue().getAlive() ? 255 : 100);
			p.setStrokeWidth(hasPlayerID ? waitingOnThickness : strokeWidth);
			canvas.drawRoundRect(playerCard, rounding, rounding, p);
			// The count is drawn only when the player holds at least one card, using the black
			// color and the alpha already set.
			p.setStyle(Paint.Style.FILL);
			if (entry.getValue().getCards().size() > 0)
				canvas.drawText(String.valueOf(entry.getValue().getCards().size()), cx, cy + turnInTextYOff, p);
			
			//draw the waiting-on pointer above the card
			if (hasPlayerID) {
				Path path = new Path();
				// A downward triangle whose base spans 65% of the card width at the strip's top
				// edge and whose tip reaches indicatorHeight. A 30-wide card gets a 19.5-wide
				// base.
				path.moveTo(playerCard.centerX() - ((x2 - x1) * 0.65f / 2.0f), 0);
				path.lineTo(playerCard.centerX() + ((x2 - x1) * 0.65f / 2.0f), 0);
				path.lineTo(playerCard.centerX(), indicatorHeight);
				path.close();
				p.setStrokeCap(Cap.SQUARE);
				p.setStyle(Paint.Style.FILL);
				p.setColor(Color.BLACK);
				canvas.drawPath(path, p);
			}
			
			//draw the ai dot
			if (entry.getValue().getAi()) {
				// The AI dot is centered vertically in the local-player band below the card.
				p.setColor(Color.DKGRAY);
				canvas.drawCircle(playerCard.centerX(), y2 + marginBottom1 + meHeight / 2.0f, aiDotRadius, p);
			}
			
			//draw the local player indicator
			if (entry.getValue().getUsername().equals(localUserID) && !entry.getValue().getAi()) {
				p.setStrokeCap(Cap.SQUARE);
				p.setStyle(Paint.Style.FILL);
				p.setColor(entry.getValue().getColor());
				canvas.drawRect(x1, y2 + marginBottom1, x2, y2 + marginBottom1 + meHeight, p);
			}
			
			//draw the cross out on dead players
			if (!entry.getValue().getAlive()) {
				p.setStrokeWidth(deadStrokeWidth);
				p.setStrokeCap(Cap.ROUND);
				RectF inset = new RectF(playerCard);
				// Insetting 30% on each side leaves the middle 40% of the card for the two
				// crossing lines.
				inset.inset((x2 - x1) * 0.30f, (y2 - y1) * 0.30f);
				canvas.drawLine(inset.left, inset.top, inset.right, inset.bottom, p);
				canvas.drawLine(inset.left, inset.bottom, inset.right, inset.top, p);
			}
			
			playerCount++;
		}
	
	}

}
