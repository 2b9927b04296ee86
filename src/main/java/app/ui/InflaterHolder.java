package app.ui;

import android.view.LayoutInflater;

import java.util.logging.Logger;

public class InflaterHolder {
	public static Logger log = Logger.getLogger(InflaterHolder.class.getName());
	public ViewSource module;
	public LayoutInflater inflater;

	public InflaterHolder(ViewSource docModule, LayoutInflater li) {
		this.module = docModule;
		this.inflater = li;
	}
}
