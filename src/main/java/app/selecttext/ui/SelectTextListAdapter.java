/*
 * Shows modules in a flat list, each row with its title and a favourite star that reflects
 * FavoritesStore. Rows are recycled through a ListItemViewHolder kept in the view tag. Each bind
 * sets the star's id to the row position so ItemStarClickListener can find the module, and
 * readOnly is read by that listener.
 */
package app.selecttext.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.module.index.ModuleRecord;
import app.storage.FavoritesStore;

import java.util.List;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SelectTextListAdapter extends BaseAdapter {

	static {
		Logger.getLogger(SelectTextListAdapter.class.getName());
	}

	public LayoutInflater inflater;
	public List items;
	public FavoritesStore favorites;
	public SelectTextHost host;
	/**
	 * When true, star clicks still change favourites but the host is not refreshed.
	 */
	public boolean readOnly;

	public SelectTextListAdapter(Context context, SelectTextHost host,
			List items, FavoritesStore favorites, boolean readOnly) {
		super();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.host = host;
		this.favorites = favorites;
		this.readOnly = readOnly;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemViewHolder holder = null;
		if (convertView == null) {
			holder = new ListItemViewHolder();
			convertView = inflater.inflate(R.layout.listitemwithstar, parent,
					false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.listItemName);
			holder.starView = (CheckBox) convertView
					.findViewById(R.id.favoriteStar);
			convertView.setTag(holder);
		} else {
			holder = (ListItemViewHolder) convertView.getTag();
		}
		// The id doubles as the index into items that ItemStarClickListener uses, so it must be
		// reset on every bind of a recycled row.
		holder.starView.setId(position);
		holder.nameView.setId(position);

		// A fresh listener is attached on each bind and replaces any earlier one on a recycled
		// row.
		holder.starView.setOnClickListener(new ItemStarClickListener(this));

		holder.nameView.setText(((ModuleRecord) items.get(position))
				.getTitle());
		// The star is set again from FavoritesStore on every bind, so a recycled row does not keep
		// the previous item's state.
		holder.starView.setChecked(favorites.isFavorite((ModuleRecord) items
				.get(position)));
		return convertView;
	}
}
