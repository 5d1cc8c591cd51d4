/*
 * Animation wrapper for the turn-in-cards option turn state. It reports that it has no frames and
 * draws nothing. It hands back the wrapped state and that state's index to code that works through
 * the AnimateTurnState type.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;

import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;

public class AnimateTurnStateTurnInCardsOption extends AnimateTurnState {
	private TurnStateTurnInCardsOption mTurnState;
	
	public AnimateTurnStateTurnInCardsOption(TurnStateTurnInCardsOption ts) {
		mTurnState = ts;
	}
	
	/**
	 * Always false, so a caller that loops while frames remain never needs to call
	 * animateNextFrame for this state.
	 */
	public boolean hasMoreFrames() {
		return false; // no animations for this state
	}
	
	public void animateNextFrame(Canvas canvas, PointSpaceConverter psc, SellaVexInterpreter interpreter, Effects effect, String usernameLoggedIn) {
		// nothing is drawn for this state
		getIsInHoldingState();
	}

	public long getTurnStateIndex() {
		return mTurnState.getTurnStateIndex();
	}
	
	public TurnState getTurnState() {
		return mTurnState;
	}

}
