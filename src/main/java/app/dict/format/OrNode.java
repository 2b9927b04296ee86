/*
 * Or-search node that splits parenthesized text into words and runs a WordNode search for each
 * one. collectHits then unions the index hits of those children. Because collectHits reads the
 * children that search builds, search must run first.
 */
package app.dict.format;

import java.util.ArrayList;
import java.util.List;

public class OrNode extends SearchNode {
    public List children = new ArrayList();

    public OrNode(int knd, DictionaryLoader ctx) {
        super(knd, ctx);
        nodeType = 4;
    }
    
    public boolean collectHits(Bitmap node_hits, Bitmap search_hits) {
        int size = context.info.header.indexEnd + 10;

        // node_hits is sized ten entries past indexEnd and emptied before the children's hits are
        // OR-ed in.
        node_hits.init( size, false, 4);
        node_hits.clear();
        
        Bitmap hits1;
        for (int i  = 0 ; i < children.size(); ++i) {
            hits1 = new Bitmap();
            ((WordNode)children.get(i)).collectHits(hits1,null);
            // A position is kept if any child word hits it.
            node_hits.or(hits1);

            // search_hits collects each child's vocabulary word numbers, not its index positions.
            if (search_hits != null)
                search_hits.or(((WordNode)children.get(i)).hits);
        }

        return node_hits.count > 0;
    }

    /**
     * Search for a string.
     * This version is for 'Or' nodes (i.e. searching on parentheses)
     */
    public boolean search(String text, int searchOptions) {
        children.clear();
        
        // Parentheses become spaces so that the tokenizer sees only the bare words.
        text = text.replace('(',' ').replace(')',' ');
        WordNode ent;
        
        Tokenizer tknizer = new Tokenizer(context);
        tknizer.setText(text);

        children.clear();
        tknizer.setText(text);

        while (tknizer.nextToken()) {
            ent = new WordNode(2, context);
            ent.init(context);
            // Every child gets kind 2, whatever kind this node was built with.
            ent.kind = 2;
            ent.text = new String(tknizer.chars,tknizer.cursor, tknizer.end - tknizer.cursor);
            ent.search(ent.text, searchOptions);
            children.add(ent);
        }
        
        return true;
    }

}
