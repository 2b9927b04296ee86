/*
 * Renders each LookupItem as a list row showing its label and icon, inflating the
 * lookupmenu_listitem_normal layout for that row.
 */
package app.lookup.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class LookupMenuAdapter extends ArrayAdapter {

	public Activity activity;
	public List items;

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// recycled.
		View rowView = inflater
				.inflate(R.layout.lookupmenu_listitem_normal, parent, false);
		final TextView text = (TextView) rowView.findViewById(R.id.text_item);
		
		// A null label is shown as an empty string.
		if (((LookupItem) items.get(position)).label != null)
			text.setText(((LookupItem) items.get(position)).label);
		else {
			text.setText("");
		}
		ImageView imageItem = (ImageView) rowView
				.findViewById(R.id.icon_item);
		imageItem.setImageResource(((LookupItem) items.get(position)).iconRes);

		return rowView;
	}

	public LookupMenuAdapter(Activity activity, List items) {
		super(activity, R.layout.lookupmenu_listitem_normal, items);
		this.activity = activity;
		this.items = items;
	}
}
