/*
 * Draws the map overlay for a turn state in which an attack was won and units were left behind in
 * the origin territory. While the base class reports a holding state, each call draws an arrow
 * from the origin to the target, labelled with the origin's unit count. Otherwise it draws two
 * chips showing the result's unit counts for a frame budget fixed on the first non-holding call,
 * or ends at once when the turn is the viewer's own non-AI turn. hasMoreFrames compares mFrameIdx,
 * advanced by animateNextFrame, with that budget. Both drawing helpers reuse the two PointContext
 * fields as output of the converter.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;
import android.graphics.Point;

import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrule.ui.ViewPanZoomWrappedImage;
import com.obsabex.landrule.util.PreferencesCache;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;

public class AnimateTurnStateAttackVictoryLeaveBehind extends AnimateTurnState {

	private TurnStateAttackVictoryLeaveBehind mTurnState;
	/**
	 * Scratch output for the origin (1) and target (2) centres, allocated once and overwritten by
	 * imagePtToScreenPt on every draw call.
	 */
	private ViewPanZoomWrappedImage.PointContext mPtContext1;
	private ViewPanZoomWrappedImage.PointContext mPtContext2;
	/**
	 * Guards the one-time read of the frame budget, so later frames do not reset mFrameIdx back to
	 * 0.
	 */
	private boolean mSetupForAnimation;
	private int mFrameMarkerMax;
	private int mFrameIdx;
	
	public AnimateTurnStateAttackVictoryLeaveBehind(TurnStateAttackVictoryLeaveBehind turnState) {
		mTurnState = turnState;
		mPtContext1 = new ViewPanZoomWrappedImage.PointContext();
		mPtContext2 = new ViewPanZoomWrappedImage.PointContext();
		mSetupForAnimation = false;
		mFrameMarkerMax = 0;
		mFrameIdx = 0;
	}
	
	@Override
	public boolean hasMoreFrames() {
		// Both values start at 0, so this returns false until a non-holding animateNextFrame call
		// sets a budget.
		return (mFrameIdx < mFrameMarkerMax);
	}

	@Override
	public void animateNextFrame(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter, 
			SellaVexInterpreter sellaVexInterpreter,
			Effects effects,
			String usernameLoggedInUser) {
		TerritoryStates territoryStates = mTurnState.getTerritoryStates();
		// Index into the owners and unit-count arrays of the turn's territory states; the arrow's
		// owner and count come from the origin only.
		int indexF = sellaVexInterpreter.getSellaVex().getTerritoryIndex(mTurnState.getTerritoryFrom());
		SvgRect territorySvgFrom = sellaVexInterpreter.getTerritoryRects().get(mTurnState.getTerritoryFrom());
		SvgRect territorySvgTo = sellaVexInterpreter.getTerritoryRects().get(mTurnState.getTerritoryTo());
		if (getIsInHoldingState()){
			//while holding, show the move arrow between the two territories
			drawMoveArrowEffect(canvas, pointSpaceConverter, effects, territoryStates.getOwners()[indexF], territoryStates.getUnitCounts()[indexF], territorySvgFrom, territorySvgTo, true);
		} else if (mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameLoggedInUser)){
			//no animation for the viewer's own (non-ai) turn
			mSetupForAnimation = true;
			// Zero budget and index make hasMoreFrames false immediately, so this state finishes
			// after this single call.
			mFrameMarkerMax = 0;
			mFrameIdx = 0;
		} else {
			if (!mSetupForAnimation) {
				mSetupForAnimation = true;
				// Example: if this returns 30, calls with mFrameIdx 0 through 29 draw chips, and
				// hasMoreFrames turns false after the 30th increment.
				mFrameMarkerMax = PreferencesCache.get().getAnimationSpeedRounded(60);
				mFrameIdx = 0;
			}
			//show the unit counts left in both territories
			drawUpdatedChips(canvas, pointSpaceConverter, effects, territorySvgFrom, territorySvgTo, ((UserState) mTurnState.getUserStates().get(territoryStates.getOwners()[indexF])).getColor(), mTurnState.getResult().getNumUnitsTerritoryFrom(), mTurnState.getResult().getNumUnitsTerritoryTo());
			// Incremented after drawing and not clamped, so each non-holding call counts as one
			// frame.
			mFrameIdx++;
		}
	}
	
	private void drawMoveArrowEffect(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter, 
			Effects effects, 
			String owner,
			int unitCountFrom, 
			SvgRect territorySvgFrom,
			SvgRect territorySvgTo,
			boolean isLoggedInUser) {
		// Each context holds two candidate screen points, pt1 and pt2, with flags isOnScreen1 and
		// isOnScreen2 saying which of them is visible.
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgFrom.getCachedPosition().centerX(),  (int)territorySvgFrom.getCachedPosition().centerY(), mPtContext1);
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgTo.getCachedPosition().centerX(), (int)territorySvgTo.getCachedPosition().centerY(), mPtContext2);
		Point pt1;
		Point pt2;
		// The first visible candidate is anchored, trying the origin before the target; the other
		// end is whichever candidate of the other territory is nearest in x. Example: origin
		// pt1.x=100, target pt1.x=900 and pt2.x=-200 give diffs 800 and 300, so pt2 is used. With
		// nothing visible it falls back to the origin's pt1.
		if (mPtContext1.isOnScreen1) {
			pt1 = mPtContext1.pt1;
			pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
		} else if (mPtContext1.isOnScreen2) {
			pt1 = mPtContext1.pt2;
			pt2 = closerPointX(mPtContext1.pt2, mPtContext2.pt1, mPtContext2.pt2);
		} else if (mPtContext2.isOnScreen1) {
			pt2 = mPtContext2.pt1;
			pt1 = closerPointX(mPtContext2.pt1, mPtContext1.pt1, mPtContext1.pt2);
		} else if (mPtContext2.isOnScreen2) {
			pt2 = mPtContext2.pt2;
			pt1 = closerPointX(mPtContext2.pt2, mPtContext1.pt1, mPtContext1.pt2);
		} else {
			pt1 = mPtContext1.pt1;
			pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
		}
		// The only call in this class passes true, so the move-style arrow is the one drawn here.
		if (isLoggedInUser) {
			effects.drawArrowBetweenTerritoriesMove(canvas, pt1, pt2, 1.0f, String.valueOf(unitCountFrom), " ",((UserState) mTurnState.getUserStates().get(owner)).getColor());
		} else {
			effects.drawArrowBetweenTerritoriesAttack(canvas, pt1, pt2, 1.0f, String.valueOf(unitCountFrom), ((UserState) mTurnState.getUserStates().get(owner)).getColor(), " ", ((UserState) mTurnState.getUserStates().get(owner)).getColor());
		}
	}
	
	private void drawUpdatedChips(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter, 
			Effects effects, 
			SvgRect territorySvgFrom,
			SvgRect territorySvgTo,
			int playerColor,
			int unitCount1,
			int unitCount2) {
		// Same endpoint selection as drawMoveArrowEffect; both chips use the single colour passed
		// in, the origin owner's.
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgFrom.getCachedPosition().centerX(),  (int)territorySvgFrom.getCachedPosition().centerY(), mPtContext1);
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgTo.getCachedPosition().centerX(), (int)territorySvgTo.getCachedPosition().centerY(), mPtContext2);
		Point pt1;
		Point pt2;
		if (mPtContext1.isOnScreen1) {
			pt1 = mPtContext1.pt1;
			pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
		} else if (mPtContext1.isOnScreen2) {
			pt1 = mPtContext1.pt2;
			pt2 = closerPointX(mPtContext1.pt2, mPtContext2.pt1, mPtContext2.pt2);
		} else if (mPtContext2.isOnScreen1) {
			pt2 = mPtContext2.pt1;
			pt1 = closerPointX(mPtContext2.pt1, mPtContext1.pt1, mPtContext1.pt2);
		} else if (mPtContext2.isOnScreen2) {
			pt2 = mPtContext2.pt2;
			pt1 = closerPointX(mPtContext2.pt2, mPtContext1.pt1, mPtContext1.pt2);
		} else {
			pt1 = mPtContext1.pt1;
			pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
		}
		effects.drawTerritoryChip(canvas, pt1.x, pt1.y, String.valueOf(unitCount1), playerColor);
		effects.drawTerritoryChip(canvas, pt2.x, pt2.y, String.valueOf(unitCount2), playerColor);
	}
	
	/**
	 * Returns whichever of pt2a and pt2b is nearer to pt in x only; on a tie pt2b wins.
	 */
	private Point closerPointX(Point pt, Point pt2a, Point pt2b) {
		int diff1 = Math.abs(pt.x - pt2a.x);
		int diff2 = Math.abs(pt.x - pt2b.x);
		if (diff1 < diff2) {
			return pt2a;
		} else {
			return pt2b;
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
		// Skippable only once holding has ended and the turn belongs to the viewer as a non-AI
		// player, the same case that sets a zero budget.
		return ((! getIsInHoldingState()) && mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameViewer));
	}

}
