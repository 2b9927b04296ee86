/*
 * Fills the bookmarks list screen: each row shows a label built from a bookmark and a delete
 * button whose tag is the bookmark's name. Clicking delete clears that name in the shared bookmark
 * store, reloads the activity's bookmark list and installs a fresh adapter on it.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.dict.format.TextBuffer;
import app.bible.index.TextInfoList;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;

import java.util.List;

import no.veldatro.db.mobile.BookmarksActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class BookmarkAdapter extends ArrayAdapter implements View.OnClickListener {

    public final Context       context;
    public final List bookmarks;
    public final BookmarksActivity activity;

    @Override
    public void onClick(View v)
    {
        // The tag is the bookmark name set on the button in getView.
        String tag = (String) v.getTag();
        // delete the bookmark and rebuild the list
        AppSettings.bookmarkStore.bookmarks.put(tag, null);
        activity.bookmarks = AppSettings.bookmarkStore.getBookmarks();
        // A new adapter is needed because this one still holds the list passed to its constructor.
        activity.bookmarksList.setAdapter(new BookmarkAdapter(activity.getBaseContext(), activity.bookmarks, activity));
        activity.bookmarksList.invalidateViews();
    }

    public BookmarkAdapter(Context context, List bookmarks, BookmarksActivity bookmarksActivity)
    {
        super(context, R.layout.bookmarks_listitem, bookmarks);
        this.context = context;
        this.bookmarks = bookmarks;
        this.activity = bookmarksActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.bookmarks_listitem, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.text_item);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_item);
        ImageButton btnDelete = (ImageButton) rowView.findViewById(R.id.item_delete);
        final Bookmark b = (Bookmark) this.bookmarks.get(position);
        String dateFormatted = DateFormat.getMediumDateFormat(context).format(b.date);

        String label;
        // Bookmarks named "BIBLE" are labelled with their verse, formatted from b.position; any
        // other name is looked up as a module.
        if ("BIBLE".equals(b.name))
        {
            TextBuffer text = new TextBuffer();
            text.selectVerse(b.position);

            label = String.format(getContext().getString(R.string.bookmark_listitem_bible_fmt), 
                    text.format(96), dateFormatted);
        }
        else
        {
            TextInfoList index = ModuleIndexer.getTextSet();
            ModuleRecord module = index.findByName(b.name);

            // Falls back to the raw bookmark name when no module with that name is found.
            String description = module != null ? module.getTitle() : b.name;
            label = String.format(getContext().getString(R.string.bookmark_listitem_text_fmt), description, dateFormatted);
        }

        textView.setText(label);

        imageView.setImageResource(R.drawable.ic_input_get);
        // The store is keyed by name, so the button carries the name that onClick removes.
        btnDelete.setTag(b.name);
        btnDelete.setOnClickListener(this);

        return rowView;
    }
}
