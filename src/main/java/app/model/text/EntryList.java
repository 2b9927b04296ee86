/*
 * Holds an untyped linked list of entries, which starts out empty.
 */
package app.model.text;

import java.util.LinkedList;

public class EntryList {

	public LinkedList	items;

	public EntryList() {
		items = new LinkedList();
		items.clear();
	}
}
