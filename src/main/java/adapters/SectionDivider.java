/*
 * Inflates the section_divider layout into a standalone header holding a title and an upper-right
 * text, and exposes its root through getRoot so callers can add it to their own views.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsabex.landrule.R;

public class SectionDivider {

	private LinearLayout root;
	private TextView title;
	private TextView upperRight;
	
	public SectionDivider(Context context) {
		root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.section_divider, null);
		title = (TextView) root.findViewById(R.id.section_title);
		upperRight = (TextView) root.findViewById(R.id.section_upper_right);
	}
	
	public SectionDivider(Context context, String title, String upperRight) {
		// Runs the inflation first so both text views exist before their text is set.
		this(context);
		this.title.setText(title);
		this.upperRight.setText(upperRight);
	}
	
	
	public LinearLayout getRoot() {
		return root;
	}
}
