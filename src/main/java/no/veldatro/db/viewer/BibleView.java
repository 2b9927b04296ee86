/*
 * Drives a script-based page that shows one loaded module, and tracks the current verse, a cache
 * of loaded verses and the search state. setModule opens a DocumentModel, clears caches and search
 * state, sends the page style through initText and jumps to the first indexed paragraph.
 * Navigation goes through setCurrentVerse and gotoParagraph, which both end in runScript.
 * loadVerse serves verse text from a cache ordered by last use, reading through the shared
 * document cursor on a miss. search turns a QueryText into parser nodes, combines their hit
 * bitmaps into bitmap and selection.result, and reports state and title to the listener, which is
 * cast to MobBibelActivity throughout.
 */
package no.veldatro.db.viewer;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import lib.shared.enums.util.EnumSupport;

import app.dict.format.Bitmap;
import app.dict.format.CodecException;
import app.dict.format.Cursor;
import app.dict.format.DictionaryHeader;
import app.dict.format.DictionaryLoader;
import app.dict.format.QueryText;
import app.dict.format.SearchNode;
import app.dict.format.SearchParser;
import app.dict.format.TextBuffer2;
import app.dict.format.TopicList;
import app.model.DocumentModel;
import app.bible.core.model.ViewListener;
import app.model.index.ParagraphIndex;
import app.model.text.EntryList;
import app.model.text.Selection;
import app.model.text.TextBuffer;
import app.model.text.TextSegment;
import app.module.index.ModuleKind;
import app.module.index.ModuleRecord;
import app.bible.index.TextStore;
import app.ui.ContentViewer;
import app.ui.HeaderUpdater;
import app.ui.JsCallTask;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import no.veldatro.db.mobile.MobBibelActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Biblelesing
 */
