/*
 * Groups modules for an expandable list. Bible modules are grouped by language name, text modules
 * appear under each of their aliases, ExtraTextModule entries go under one extra-texts title, and
 * every other module is skipped. buildGroups runs in the constructor, so the groups match the
 * modules list as it was then. Each child row shows a title and a favourite star whose view id is
 * the module's index in the flat modules list, and ExpandableStarClickListener reads that index
 * back to find the record.
 */
package app.selecttext.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleKind;
import app.module.index.ModuleRecord;
import app.storage.FavoritesStore;

import java.util.ArrayList;
import java.util.List;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SelectTextExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Group titles are kept in first-seen order, and groupChildren holds each group's modules at
	 * the same index.
	 */
	public ArrayList<String> groupTitles;
	public ArrayList<ArrayList<ModuleRecord>> groupChildren;
	public Resources resources;

	/** current list of items */
	public List modules;
	public Context context;
	public SelectTextHost host;
	public FavoritesStore favorites;

	public SelectTextExpandableAdapter(Context context, SelectTextHost host,
			List modules,
			FavoritesStore favorites, Resources resources) {
		super();
		this.modules = modules;
		this.resources = resources;
		// buildGroups runs before context, favorites and host are set, so it may read only modules
		// and resources, which are assigned above it.
		buildGroups();
		this.context = context;
		this.favorites = favorites;
		this.host = host;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so different groups reuse the ids 0, 1 and
		// so on.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupChildren.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		ModuleRecord mod = groupChildren.get(groupPosition).get(childPosition);

		// This is the index in the flat modules list, not in the group. A text module listed under
		// several aliases gets the same index in each group, because indexOf returns the first
		// equal record.
		int position = modules.indexOf(mod);
		// A recycled row is reused when one is given; its views are looked up once and kept in the
		// tag.
		if (convertView == null) {
			holder = new ChildViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.elv_child_layout, null);
			holder.labelView = (TextView) convertView.findViewById(R.id.tvChild);
			holder.starView = (CheckBox) convertView
					.findViewById(R.id.favoriteStar);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// Both views get the flat index as their id, and the star listener reads it back to look
		// up the module.
		holder.starView.setId(position);
		holder.labelView.setId(position);

		// A new listener is attached on each bind and replaces the one from the row's earlier use.
		holder.starView.setOnClickListener(new ExpandableStarClickListener(this));

		holder.labelView.setText(mod.getTitle());
		holder.starView.setChecked(favorites.isFavorite((ModuleRecord) modules
				.get(position)));
		// Clears any compound drawables left on the label of a reused row.
		holder.labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = groupTitles.get(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.elv_group_layout, null);
		}
		TextView tvGroup = (TextView) convertView.findViewById(R.id.tvGroup);
		tvGroup.setText(group);
		return convertView;
	}

	public final void buildGroups() {
		ArrayList<String> groupTitles = new ArrayList<String>();
		ArrayList<ArrayList<ModuleRecord>> groupChildren = new ArrayList<ArrayList<ModuleRecord>>();
		for (ModuleRecord mod : (List<ModuleRecord>) modules) {
			String groupName;
			if (mod.kind == ModuleKind.BIBLE) {
				IndexedModule bibleModule = (IndexedModule) mod;
				ModuleIndexer.getBibleSet();
				groupName = bibleModule.languageName;
				addToGroup(bibleModule, groupName, groupTitles, groupChildren);
			} else if (mod.kind == ModuleKind.TEXT) {
				IndexedModule textModule = (IndexedModule) mod;
				// A text module with aliases A and B is added to both groups; a module with no
				// aliases appears in no group.
				for (String title : textModule.aliases)
					addToGroup(textModule, title, groupTitles, groupChildren);
			} else {
				// Of the remaining kinds, only ExtraTextModule instances are kept.
				if (mod instanceof ExtraTextModule) {
					groupName = resources
							.getString(R.string.gototext_extratexts_title);
				} else {
					// other module types are not shown.
					continue;
				}
				addToGroup(mod, groupName, groupTitles, groupChildren);
			}
		}
		// The fields are swapped only after the whole build, so readers see either the old lists
		// or the complete new ones.
		this.groupTitles = groupTitles;
		this.groupChildren = groupChildren;
	}

	public final void addToGroup(ModuleRecord mod, String lang,
			ArrayList<String> groupTitles,
			ArrayList<ArrayList<ModuleRecord>> groups) {

		// Creates a group the first time a title is seen. For example, with titles [English],
		// adding under German appends German at index 1 with a new empty list and puts the module
		// there.
		if (!groupTitles.contains(lang)) {
			groupTitles.add(lang);
			groups.add(new ArrayList<ModuleRecord>());
		}
		groups.get(groupTitles.indexOf(lang)).add(mod);
	}
}
