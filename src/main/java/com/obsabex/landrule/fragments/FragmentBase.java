/*
 * Base fragment that forwards analytics events to the activity hosting it.
 */
package com.obsabex.landrule.fragments;

import android.support.v4.app.Fragment;

import com.obsabex.landrule.ActivityBaseFragments;

// Handles any code that is shared between fragments.
public class FragmentBase extends Fragment
{
    protected void logAnalyticsEvent(String category, String action, String label, int value)
    {
	// Events are dropped silently when the fragment is detached or hosted by another activity
	// type.
	if (getActivity() instanceof ActivityBaseFragments)
	{
	    ActivityBaseFragments activity = (ActivityBaseFragments)getActivity();
	    activity.logAnalyticsEvent(category, action, label, value);
	}
    }
}
