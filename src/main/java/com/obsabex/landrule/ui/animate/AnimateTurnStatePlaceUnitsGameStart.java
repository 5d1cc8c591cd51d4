/*
 * Highlights every player's initial unit placements at game start. Each non-holding call walks
 * each player's decision and draws a chip with the territory's current unit count in that player's
 * colour, with opacity from an OpacityScaler over mFrameMax frames, then advances and clamps
 * mFrameIdx. Placements by the viewer are skipped when the viewer is not AI, but the frame count
 * still runs to the full budget. While holding, nothing is drawn and no frame passes.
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
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;

import java.util.Map;

public class AnimateTurnStatePlaceUnitsGameStart extends AnimateTurnState {

	private static final int FRAMES_PER_HILIGHT = 120;
	private TurnStatePlaceUnitsGameStart mTurnState;
	private int mFrameMax;
	private int mFrameIdx;
	private ViewPanZoomWrappedImage.PointContext mPtContext;
	private Effects.OpacityScaler mOpacityScaler;
	
	public AnimateTurnStatePlaceUnitsGameStart(TurnStatePlaceUnitsGameStart turnState) {
		mTurnState = turnState;
		// Read once in the constructor, so the budget and the opacity scaler's length stay fixed
		// for this animation.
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
			TerritoryStates territoryStates = mTurnState.getTerritoryStates();
			RectF territoryRectF;
			String unitCountStr;
			int playerColor;
			for (Map.Entry<String,TurnStatePlaceUnitsGameStartDecision> decisionEntry : mTurnState.getDecisions().entrySet()) {
				for (Map.Entry<String,Integer> placementEntry : decisionEntry.getValue().getPlacements().entrySet()) {
					//skip the viewer's own (non-ai) placements
					if (usernameLoggedInUser != null 
							&& usernameLoggedInUser.equals(decisionEntry.getKey()) 
							&& !((UserState) mTurnState.getUserStates().get(decisionEntry.getKey())).getAi()) {
						continue;
					}
					territoryRectF = sellaVexInterpreter.getTerritoryRects().get(placementEntry.getKey()).getCachedPosition();
					pointSpaceConverter.imagePtToScreenPt((int)territoryRectF.centerX(), (int)territoryRectF.centerY(), mPtContext);
					unitCountStr = String.valueOf(territoryStates.getUnitCounts()[sellaVexInterpreter.getSellaVex().getTerritoryIndex(placementEntry.getKey())]);
					playerColor = ((UserState) mTurnState.getUserStates().get(decisionEntry.getKey())).getColor();
					// Off-screen placements are not drawn but do not stop the frame from
					// advancing.
					if (mPtContext.isOnScreen1) {
						effects.drawTerritoryChipHilightEnemyUnitsPlaced(canvas, mPtContext.pt1.x, mPtContext.pt1.y, unitCountStr, playerColor, mOpacityScaler.getOpacity(mFrameIdx));
					} else if (mPtContext.isOnScreen2) {
						effects.drawTerritoryChipHilightEnemyUnitsPlaced(canvas, mPtContext.pt2.x, mPtContext.pt2.y, unitCountStr, playerColor, mOpacityScaler.getOpacity(mFrameIdx));
					}
				}
			}
			mFrameIdx++;
			// Clamping keeps the opacity request within the budget; after mFrameMax non-holding
			// calls hasMoreFrames returns false.
			if (mFrameIdx > mFrameMax) {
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
	
}
