package com.obsabex.landrule.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.R;
import com.obsabex.landrule.ui.animate.AnimateTurnState;
import com.obsabex.landrule.ui.animate.AnimateTurnStateAttack;
import com.obsabex.landrule.ui.animate.AnimateTurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrule.ui.animate.AnimateTurnStateGameOver;
import com.obsabex.landrule.ui.animate.AnimateTurnStateMove;
import com.obsabex.landrule.ui.animate.AnimateTurnStatePlaceUnits;
import com.obsabex.landrule.ui.animate.AnimateTurnStatePlaceUnitsGameStart;
import com.obsabex.landrule.ui.animate.AnimateTurnStateTurnInCardsOption;
import com.obsabex.landrule.ui.animate.Effects;
import com.obsabex.landrule.util.Log;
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

import java.util.Map;

/**
 * Renders all widgets on the main game surface: turnstate info, map, player list,
 * cards, banners, dice rolls, etc...
 */
public class SellaVexRenderer {

	//log tag name
	private static final String TAG = "SellaVexRenderer";

	//static board image
	private Bitmap mBoardBmp;

	//player info at the bottom of the screen
	private Bitmap mCardsPlayersBmp;

	//cards for battling, rendered on the right side of the screen
	private Bitmap mCardsBattleBmp;


	//turn state that is being drawn
	private AnimateTurnState mTurnStateAnimating;

	//effects class so cleanly organize code
	private Effects mEffects;
	
	private Resources mResources;

	public SellaVexRenderer(Resources resources) {
		mResources = resources;
		mBoardBmp = null;
		mCardsPlayersBmp = null;
		mCardsBattleBmp = null;
		mTurnStateAnimating = null;
		// Effects is built once and reused by every animation frame and chip drawing.
		mEffects = new Effects(resources);
	}
	
	
	/**
	 * Frees any memory in the rendererer, bitmaps are an easy culprit.
	 */
	public void detach() {
		// Each recycled bitmap is nulled. onDraw then rebuilds the card strips instead of drawing
		// a recycled bitmap.
		if (mBoardBmp != null) {
			mBoardBmp.recycle();
			mBoardBmp = null;
		}
		if (mCardsPlayersBmp != null) {
			mCardsPlayersBmp.recycle();
			mCardsPlayersBmp = null;
		}
		if (mCardsBattleBmp != null) {
			mCardsBattleBmp.recycle();
			mCardsBattleBmp = null;
		}
	}

	/**
	 * Set the bitmap for the board. it should
	 * have all of the territories wiped so the states
	 * can be drawn over top of them. Does *not* recycle the bitmap.
	 * 
	 * @param bmp Bitmap to show as the start/base for the board state.
	 */
	public void setSellaVexBitmap(Bitmap bmp) {
		// Only the reference is stored. The caller keeps ownership, but detach() will still
		// recycle this bitmap.
		mBoardBmp = bmp;
	}