public final class BibleView
extends View
{
  public static Logger logger = Logger.getLogger(BibleView.class.getName());
  
  public ContentViewer contentViewer;
  /**
   * Null until setModule runs. Apart from search, the methods here dereference it directly, so a
   * module must be loaded first.
   */
  public DocumentModel documentModel = null;

  /**
   * Verse cache ordered by last use, front first, capped at 64 by loadVerse and emptied by reset.
   */
  public EntryList entries = new EntryList();
  /**
   * Verses hit by the last search, or null when no search result is held.
   */
  public Bitmap bitmap = null;
  public ParagraphIndex paragraphIndex = null;
  /**
   * selection.result holds the word mask of the last search and is copied into every TextBuffer
   * that loadVerse builds.
   */
  public Selection selection = new Selection();
  public ViewListener listener = null;
  public String searchString;
  /**
   * Label of the marked set of verses, if any.
   */
  public String highlight;
  public TopicList xrefModule;
  public int currentVerse;
  /**
   * Used only to format the verse label shown in the header and title.
   */
  public app.dict.format.TextBuffer textBuffer = new app.dict.format.TextBuffer();
  
  public final UnderlineStore underlineStore = UnderlineStore.getInstance();

  /**
   * Both constructors set the same scroll and drawing flags, but only this one sets contentViewer,
   * which runScript needs.
   */
  public BibleView(Context context, ContentViewer viewer) {
    super(context);
    contentViewer = viewer;

    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(true);
    setHorizontalFadingEdgeEnabled(true);
    setWillNotDraw(false);
  }
  
  public BibleView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(true);
    setHorizontalFadingEdgeEnabled(true);
    setWillNotDraw(false);
  }
  
  public void setListener(ViewListener listener) {
    this.listener = listener;
  }
  
  public void setXRefModule(TopicList module) {
    this.xrefModule = module;
  }

  /**
   * Runs the script directly on the main thread, otherwise posts it there.
   */
  public final void runScript(String code) {
    ContentViewer viewer = contentViewer;
    // Script calls run directly on the main thread; from any other thread a JsCallTask is posted
    // to the viewer's handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      viewer.runScript(code);
    } else {
      viewer.handler.post(new JsCallTask(viewer, code));
    }
  }

  /**
   * Sets the current verse, not before the first indexed one, and scrolls to it.
   */
  public void setCurrentVerse(int v) {
    // Example: with indexStart 5, setCurrentVerse(2) stores 5. The listener must be a
    // MobBibelActivity, and the header update runs on its UI thread.
    int indexStart = documentModel.document.info.header.indexStart;
    if (v < indexStart) {
      v = indexStart;
    }
    this.currentVerse = v;
    MobBibelActivity activity = (MobBibelActivity) this.listener;
    activity.runOnUiThread(new HeaderUpdater(activity));
    gotoParagraph(v);
  }
  
  public void initText() {
    // Example call: a Bible, font Serif, size 100, color 16777215 give IN_inittext(true, 'Serif',
    // '100%', '16777215').
    String isBible = this.documentModel.isBible ? "true" : "false";
    String fontName = ModuleSetting.FONT_FACE.getStringValue();
    String fontSize = ModuleSetting.TEXT_SIZE.getStringValue();
    int bodyColor = ModuleSetting.COLOR_SETUP.getColors().bodyColor;
    StringBuilder b = new StringBuilder();
    b.append("IN_inittext(");
    b.append(isBible).append(", ");
    b.append("'");
    b.append(fontName).append("'").append(", ");
    b.append("'");
    b.append(fontSize).append("%").append("'").append(", ");
    b.append("'");
    b.append(bodyColor);
    b.append("')");
    String code = b.toString();
    runScript(code);
  }
  
  /**
   * Resets the state of the view.
   */
  public void reset() {
    // The cursor is null until loadVerse first creates it.
    if (documentModel.cursor != null)
      documentModel.cursor.clear();
    entries.items.clear();
  }

  /**
   * Drops the cached verses and has the page show the current verse again, so changed styles and
   * marks are drawn.
   */
  public void refreshLayout() {
    reset();
    gotoParagraph(currentVerse);
  }

  /**
   * Loads a verse into the text cache at a verse number.
   */
  public TextBuffer loadVerse(int anchor) {
    TextBuffer t = null;
    
    // search the cache for the wanted entry
    if (entries != null) {
      // A hit moves the segment to the front, so the tail always holds the entry used longest ago,
      // which is the first one trimmed.
      for (int i=0; i<entries.items.size(); i++) {
        if (((TextSegment) entries.items.get(i)).index == anchor) {
          // put to head of list
          TextSegment e = (TextSegment) entries.items.remove(i);
          entries.items.addFirst(e);
          t = e.text;
          break;
        }
      }
    }
    
    if (t != null)
      return t;
    
    // read the data from the document instead
    final DocumentModel dm = documentModel;
    final Selection sel = selection;

    // The cursor is created once and then reused for every verse; reset clears it but keeps the
    // object.
    if (dm.cursor == null) {
      dm.cursor = dm.document.createView();
    }
    
    try {
      // perform scan and position document to anchor point
      {
        Cursor cursor = dm.cursor;
        cursor.excludeUnwritableLines = false;
        DictionaryHeader header = dm.document.info.header;
        // Anchors in the half-open range from indexStart to indexEnd are seeked. Others clear the
        // cursor and get a notice instead; for example, with indexEnd 100, anchor 100 takes the
        // else branch.
        if (anchor >= header.indexStart &&
            anchor < header.indexEnd) {
          // success
          dm.cursor.seek(anchor);
        } else {
          dm.cursor.clear();
          // The notice depends on the anchor's side of the fixed bound 23211 and, below it, on the
          // module being a Bible. A non-Bible below the bound gets only the empty line.
          if (anchor < 23211 &&
              dm.module.kind == ModuleKind.BIBLE) {
            dm.cursor.appendText(
                "GT-vers finnes ikke i NT-tekster."+
                " ^Forklaring^Hlp BareNT^", false, false);
          } else if (anchor >= 23211) {
            dm.cursor.appendText(
                "Dette avsnittet fins ikke i denne teksten.",
                false, false);
          }
          // An empty line is appended in every out-of-range case, after any notice.
          dm.cursor.appendText("", false, false);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("read failed", e);
    }
    
    // assemble line text and line targets

    final TextBuffer text = new TextBuffer();
    text.selection = sel.result;

    if (dm.isBible) {
      int count = ((TextStore)TextStore.getInstance()).findTextsWithFlag(anchor).length;
    } else {
      ((TextStore)TextStore.getInstance()).readKimBitmap(dm, anchor);
    }
    text.anchor = anchor;

    {
      // Each cell is cloned rather than shared with the cursor, which is reused for the next
      // verse. A null among the first getCellCount cells raises CodecException.
      final TextBuffer2[] array = dm.cursor.getCells(null);
      // copy the cells
      final TextBuffer2[] copy = new TextBuffer2[dm.cursor.getCellCount()];
      for (int i=0; i<dm.cursor.getCellCount(); i++) {
        if (array[i] == null)
          throw new CodecException("incorrect num elements in verse");
        copy[i] = (TextBuffer2)array[i].clone();
      }
      text.lines = copy;
      text.lineCount = dm.cursor.getCellCount();
      text.list = new ArrayList<>(dm.cursor.targets);
    }
    // New segments enter at the front; trimming the back keeps at most 64 and drops the least
    // recently used.
    TextSegment ts = new TextSegment(entries, anchor, text);
    entries.items.addFirst(ts);
    while (entries.items.size() > 64) {
      entries.items.removeLast();
    }
    return text;
  }
  
  /**
   * Goes to a verse in the document
   */
  public void gotoVerse(int index) {
    // Keeps index only when it is at least getVerseCount() and below indexEnd; anything else goes
    // to getVerseCount(). With verse count 10 and indexEnd 50, 20 stays 20, while 5 and 60 both
    // become 10.
    DocumentModel dm = this.documentModel;
    final int ofs;
    if (index < dm.document.info.header.indexEnd && index >= dm.getVerseCount())
      ofs = index;
    else
      ofs = dm.getVerseCount();
    setCurrentVerse(ofs);
    setBibHeader();
  }

  /**
   * Load new module.
   */
  public void setModule(DictionaryLoader loader, ModuleRecord m, boolean isBible) {
    ((MobBibelActivity)this.listener).setSearchText("", null);
    
    // The previous model is closed before its replacement is created.
    if (this.documentModel != null) {
      DocumentModel dm = documentModel;
      dm.close();
    }

    documentModel = new DocumentModel(loader, m);
    this.documentModel.isBible = isBible;
    {
      DocumentModel dm = documentModel;
      // Only modules with a page file get a ParagraphIndex; without one, setBibHeader shows an
      // empty header for non-Bibles.
      if (dm.pageFile != null)
        this.paragraphIndex = new ParagraphIndex(dm.pageFile);
      else
        this.paragraphIndex = null;
      setBibHeader();
      
      this.reset();
  
      // set dynamic style
      initText();
    }
    // clear state for search
    this.bitmap = null;
    this.searchString = null;
    
    initText();
    // A new module opens at its first indexed paragraph.
    this.gotoParagraph(this.documentModel.document.info.header.indexStart);

    AppCompatActivity activity = (MobBibelActivity)this.listener;
    String subtitle = m.getTitle();
    // The subtitle sits in the navigation drawer header; a missing view is only logged.
    TextView view = (TextView) ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0)
        .findViewById(R.id.titlemenu_subtitle);
    if (view != null) {
      view.setText(subtitle);
    } else {
      MobBibelActivity.log.info("Failed to set subtitle");
    }
  }

  /**
   * Conducts a search in the document and repaints the view.
   * selection positions are updated in this method
   */
  public void search(QueryText query) {
    // Each part is normalised with trimToNull first, so the blank checks and later null checks
    // also cover whitespace-only input.
    query.text = query.trimToNull(query.text);
    query.phrase = query.trimToNull(query.phrase);
    query.anyWords = query.trimToNull(query.anyWords);
    query.notWords = query.trimToNull(query.notWords);
    query.sequence = query.trimToNull(query.sequence);

    // is the search string for clearing the search
    boolean isClearSearch =
      query.isBlank(query.text) &&
      query.isBlank(query.phrase) &&
      query.isBlank(query.anyWords) &&
      query.isBlank(query.notWords) &&
      query.isBlank(query.sequence);
    // All parts blank means clear the search: hits, selection and cache are reset and the state
    // goes back to 1. With no module loaded there is nothing to clear.
    if (isClearSearch && documentModel != null) {
      bitmap = null;
      this.reset();
      selection.result = null;
      setBibHeader();
      ((MobBibelActivity)listener).setSearchState(1, 0, null, null, true);
      return;
    } else if (documentModel == null) {
      logger.warning("search: dm == null");
      return;
    }
    
    SearchParser parser = new SearchParser(documentModel.document);
    String text = query.text;
    String phrase = query.phrase;
    String anyWords = query.anyWords;
    String notWords = query.notWords;
    String sequence = query.sequence;
    SearchParser.log.fine("GSEAdvancedSearch::parseSearchString(" + text + "," + phrase + "," + anyWords + ","
        + notWords + "," + sequence + ")");
    // Nodes from an earlier parse are cleared, so only this query's terms are combined.
    parser.nodes.clear();
    // Terms are added as text, anyWords, notWords, phrase, sequence. anyWords gets parentheses,
    // phrase double quotes unless it starts with " or «, sequence brackets. E.g. phrase abc becomes
    // "abc".
    parser.parse(text, 1, 0, true);
    if (anyWords != null && anyWords.length() > 0) {
      parser.parse(anyWords.charAt(0) != '(' ? String.format("(%s)", anyWords) : anyWords, 1, 2, true);
    }
    parser.parse(notWords, 4, 3, true);
    if (phrase != null && phrase.length() > 0) {
      parser.parse(phrase.charAt(0) != '"' && phrase.charAt(0) != '\u00ab'
          ? String.format("\"%s\"", phrase) : phrase, 1, 1, true);
    }
    if (sequence != null && sequence.length() > 0) {
      parser.parse(sequence.charAt(0) != '[' ? String.format("[%s]", sequence) : sequence, 1, 4, true);
    }

    Bitmap resultMask;
    Bitmap hits;
    Bitmap tmp;

    {
      // perform search.
      SearchParser.log.fine("GSEAdvancedSearch::search");
      // Every node runs its search even after one returns false, because node.search stays on the
      // left of the && operator.
      boolean andFlag = true;
      for (int i=0; i<parser.nodes.size(); i++) {
        SearchNode node = (SearchNode) parser.nodes.get(i);
        andFlag = node.search(node.text, 0) && andFlag;
      }
    }

    // assemble search mask
    hits = new Bitmap(documentModel.document.info.header.indexEnd+1);
    resultMask = new Bitmap(documentModel.document.vocabulary.header.wordCount);
    {
      SearchParser.log.fine("GSEAdvancedSearch::assemble");
      resultMask.init(parser.context.vocabulary.header.wordCount+10, false, 4);
      resultMask.clear();
      hits.init(parser.context.info.header.indexEnd, false, 4);
      hits.clear();
      
      tmp = new Bitmap(parser.context.info.header.indexEnd);
      boolean isFirst = true;
      // Nodes fold into hits in parse order. For kinds 0, 2 and 3 the first node seeds hits with
      // or, because an and or exclusive or against the empty start would not give its own hits.
      // Kind 1 ors, 3 ands the inverse, and 4 ors the inverse. For example, a first node with hits
      // {1,2} followed by a kind 3 node with {2} leaves {1}.
      for (int i=0; i<parser.nodes.size(); i++) {
        SearchNode node = (SearchNode) parser.nodes.get(i);
        node.collectHits(tmp, resultMask);

        switch (EnumSupport.ordinalOf(node.kind)) {
        case 0:
          if (!isFirst) hits.and(tmp);
          else hits.or(tmp);
          break;
        case 1:
          hits.or(tmp);
          break;
        case 2:
          if (!isFirst) {
            // exclusive or of the byte arrays, then recount the hits
            int n = hits.capacity / 8 + 2;
            byte[] src = tmp.bits;
            byte[] dst = hits.bits;
            for (int k=0; k<n; k++) {
              dst[k] ^= src[k];
            }
            hits.count = hits.countBits(-1, -1);
          } else {
            hits.or(tmp);
          }
          break;
        case 3:
          tmp.invert();
          if (!isFirst) hits.and(tmp);
          else hits.or(tmp);
          break;
        case 4:
          tmp.invert();
          hits.or(tmp);
          break;
        default:
          throw new IllegalStateException();
        }
        isFirst = false;
      }
    }
    
    // No hits also clears the previous search, so the view shows the no-hits message with no
    // search state.
    if (hits.count == 0) {
      // no hits at all
      ((MobBibelActivity)listener).setSearchText(
        getResources().getString(R.string.no_hits),
        documentModel.module
      );
      
      selection.result = null;
      bitmap = null;
      searchString = null;
      ((MobBibelActivity)this.listener).setSearchState(1, 0, null, null, true);
      return;
    }
    
    if (hits.count > 0) {
      // Jumps to the first hit, which also updates the header.
      setCurrentVerse(hits.first());
    }
    
    bitmap = hits;
    selection.result = resultMask;
    
    // recompose the search string for display
    {
      // Terms are joined by spaces and prefixed by kind: none for 0, | for 1, ^ for 2, ! for 3 and
      // |! for 4. Node types 2, 3 and 4 are wrapped in quotes, brackets or parentheses unless the
      // text already starts with one. For example, kind 3 with type 2 and text abc gives !"abc".
      StringBuffer s = new StringBuffer();
      boolean isFirst = true;
      for (int i=0; i<parser.nodes.size(); i++) {
        SearchNode node = (SearchNode) parser.nodes.get(i);
        s.append(isFirst ? "" : " ");
        switch (EnumSupport.ordinalOf(node.kind)) {
        case 0:
          break;
        case 1:
          s.append("|");
          break;
        case 2:
          s.append("^");
          break;
        case 3:
          s.append("!");
          break;
        case 4:
          s.append("|!");
          break;
        default:
          throw new IllegalStateException();
        }
        
        {
          if (node.nodeType == 2 &&
              node.text.charAt(0) != '"') {
            s.append("\"");
          } else if (node.nodeType == 3 &&
              node.text.charAt(0) != '[') {
            s.append("[");
          } else if (node.nodeType == 4 &&
              node.text.charAt(0) != '(') {
            s.append("(");
          }
          s.append(node.text);
          if (node.nodeType == 2 &&
              node.text.charAt(0) != '"') {
            s.append("\"");
          } else if (node.nodeType == 3 &&
              node.text.charAt(0) != '[') {
            s.append("]");
          } else if (node.nodeType == 4 &&
              node.text.charAt(0) != '(') {
            s.append(")");
          }
        }
        isFirst = false;
      }
      SearchParser.log.fine("GSEAdvancedSearch::getSearchStringComposite ret=" + s);
      searchString = s.toString();
    }

    // The cache is dropped so verses are rebuilt with the new selection mask.
    this.reset();
    this.updateTitle();
    ((MobBibelActivity)this.listener).setSearchState(2, hits.count, null, searchString, true);
  }

  /**
   * Updates the title with the current verse
   */
  public final void updateTitle() {
    // Only Bibles get a title here, and the title needs bitmap set, as after a search with hits.
    // The shown position is rankOf of the looked-up hit plus one, over bitmap.count.
    final DocumentModel dm = documentModel;
    String str;
    
    if (dm.isBible) {
      int index = currentVerse==0 ? -1 : bitmap.next(currentVerse-1);
      textBuffer.selectVerse(currentVerse);
      str = textBuffer.format(64) +
          " (" + String.valueOf(bitmap.rankOf(index)+1) +
          "/" + String.valueOf(bitmap.count) + ")";
    } else {
      ((MobBibelActivity)listener).setSearchText(
          "",
          documentModel.module
        );
      return;
    }

    // add search string if relevant
    if (searchString != null && searchString.length() > 0) {
      // The query string is wrapped in the quote marks configured in AppSettings.
      str = new StringBuilder(str)
          .append(": ")
          .append(AppSettings.quoteOpen)
          .append(searchString).append(AppSettings.quoteClose)
          .toString();
    }
    
    ((MobBibelActivity)listener).setSearchText(
      str,
      documentModel.module
    );
  }
  
  /**
   * Bibles show the formatted verse label. Other texts show the paragraph text from paragraphIndex
   * with U+0096 turned into an em dash, or an empty header when there is no index.
   */
  public void setBibHeader() {
    String str;
    
    if (documentModel.isBible) {
      textBuffer.selectVerse(currentVerse);
      str = textBuffer.format(64);
    } else {
      final ParagraphIndex idx = paragraphIndex;
      if (idx == null) {
        ((MobBibelActivity)listener).setSearchText(
          "",
          documentModel.module
        );
        return;
      }
      str = idx.textAt(currentVerse);
      if (str != null) {
        str = str.replace('\u0096', '\u2014');
      }
    }

    {
      ((MobBibelActivity)listener).setSearchText(
        str,
        documentModel.module
      );
    }
  }

  /**
   * Jumps to a specific paragraph number.
   */
  public void gotoParagraph(int paragraph) {
    // The view keeps the paragraph it is sent to; the page reports later moves.
    currentVerse = paragraph;
    // For example, paragraph 42 sends IN_gotoparagraph(42).
    String code = "IN_gotoparagraph(" + paragraph + ")";
    runScript(code);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    event.getAction();
    return super.onKeyUp(keyCode, event);
  }
}
