/*
 * Shows an alert dialog with a list of option strings and reports the tapped option back to the
 * fragment set as its target. newInstance packs the title, an optional message, an opaque callback
 * string and the options into the arguments bundle. onCreateDialog reads them back, and the click
 * handler returns the option index together with the unchanged callback string.
 */
package com.obsabex.landrule.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FragmentDialogContextMenu extends DialogFragment
{
    /**
     * Implemented by the target fragment; which is the zero-based index into the options passed to
     * newInstance.
     */
    public interface ContextMenuListener
    {
	public void onClick(int which, String callbackObject);
    }

    public static FragmentDialogContextMenu newInstance(String title, String message, String callbackObject, String ... contextMenuOptions)
    {
	FragmentDialogContextMenu ret = new FragmentDialogContextMenu();
	Bundle args = new Bundle();
	args.putString("title", title);
	args.putString("message", message);
	args.putString("callbackObject", callbackObject);
	args.putStringArray("contextMenuOptions", contextMenuOptions);
	ret.setArguments(args);

	return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
	String [] items = getArguments().getStringArray("contextMenuOptions");
	for (String item : items)
	{
	    adapter.add(item);
	}

	String message = getArguments().getString("message");
	AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title")).setAdapter(adapter, new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
		// Clicks are ignored when no target fragment was set or when it does not implement the
		// listener.
		if (getTargetFragment() != null && getTargetFragment() instanceof ContextMenuListener)
		{
		    ContextMenuListener listener = (ContextMenuListener)getTargetFragment();
		    // The list position counts the message header, so the header count is subtracted: with
		    // a header, tapping the first option gives position 1 and reports 0.
		    listener.onClick(whichButton - ((AlertDialog)dialog).getListView().getHeaderViewsCount(), getArguments().getString("callbackObject"));
		}
	    }
	}).create();

	// An alert dialog hides its item list when a message is set, so the message is shown as a
	// non-selectable list header instead.
	if (message != null)
	{
	    TextView header = (TextView)getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, dlg.getListView(), false);
	    header.setText(message);
	    dlg.getListView().addHeaderView(header, null, false);
	}

	return dlg;
    }

}
