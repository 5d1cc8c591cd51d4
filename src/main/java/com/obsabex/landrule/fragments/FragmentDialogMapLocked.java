/*
 * Tells the user a map is locked and offers a button that opens the store screen with that map's
 * catalog item highlighted. The SKU travels in the arguments bundle, so it is still there when the
 * framework recreates the fragment. It is resolved to a catalog item only when the button is
 * pressed.
 */
package com.obsabex.landrule.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obsabex.landrule.R;
import com.obsabex.landrule.billing.ActivityStore;
import com.obsabex.landrule.billing.BillingCatalogConsts;
import com.obsabex.landrule.billing.CatalogItem;

public class FragmentDialogMapLocked extends DialogFragment
{
    public static FragmentDialogMapLocked newInstance(String skuToBuy)
    {
	FragmentDialogMapLocked ret = new FragmentDialogMapLocked();
	Bundle args = new Bundle();
	args.putString("skuMap", skuToBuy);
	ret.setArguments(args);
	return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
	String title = getString(R.string.app_name);
	String message = getString(R.string.map_is_locked);
	String btnPositive = getString(R.string.go_to_store);

	AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(btnPositive, new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
		// start store activity.
		String skuMap = getArguments().getString("skuMap");
		// If the SKU has no catalog entry, pressing the button just closes the dialog without
		// opening the store.
		CatalogItem targetItem = BillingCatalogConsts.getCatalogDetailsForSku(getActivity(), skuMap);
		if (targetItem != null)
		{
		    Intent intent = new Intent(getActivity(), ActivityStore.class);
		    // Passes the SKU taken from the catalog item, under an extra key named for the store
		    // activity.
		    intent.putExtra("com.obsabex.landrule.ActivityStore.INTENT_EXTRA_HILITE_SKU_ITEM", targetItem.getSku());
		    startActivity(intent);
		}
	    }
	}).create();

	return dlg;
    }
}
