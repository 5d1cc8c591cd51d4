/*
 * newInstance stores the tag, title, message and button text in the arguments Bundle, so they come
 * back when the fragment is recreated, and onCreateDialog reads them into an AlertDialog. Both
 * outcomes look up the listener at the moment of the answer and pass it the dialog's tag, always
 * with null data. A press of the button dismisses the dialog without cancelling it, so it never
 * also reports no.
 */
package app.multiplayer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message dialog with one button. The answer goes, with the dialog's tag, to the first
 * ConfirmListener among the fragments beside it or to the activity; tapping outside counts as no.
 */
public class ConfirmDialogFragment extends DialogFragment {

	public interface ConfirmListener {
		void onPositiveClick(String tag, String data);

		void onNegativeClick(String tag, String data);
	}

	private static final String ARG_TAG = "tag";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_OK = "ok";

	public static ConfirmDialogFragment newInstance(String tag, String title, String message, String ok) {
		Bundle args = new Bundle();
		args.putString(ARG_TAG, tag);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_OK, ok);

		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments are checked in the parent manager's list order and the first ConfirmListener wins,
	 * even if several are present. The activity is used only when none of them qualifies, and null
	 * means the answer is dropped.
	 */
	private ConfirmListener findListener() {
		for (Fragment fragment : getParentFragmentManager().getFragments()) {
			if (fragment instanceof ConfirmListener) {
				return (ConfirmListener) fragment;
			}
		}
		if (getActivity() instanceof ConfirmListener) {
			return (ConfirmListener) getActivity();
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString(ARG_TITLE))
			.setMessage(getArguments().getString(ARG_MESSAGE))
			.setPositiveButton(getArguments().getString(ARG_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfirmListener listener = findListener();
					if (listener != null) {
						listener.onPositiveClick(getArguments().getString(ARG_TAG), null);
					}
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		ConfirmListener listener = findListener();
		if (listener != null) {
			listener.onNegativeClick(getArguments().getString(ARG_TAG), null);
		}
	}
}
