/*
 * Keeps a ViewListener host together with the LayoutInflater used for it; both fields are public
 * and are set by the constructor.
 */
package app.ui;

import android.view.LayoutInflater;

import app.bible.core.model.ViewListener;

import java.util.logging.Logger;

public class InflaterHolder {
	public static Logger log = Logger.getLogger(InflaterHolder.class.getName());
	public ViewListener host;
	public LayoutInflater inflater;

	public InflaterHolder(ViewListener host, LayoutInflater inflater) {
		this.host = host;
		this.inflater = inflater;
	}
}
