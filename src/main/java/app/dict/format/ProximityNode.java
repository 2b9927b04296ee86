package app.dict.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Quoted search. Every word must occur in sequence within an entry, or run into the entry after
 * it.
 */
public class ProximityNode extends SearchNode {
    public boolean ordered = false;
    public char openChar;
    public char closeChar;
    public List children = new ArrayList();

    
    public ProximityNode(int knd, DictionaryLoader ctx) {
        super(knd, ctx);
        nodeType = 2;
        openChar = '\"';
        closeChar = '\"';
    }
    
    
    /**
     * Candidates are each child's index hits, both unshifted and shifted up by one. Each candidate
     * must then pass matchesWithin. Returns false with node_hits cleared when none remain.
     */
    public boolean collectHits(Bitmap node_hits, Bitmap search_hits) {
        node_hits.clear();
        
        Bitmap tmphits = new Bitmap(context.info.header.indexEnd + 10);
        tmphits.clear();
        
        Bitmap orhits = new Bitmap(context.info.header.indexEnd);
        
        for(int i = 0; i < children.size(); i++) {
            Bitmap hits = new Bitmap();
            ((WordNode)children.get(i)).collectHits(hits, null);
            orhits.or(hits);
            // shift the word offsets up by one before adding them
            hits.shift(1);
            tmphits.or(hits);
            if (search_hits != null)
                search_hits.or(((WordNode)children.get(i)).hits);
        }
        
        tmphits.or(orhits);
        if(tmphits.count <= 0)
            return false;
        // A shifted candidate need not hold the word, so even a single child is checked.
        if(children.size() > 0) {
            Cursor c = new Cursor(context.info, context.index, context.vocabulary);
            // Number of non-matching words allowed after the first match: 0x3fff for ordered
            // nodes, 0 otherwise.
            int maxSkips = (ordered) ? 0x3fff : 0;
            for(int p1 = tmphits.first() ;
                p1 != -1 ;
                p1 = tmphits.next(p1 + 1)) {
                boolean matches = false;
                try {
                    matches = matchesWithin(c, p1, maxSkips, 0);
                } catch (IOException ex) {
                   throw new RuntimeException("got error",ex); 
                }
                if (!matches) tmphits.set(p1,false);
            }
        }
        if (tmphits.count <= 0)
            return false;
        node_hits.init( tmphits.capacity, false, 4);
        node_hits.clear();
        node_hits.or(tmphits);
        return true;
    }

    
    /**
     * For each word at index that is a hit of the first child, walks forward expecting the
     * children in order. Each non-matching word after the first match uses up one of maxSkips.
     * Succeeds once all children are matched.
     */
    public boolean matchesWithin(Cursor cursor, int index, int maxSkips, int inVerse) throws IOException {
        WordEntry[] es;
        int size;
        
        cursor.seek(index);
        es = cursor.readEntries(null);
        size = cursor.size();
        
        for (int i = 0; i < size; i++) {
            if (((WordNode)children.get(0)).hits.contains(es[i].wordNumber)) {
                cursor.seek(index);
                WordEntry[] entries = cursor.readEntries(null);
                int count = cursor.size();
                int offset = index;
                int remaining = maxSkips;
                int j = i;
                int matchCount = 0;
                int versesRead = 1;
                boolean matched = false;
                while (j < count) {
                    int wordNumber = entries[j].wordNumber;
                    // entries with word number 0x3fffffff are skipped
                    if (wordNumber != 0x3fffffff) {
                        if (((WordNode)children.get(matchCount)).hits.contains(wordNumber)) {
                            matchCount++;
                        }
                        else if (matchCount != 0) {
                            remaining--;
                        }
                        if (matchCount >= children.size()) {
                            matched = true;
                            break;
                        }
                        if (remaining < 0) {
                            break;
                        }
                    }
                    // At the end of the entry's words, at most one following entry is read. This
                    // stops at indexEnd and never happens for bracketed nodes (nodeType 3).
                    if (++j == count) {
                        // read one more index entry unless this is a bracketed search
                        if (versesRead <= 1 && offset < context.info.header.indexEnd && nodeType != 3) {
                            versesRead++;
                            offset++;
                            cursor.seek(offset);
                            entries = cursor.readEntries(null);
                            count = cursor.size();
                            j = 0;
                        }
                    }
                }
                if (matched) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Search for a string.
     * this version performs a Boolean search wherein all words must be found
     */
    public boolean search(String text, int searchOptions) {
        WordNode ent;
        
        children.clear();
        // The opening and closing delimiters become spaces before tokenizing.
        text = text.replace(openChar,' ').replace(closeChar,' ');
        Tokenizer tknizer = new Tokenizer(context);

        children.clear();
        tknizer.setText(text);

        while (tknizer.nextToken()) {
            ent = new WordNode(1, context);
            ent.init(context);
            ent.text = new String(tknizer.chars,tknizer.cursor, tknizer.end - tknizer.cursor);
            
            ent.search(ent.text, searchOptions);
            
            ent.kind = 1;
            children.add(ent);
        }

        return true;
    }


}
