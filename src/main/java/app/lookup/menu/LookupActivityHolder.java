/*
 * Bundles the plain activity, the Bible activity, the open document and a paragraph buffer into
 * one object with public fields, all set once by the constructor.
 */
package app.lookup.menu;

import android.app.Activity;

import app.model.DocumentModel;
import app.model.text.TextBuffer;

import no.veldatro.db.mobile.MobBibelActivity;

public class LookupActivityHolder {

	public Activity activity;
	public MobBibelActivity bibleActivity;
	public DocumentModel document;
	public TextBuffer paragraph;

	public LookupActivityHolder(Activity activity, MobBibelActivity bibleActivity, DocumentModel document, TextBuffer paragraph) {
		super();
		this.activity = activity;
		this.bibleActivity = bibleActivity;
		this.document = document;
		this.paragraph = paragraph;
	}
}
