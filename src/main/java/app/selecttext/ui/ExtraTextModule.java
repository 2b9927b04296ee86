/*
 * Stands for an extra text entry in the module picker. Its title and its string form both come
 * from a string resource that ExtraTextTitles picks by index.
 */
package app.selecttext.ui;

import common.res.strings.extra.ExtraTextTitles;

import app.module.index.ModuleRecord;

import no.veldatro.db.mobile.selecttext.SelectTextActivity;

public class ExtraTextModule extends ModuleRecord {

	public final SelectTextActivity activity;
	public int index;

	public ExtraTextModule(SelectTextActivity activity, int index) {
		super();
		this.activity = activity;
		this.index = index;
	}

	@Override
	public String getTitle() {
		return activity.getResources().getString(ExtraTextTitles.titleRes(index));
	}

	@Override
	public String toString() {
		return activity.getResources().getString(ExtraTextTitles.titleRes(index));
	}
}
