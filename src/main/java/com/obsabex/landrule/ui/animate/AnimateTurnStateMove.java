/*
 * Draws the arrow for a move turn state, and only while the base class reports a holding state.
 * animateNextFrame resolves the decision's origin and target names to territory indices, then
 * draws a two-ended arrow labelled with both unit counts, or a one-ended arrow from the origin
 * when no target index is resolved. hasMoreFrames always returns false, so outside holding this
 * state draws nothing and has no timed frames. The two PointContext fields serve as reused output
 * of the converter for the origin and target centres.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;

import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrule.ui.ViewPanZoomWrappedImage;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;

public class AnimateTurnStateMove extends AnimateTurnState {

	private TurnStateMove mTurnState;
	private ViewPanZoomWrappedImage.PointContext mPtContext1;
	private ViewPanZoomWrappedImage.PointContext mPtContext2;
	
	public AnimateTurnStateMove(TurnStateMove turnState) {
		mTurnState = turnState;
		mPtContext1 = new ViewPanZoomWrappedImage.PointContext();
		mPtContext2 = new ViewPanZoomWrappedImage.PointContext();
	}
	
	@Override
	public boolean hasMoreFrames() {
		return false;
	}

	@Override
	public void animateNextFrame(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter,
			SellaVexInterpreter sellaVexInterpreter,
			Effects effects,
			String usernameLoggedInUser) {
		// draw arrow in direction of movement with unit counts at its ends
		if (getIsInHoldingState()) {
			// -1 means unresolved; an index stays -1 when the decision is null or the name is
			// empty, and any result of getTerritoryIndex below 0 is treated the same by the checks
			// that follow.
			int indexF = -1;
			int indexT = -1;
			SvgRect territorySvgFrom = null;
			SvgRect territorySvgTo = null;
			TerritoryStates territoryStates = mTurnState.getTerritoryStates();
			TurnStateMoveDecision dec = mTurnState.getDecision();
			if (dec != null) {
				if (!TextUtils.isEmpty(dec.getTerritoryFrom())) {
					indexF = sellaVexInterpreter.getSellaVex().getTerritoryIndex(dec.getTerritoryFrom());
				}
				if (!TextUtils.isEmpty(dec.getTerritoryTo())) {
					indexT = sellaVexInterpreter.getSellaVex().getTerritoryIndex(dec.getTerritoryTo());
				}			
			}
			
			if (indexF > -1) {
				territorySvgFrom = sellaVexInterpreter.getTerritoryRects().get(mTurnState.getDecision().getTerritoryFrom());
			}
			if (indexT > -1) { 
				territorySvgTo = sellaVexInterpreter.getTerritoryRects().get(mTurnState.getDecision().getTerritoryTo());
			}
			
			//arrow between both territories, or from the origin only if no target is known
			if ((indexF > -1) && (indexT > -1)) {
				// Counts are read from the turn's territory states at both indices, and the owner
				// of the origin supplies the arrow colour.
				drawMoveArrowEffect(canvas, pointSpaceConverter, effects, territoryStates.getOwners()[indexF], 
						territoryStates.getUnitCounts()[indexF], territoryStates.getUnitCounts()[indexT],
						territorySvgFrom, 
						territorySvgTo);
			} else if ((indexF > -1) && (indexT == -1)) {
				// Only the origin is known here; when the origin is unresolved neither branch runs
				// and nothing is drawn.
				drawMoveArrowEffect(canvas, pointSpaceConverter, effects, territoryStates.getOwners()[indexF], 
						territoryStates.getUnitCounts()[indexF], 
						territorySvgFrom);
			}
		}
	}
	
	private void drawMoveArrowEffect(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter, 
			Effects effects, 
			String owner,
			int unitCountFrom, 
			SvgRect territorySvgFrom) {
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgFrom.getCachedPosition().centerX(),  (int)territorySvgFrom.getCachedPosition().centerY(), mPtContext1);
		Point pt1;
		// With a single end there is no partner to match, so the first visible candidate is used,
		// falling back to pt1 when neither is on screen.
		if (mPtContext1.isOnScreen1) {
			pt1 = mPtContext1.pt1;
		} else if (mPtContext1.isOnScreen2) {
			pt1 = mPtContext1.pt2;
		} else {
			pt1 = mPtContext1.pt1;
		}
		// A null end point and a blank target label give the one-ended variant of the arrow.
		effects.drawArrowBetweenTerritoriesMove(canvas, pt1, null, 1.0f, String.valueOf(unitCountFrom), " ",((UserState) mTurnState.getUserStates().get(owner)).getColor());
	}
	
	private void drawMoveArrowEffect(
			Canvas canvas, 
			PointSpaceConverter pointSpaceConverter, 
			Effects effects, 
			String owner,
			int unitCountFrom, 
			int unitCountTo,
			SvgRect territorySvgFrom,
			SvgRect territorySvgTo) {
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgFrom.getCachedPosition().centerX(),  (int)territorySvgFrom.getCachedPosition().centerY(), mPtContext1);
		pointSpaceConverter.imagePtToScreenPt((int)territorySvgTo.getCachedPosition().centerX(), (int)territorySvgTo.getCachedPosition().centerY(), mPtContext2);
		Point pt1;
		Point pt2;
		// The first visible candidate is anchored, origin before target, and the other end is the
		// other territory's candidate nearest in x. Example: origin pt2 visible at x=50 with
		// target candidates at x=700 and x=-300 gives diffs 650 and 350, so the target's pt2 is
		// used.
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
		effects.drawArrowBetweenTerritoriesMove(canvas, pt1, pt2, 1.0f, String.valueOf(unitCountFrom), String.valueOf(unitCountTo), ((UserState) mTurnState.getUserStates().get(owner)).getColor());
	}
	
	/**
	 * Picks the candidate nearer to pt by x distance alone; on equal distance pt2b is returned.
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
		// Skippable only after holding has ended and when the turn belongs to the viewer as a
		// non-AI player.
		return ((! getIsInHoldingState()) && mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameViewer));
	}

}
