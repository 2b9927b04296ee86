package app.ui;

import android.view.LayoutInflater;

import app.bible.core.model.ViewListener;

import java.util.logging.Logger;

public class InflaterHolder {
	public static Logger log = Logger.getLogger(InflaterHolder.class.getName());
	public ViewListener module;
	public LayoutInflater inflater;

	public InflaterHolder(ViewListener docModule, LayoutInflater li) {
		this.module = docModule;
		this.inflater = li;
	}
}
