/*
 * Stands in the animation sequence for the game-over turn state without drawing anything:
 * hasMoreFrames always returns false and animateNextFrame is empty, so it only supplies the turn
 * index and the underlying TurnState to callers.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;

import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;

public class AnimateTurnStateGameOver extends AnimateTurnState {

	private TurnStateGameOver mTurnState;
	
	public AnimateTurnStateGameOver(TurnStateGameOver turnState) {
		mTurnState = turnState;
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
