/*
 * Highlights the territories where a player placed units, for viewers other than that player when
 * the player is not AI. Each non-holding call draws, at every placement, a chip with the
 * territory's current unit count whose opacity comes from an OpacityScaler sized to the frame
 * budget, then advances mFrameIdx up to mFrameMax. For the viewer's own non-AI turn the index
 * jumps to the maximum, so hasMoreFrames turns false after that call. Nothing is drawn and no
 * frame passes while holding.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrule.ui.ViewPanZoomWrappedImage;
import com.obsabex.landrule.util.PreferencesCache;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;

import java.util.Map;

public class AnimateTurnStatePlaceUnits extends AnimateTurnState {

	/**
	 * Base frame count handed to getAnimationSpeedRounded to obtain the budget.
	 */
	private static final int FRAMES_PER_HILIGHT = 120;
	private TurnStatePlaceUnits mTurnState;
	private int mFrameMax;
	private int mFrameIdx;
	private ViewPanZoomWrappedImage.PointContext mPtContext;
	private Effects.OpacityScaler mOpacityScaler;
	
	public AnimateTurnStatePlaceUnits(TurnStatePlaceUnits turnState) {
		mTurnState = turnState;
		// The budget is read once here and used for the whole animation, so a speed change
		// mid-animation takes effect from the next animation.
		mFrameMax = PreferencesCache.get().getAnimationSpeedRounded(FRAMES_PER_HILIGHT);
		mFrameIdx = 0;
		mPtContext = new ViewPanZoomWrappedImage.PointContext();
		mOpacityScaler = new Effects.OpacityScaler(mFrameMax);
	}
	
	@Override
	public boolean hasMoreFrames() {
		return (mFrameIdx < mFrameMax);
	}

	@Override
	public void animateNextFrame(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter,
			SellaVexInterpreter sellaVexInterpreter,
			Effects effects,
			String usernameLoggedInUser) {
		if (!getIsInHoldingState()) {
			if (!mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameLoggedInUser)) {
				TerritoryStates territoryStates = mTurnState.getTerritoryStates();
				RectF territoryRectF;
				String unitCountStr;
				int playerColor;
				for (Map.Entry<String,Integer> entry : mTurnState.getDecision().getPlacements().entrySet()) {
					//draw chip on territory
					territoryRectF = sellaVexInterpreter.getTerritoryRects().get(entry.getKey()).getCachedPosition();
					pointSpaceConverter.imagePtToScreenPt((int)territoryRectF.centerX(), (int)territoryRectF.centerY(), mPtContext);
					unitCountStr = String.valueOf(territoryStates.getUnitCounts()[sellaVexInterpreter.getSellaVex().getTerritoryIndex(entry.getKey())]);
					// Colour comes from the first username in the turn state's list and is the
					// same for every placement.
					playerColor = ((UserState) mTurnState.getUserStates().get(mTurnState.getUsernames().get(0))).getColor();
					// Placements with neither candidate visible are not drawn, yet the frame still
					// counts.
					if (mPtContext.isOnScreen1) {
						effects.drawTerritoryChipHilightEnemyUnitsPlaced(canvas, mPtContext.pt1.x, mPtContext.pt1.y, unitCountStr, playerColor, mOpacityScaler.getOpacity(mFrameIdx));
					} else if (mPtContext.isOnScreen2) {
						effects.drawTerritoryChipHilightEnemyUnitsPlaced(canvas, mPtContext.pt2.x, mPtContext.pt2.y, unitCountStr, playerColor, mOpacityScaler.getOpacity(mFrameIdx));
					}
				}

				mFrameIdx++;
				// The clamp keeps mFrameIdx within 0..mFrameMax, so the opacity is never requested
				// past the budget. Example: with mFrameMax 60, the 60th call sets the index to 60
				// and hasMoreFrames becomes false.
				if (mFrameIdx > mFrameMax) {
					mFrameIdx = mFrameMax;
				}
			} else {
				//no animation for the viewer's own (non-ai) turn
				mFrameIdx = mFrameMax;
			}
		}
	}
	
	@Override
	public long getTurnStateIndex() {
		return mTurnState.getTurnStateIndex();
	}
	
	@Override
	public TurnState getTurnState() {
		return mTurnState;
	}
	
	@Override
	public boolean getCanSkipIfMoreTurnStatesWaiting(String usernameViewer){
		return ((! getIsInHoldingState()) && mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameViewer));
	}

}
