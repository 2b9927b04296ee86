/*
 * List adapter for the history dialog, showing each HistoryEntry as an icon-and-text row.
 */
package app.bible.ui.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class HistoryAdapter extends ArrayAdapter {
	public Activity activity;
	public List entries;

	public HistoryAdapter(Activity act, List array) {
		super(act, R.layout.lookupmenu_listitem_normal, array);
		activity=act;
		entries=array;
	}

	/**
	 * A new row is inflated from the history layout on every call and the passed view is not
	 * reused; entries must hold HistoryEntry objects, since each one is cast.
	 */
	public View getView(int position, View view, ViewGroup parentView) {
		LayoutInflater inflater=activity.getLayoutInflater();
		View rowView=inflater.inflate(R.layout.history_listitem_normal, parentView, false);

		// set the text
		TextView label=(TextView) rowView.findViewById(R.id.text_item);
		label.setText(((HistoryEntry)entries.get(position)).text);

		ImageView icon=(ImageView) rowView.findViewById(R.id.icon_item);
		icon.setImageResource(((HistoryEntry)entries.get(position)).iconRes);

		return rowView;
	}
}