	/**
	 * Converts a sellavex + territory states to a bitmap.
	 */
	public Bitmap renderTerritoryStates(SellaVexInterpreter map, TurnState state) {
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Requires setSellaVexBitmap to have been called first. RGB_565 has no alpha, so the board
		// is opaque. The caller owns the returned bitmap.
		Bitmap bmp = Bitmap.createBitmap(mBoardBmp.getWidth(), mBoardBmp.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(mBoardBmp, 0, 0, paint);
		
		TerritoryStates ts = state.getTerritoryStates();
	
		//render the ownership and unit count for every territory on the map
		
		for (Map.Entry<String, SvgRect> it : map.getTerritoryRects().entrySet())
		{
			// The territory index picks from the parallel owners and unit-count arrays. Rect names
			// must match the board's territory names.
			int index = map.getSellaVex().getTerritoryIndex(it.getKey());
			// The owner name must have an entry in the user states; otherwise us is null and
			// getColor throws.
			UserState us = state.getUserStates().get(ts.getOwners()[index]);

			// This is the same value as it.getValue(), fetched again by key.
			SvgRect svgTerritoryRect = map.getTerritoryRects().get(it.getKey());
			
			//draw circle with count of units inside it
			RectF rcUnitCount = svgTerritoryRect.getCachedPosition();
			mEffects.drawTerritoryChip(
				canvas, 
				(int)rcUnitCount.centerX(), 
				(int)rcUnitCount.centerY(), 
				String.valueOf(ts.getUnitCounts()[index]), 
				us.getColor());
		}
		
		return bmp;
	} //end render bmp method
	

	/**
	 * Plays the current animation frame and draws the player and battle card strips.
	 * 
	 * @param canvas Canvas to render to.
	 * @param map Map to render.
	 * @param turnState Current turnstate to render.
	 */
	public void onDraw(Canvas canvas, SellaVexInterpreter map, PointSpaceConverter pscConverter, TurnState turnState, String usernameLoggedInUser) {
	
		//playing any animations?
		if (mTurnStateAnimating != null) {
			mTurnStateAnimating.animateNextFrame(canvas, pscConverter, map, mEffects, usernameLoggedInUser);
		}
	
		//need to rebuild the cards ?
		if (mCardsPlayersBmp == null) {
			// A null strip means it has been invalidated, for example by detach(), so it is
			// rebuilt lazily on the next frame.
			updateFromStatePlayerCards(turnState, pscConverter, usernameLoggedInUser);
		}
		if (mCardsBattleBmp == null) {
			// When the user has no cards this leaves the bitmap null, so it is attempted again
			// every frame.
			updateFromStateBattleCards(turnState, pscConverter, usernameLoggedInUser);
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		//must be the last thing drawn due to drawing under it
		//players drawn at bottom of screen
		canvas.drawBitmap(mCardsPlayersBmp, 0, pscConverter.getHeight() - mCardsPlayersBmp.getHeight(), paint);
		
		//battlecards drawn on right side
		if (mCardsBattleBmp != null) {
			// Right-aligned and drawn from the top. Skipped when the user holds no cards.
			canvas.drawBitmap(mCardsBattleBmp, pscConverter.getWidth() - mCardsBattleBmp.getWidth(), 0, paint);
		}
		
					
	} //end onDraw()
	
	public Bitmap getBoardBmp() {
		return mBoardBmp;
	}
	/**
	 * Return current animation for turn state, could be null!
	 */
	public AnimateTurnState getAnimation() {
		return mTurnStateAnimating;
	}
	
	/**
	 * Takes a model TurnState and creates a new 'AnimateTurnState' of the matching type from it.
	 * A null state clears the current animation.
	 * 
	 * @param state State you want to animate, could be null!
	 * @param isInHoldingState True if the user needs to click the map to continue to the next TurnState.
	 * @throws IllegalStateException When the state is of an unknown type.
	 */
	public void setAnimation(TurnState state, boolean isInHoldingState) {
		
		
		// A null state clears the animation, so the next onDraw call plays no animation frame.
		if (state != null) {
			
			if (state instanceof TurnStatePlaceUnitsGameStart) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStatePlaceUnitsGameStart((TurnStatePlaceUnitsGameStart)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
			} else if (state instanceof TurnStateTurnInCardsOption) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStateTurnInCardsOption((TurnStateTurnInCardsOption)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
			} else if (state instanceof TurnStatePlaceUnits) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStatePlaceUnits((TurnStatePlaceUnits)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
			} else if (state instanceof TurnStateAttack) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStateAttack((TurnStateAttack)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
				
			} else if (state instanceof TurnStateAttackVictoryLeaveBehind) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStateAttackVictoryLeaveBehind((TurnStateAttackVictoryLeaveBehind)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
			} else if (state instanceof TurnStateMove) {
				
				//apply any personal animations
				mTurnStateAnimating = new AnimateTurnStateMove((TurnStateMove)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
			}  else if (state instanceof TurnStateGameOver) {
				
				//apply the game over state
				mTurnStateAnimating = new AnimateTurnStateGameOver((TurnStateGameOver)state);
				mTurnStateAnimating.setIsInHoldingState(isInHoldingState);
				
				
			} else {
				// Every non-null state must match one of the types above. Order matters if any of
				// these types inherit from one another.
				Log.e(TAG, "Unknown turn state["+state.getType()+"] supplied to setAnimation().");
				throw new IllegalStateException("Unknown turnstate supplied to setAnimation() in renderer.");
			}

		} else {
			mTurnStateAnimating = null;
		}

	}
	
	/**
	 * Recreate the image strip for player cards. The entire
	 * card strip is rebuilt each time.
	 */
	public void updateFromStatePlayerCards(TurnState current, PointSpaceConverter view, String usernameLoggedInUser) {
	
		//replace the old card strip
		if (mCardsPlayersBmp != null) {
			// The old strip is freed before a new one is made, so only one strip is held at a
			// time.
			mCardsPlayersBmp.recycle();
			mCardsPlayersBmp = null;
		}
		
		//grab dimensions once, outside of the loop
		float cardw = mResources.getDimension(R.dimen.card_player_card_width);
		float cardh = mResources.getDimension(R.dimen.card_player_card_height);
		float cardSpacerHorz = mResources.getDimension(R.dimen.card_player_spacer_horz);
		float marginTop = mResources.getDimension(R.dimen.card_player_margin_top);
		float marginBottom1 = mResources.getDimension(R.dimen.card_player_margin_bottom1);
		float meindicatorH = mResources.getDimension(R.dimen.card_player_me_indicator_height);
		float marginBottom2 = mResources.getDimension(R.dimen.card_player_margin_bottom2);
		float indicatorh = mResources.getDimension(R.dimen.card_player_indicator_height);
		float textHeight = mResources.getDimension(R.dimen.card_player_count_text_size);
		// Dropping the baseline by a third of the text size roughly centers the digits vertically.
		float textHeight2 = textHeight/3f; //rough vertical centering of the text on the card
		float strokeWaiting = mResources.getDimension(R.dimen.card_player_stroke_width_waiting_on);
		float strokeNormal = mResources.getDimension(R.dimen.card_player_stroke_width);
		float strokeDeadPlayer = mResources.getDimension(R.dimen.card_player_dead_stroke_width);
		float rectRounding = mResources.getDimension(R.dimen.card_player_card_corner_rounding);
		float aiDotSize = mResources.getDimension(R.dimen.card_player_ai_dot_size);
		
		//reuse to prevent allocations
		RectF rcpc = new RectF();
		
		// Height is the sum of the vertical bands: indicator, top margin, card, gap, "me" bar,
		// bottom margin. Width is the view width, so cards past the edge are clipped.
		mCardsPlayersBmp = Bitmap.createBitmap(
			view.getWidth(),
			(int)(indicatorh + marginTop + cardh + marginBottom1 + meindicatorH + marginBottom2),
			Bitmap.Config.ARGB_8888);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textHeight);
		paint.setTextAlign(Paint.Align.CENTER);
		
		Canvas canvas = new Canvas(mCardsPlayersBmp);

		int i = 0;
		for (Map.Entry<String, UserState> it : current.getUserStates().entrySet())
		{
			//establish with is waiting
			boolean isWaitingOnUser = current.getIsWaitingOnUser(it.getValue().getUsername());
			
			// Card i starts at spacer + i*(cardw+spacer). For example, with cardw=40 and a spacer
			// of 8, card 2 starts at 104. Order follows the iteration order of the user-state map.
			float l = (cardSpacerHorz + (float)i*(cardw+cardSpacerHorz));
			float r = (l+cardw);
			float t = (indicatorh + marginTop);
			float b = (t+cardh);
			float w2 = (l) + ((r)-(l))/2f;
			float h2 = (t) + ((b)-(t))/2f;
			rcpc.set(l, t, r, b);
			
			//player card
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setColor(it.getValue().getColor());
			// Dead players are drawn at about 40% alpha, which is 100 out of 255.
			paint.setAlpha(it.getValue().getAlive() ? 255 : 100);
			// The fill uses a fixed radius of 3, while the outline below uses rectRounding.
			canvas.drawRoundRect(rcpc, 3f, 3f, paint);
			
			//card outline
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setAlpha(it.getValue().getAlive() ? 255 : 100);
			paint.setStrokeWidth(isWaitingOnUser ? strokeWaiting : strokeNormal);
			canvas.drawRoundRect(rcpc, rectRounding, rectRounding, paint);
			
			//number of battle cards the player holds
			paint.setStyle(Paint.Style.FILL);
			if (it.getValue().getCards().size() > 0) {
				// The count is only drawn when the player holds at least one card.
				canvas.drawText(String.valueOf(it.getValue().getCards().size()), w2, h2 + textHeight2, paint);
			}
			
			//triangle flag on top of card
			if (isWaitingOnUser)
			{
				float w = ((r) - (l)) * .65f;
				Path path = new Path();
				// The triangle points down from y=0 to indicatorh and is 65% of the card width.
				path.moveTo(rcpc.centerX()-w/2f, 0); //top left
				path.lineTo(rcpc.centerX()+w/2f, 0); //top right
				path.lineTo(rcpc.centerX(), indicatorh); //bottom center
				path.close(); //auto fill in last line(s) on it's own
				
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				canvas.drawPath(path, paint);
			}
			
			//circle under card representing an automatic player
			if (it.getValue().getAi())
			{
				// This runs while the style is still FILL from the count text above.
				paint.setColor(Color.DKGRAY);
				canvas.drawCircle(
					rcpc.centerX(),
					b+marginBottom1+(meindicatorH/2f),
					aiDotSize,
					paint);
			}
			
			//rectangle under card to say that it is you
			if (it.getValue().getUsername().equals(usernameLoggedInUser) == true && !it.getValue().getAi())
			{
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(it.getValue().getColor());
				canvas.drawRect(
					l + 0,
					b+marginBottom1,
					r+0,
					b+marginBottom1+meindicatorH,
					paint);
			}
			
			//big X through card for dead player
			if (it.getValue().getAlive() == false)
			{
				// The stroke style is kept from the earlier outline step. The color still has the
				// dead alpha of 100 if the AI dot or "you" bar did not change it.
				paint.setStrokeWidth(strokeDeadPlayer);
				paint.setStrokeCap(Paint.Cap.ROUND);
				RectF rcd = new RectF(rcpc);
				// Insetting by 30% on each side leaves the X spanning the middle 40% of the card.
				rcd.inset(( (r) - (l) ) * 0.30f, ( (b) - (t) ) * 0.30f);
				canvas.drawLine(rcd.left, rcd.top, rcd.right, rcd.bottom, paint);
				canvas.drawLine(rcd.left, rcd.bottom, rcd.right, rcd.top, paint);
			}
			
			++i;
		} //end for player states
			
	}

	/**
	 * Recreate the image strip for the battle cards of the given user.
	 * No strip is created when the user has no cards.
	 */
	public void updateFromStateBattleCards(TurnState current, PointSpaceConverter view, String username) {
	
		//rebuild the image strip of battle cards
		if (mCardsBattleBmp != null) {
			mCardsBattleBmp.recycle();
			mCardsBattleBmp = null;
		}
		
		UserState userState = current.getUserStates().get(username);
		if (userState == null) {
			// If the user has no state, the strip stays null.
			return; //no user, that'll do ...
		}
		int numCards = userState.getCards().size();
		if (numCards >= 1) {
			
			int colorCardBg = mResources.getColor(R.color.card_battle_bg_fill);
			int colorCardInset = mResources.getColor(R.color.card_battle_inset_fill);
			int colorStrokeOuter = mResources.getColor(R.color.card_battle_stroke_outer);
			int colorStrokeInner = mResources.getColor(R.color.card_battle_stroke_inner);
			int colorStrokeShape = mResources.getColor(R.color.card_battle_stroke_shape);
			int colorSolider = mResources.getColor(R.color.card_battle_soldier);
			int colorCavalry = mResources.getColor(R.color.card_battle_cavalry);
			int colorCannon = mResources.getColor(R.color.card_battle_cannon);
			
			//grab these outside of the loop
			float cardw = mResources.getDimension(R.dimen.card_strip_battle_card_width);
			float cardh = mResources.getDimension(R.dimen.card_strip_battle_card_height);
			float cardr = mResources.getDimension(R.dimen.card_strip_battle_card_corner_rounding);
			float inset = mResources.getDimension(R.dimen.card_strip_battle_card_inset_gap);
			
			// The spacer is a quarter of the card width and the outer margin is half the spacer.
			// For example, cardw=40 gives a spacer of 10 and a margin of 5.
			float spacer = cardw/4f;
			float margin = spacer/2f;
			
			//reuse to prevent allocations
			RectF rcpc = new RectF();
	
			// Height is spacer + card + spacer, while cards start at margin = spacer/2, which
			// leaves a larger gap below each card than above it.
			mCardsBattleBmp = Bitmap.createBitmap(
				(int)(numCards * (cardw+spacer)),
				(int)(spacer + cardh + spacer),
				Bitmap.Config.ARGB_8888);
				
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			Canvas canvas = new Canvas(mCardsBattleBmp);
	
			int i = 0;
			for (CardBattle it : userState.getCards())
			{
				float l = (margin + (float)i*(cardw+spacer));
				float r = (l+cardw);
				float t = margin;
				float b = (t+cardh);
				float w2 = (l) + ((r)-(l))/2f;
				float h2 = (t) + ((b)-(t))/2f;
				rcpc.set(l, t, r, b);
				
				//card background
				paint.setColor(colorCardBg);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rcpc, cardr, cardr, paint);
				paint.setColor(colorStrokeOuter);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rcpc, cardr, cardr, paint);
				
				//inset
				rcpc.inset(inset, inset);
				paint.setColor(colorCardInset);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rcpc, cardr, cardr, paint);
				paint.setColor(colorStrokeInner);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rcpc, cardr, cardr, paint);
				
				//shape for card
				paint.setStyle(Paint.Style.FILL);
				// Any type other than 0, 1 or 2 draws a card with no shape.
				if (it.getType() == 0) //soldier
				{
					paint.setColor(colorSolider);
					// The soldier circle's radius equals the spacer, a quarter of the card width.
					canvas.drawCircle(w2, h2, spacer, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(colorStrokeShape);
					canvas.drawCircle(w2, h2, spacer, paint);
				}
				else if (it.getType() == 1) //cavalry
				{
					paint.setColor(colorCavalry);
					mEffects.drawDiamondForCardBattle(canvas, paint, rcpc.centerX(), rcpc.centerY());
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(colorStrokeShape);
					mEffects.drawDiamondForCardBattle(canvas, paint, rcpc.centerX(), rcpc.centerY());
				}
				else if (it.getType() == 2) //cannon
				{
					paint.setColor(colorCannon);
					mEffects.drawStarForCardBattle(canvas, paint, rcpc.centerX(), rcpc.centerY());
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(colorStrokeShape);
					mEffects.drawStarForCardBattle(canvas, paint, rcpc.centerX(), rcpc.centerY());
				}
				
				
				++i;
			} //end for battle cards
		
		}
		
	}
	
} //end mapboardrenderer
