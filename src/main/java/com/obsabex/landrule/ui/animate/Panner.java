package com.obsabex.landrule.ui.animate;

/**
 * Tracks the number of steps, the current step index and the step application
 * of a pan animation.
 */
public class Panner {
	private int mSteps, mStepIdx, mStepApplication;

	public int getNumSteps() {
		return mSteps;
	}

	public void setNumSteps(int mSteps) {
		this.mSteps = mSteps;
	}

	public int getStepIdx() {
		return mStepIdx;
	}

	public void setStepIdx(int mStepIdx) {
		this.mStepIdx = mStepIdx;
	}

	public int getStepApplication() {
		return mStepApplication;
	}

	public void setStepApplication(int mStepApplication) {
		this.mStepApplication = mStepApplication;
	}
	
	/**
	 * Complete means the index is on the last step, so indices run from 0 to numSteps-1; with 0
	 * steps this waits for index -1.
	 */
	public boolean getIsComplete() {
		return mStepIdx == mSteps - 1;
	}
	
	public String toString() {
		return "Panner: numSteps["+mSteps+"] stepIdx["+mStepIdx+"] stepApplication["+mStepApplication+"] ["+super.toString()+"]";
	}
}
