/*
 * Wraps an ArrayAdapter of strings, using the platform simple spinner item for the closed spinner
 * and the dropdown item layout for the open list.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a fixed set of labels (player counts, difficulties, team numbers, ...);
 * getItem returns the label String.
 */
public class TeamNumberAdapter extends ArrayAdapter<String> {

	public TeamNumberAdapter(Context context, String[] labels) {
		super(context, android.R.layout.simple_spinner_item, labels);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
