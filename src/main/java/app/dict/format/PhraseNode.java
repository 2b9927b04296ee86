/*
 * Phrase node. search looks the text up through a single WordNode, and collectHits keeps only the
 * index positions where some entry hit by that WordNode starts with the phrase text. collectHits
 * uses both wordNode and phrase, so search must run first.
 */
package app.dict.format;

import java.io.IOException;

public class PhraseNode extends SearchNode {
    public WordNode wordNode;
    public String phrase;
    
    public PhraseNode(int knd, DictionaryLoader ctx) {
        super(knd, ctx);
        nodeType = 5;
    }
    
    public boolean collectHits(Bitmap node_hits, Bitmap search_hits) {      
        Bitmap tmphits = new Bitmap();
        // These are the index positions of every word the search matched, before any phrase
        // filtering.
        wordNode.collectHits(tmphits, null);

        // When nothing is hit, node_hits is returned untouched.
        if (tmphits.count <= 0)
            return false;
        
        try {
            Cursor cursor = new Cursor(context.info, context.index, context.vocabulary);

            // Loop through the list of hits and create list of only 
            // those words that match the phrase. Other words are eliminated.
            for(int p1 = tmphits.first() ;
                    p1 != -1 ; 
                    p1 = tmphits.next(p1 + 1)) {
                if (!matchesAt(cursor,p1,phrase)) {
                    tmphits.set(p1,false);
                }
            }
        } catch (Exception ex) {
        	// I/O failures from the cursor come out unchecked.
        	throw new RuntimeException("got problem",ex);
        }
        
        // search_hits receives the word hits even when filtering leaves no positions.
        if (search_hits != null)
            search_hits.or(wordNode.hits);
        
        if (tmphits.count <= 0) 
          return false;
        
        // node_hits is resized to match tmphits and then receives only the positions that survived
        // filtering.
        node_hits.init(tmphits.capacity, false, 4);
        node_hits.clear();
        node_hits.or(tmphits);
        return true;
    }

    
    public boolean matchesAt(Cursor cursor, int index, String phrase2) throws IOException {
        cursor.seek(index);
        WordEntry[] es = cursor.readEntries(null);
        int size = cursor.size();
	int phraseLen = phrase2.length();

        for (int i = 0; i < size; i++) {
          if(wordNode.hits.contains(es[i].wordNumber)) {
              // compare the start of the word with the phrase
	      String ws = es[i].word();
	      // s1 is the whole phrase. s2 is the word cut to the phrase length, so a match means the
	      // word starts with the phrase. For example, with phrase "lov", "loving" gives "lov" and
	      // matches, while "lo" stays "lo" and fails.
	      String s1 = phrase2.length()>0 ? phrase2.substring(0,phraseLen) : phrase2;
	      String s2 = ws.length()>=phraseLen ? ws.substring(0,phraseLen) : ws;
	      if (s1.equals(s2)) {
                return true;
              }
          }
        }
        return false;
    }
  
    
    @Override
    public boolean search(String text, int searchOptions) {
        phrase = text;
        // A fresh WordNode is built with this node's kind, so earlier word hits are discarded.
        wordNode = new WordNode(this.kind,context);
        return wordNode.search(text, searchOptions);
    }
}
