/*
 * Base for search nodes. search fills hits with matching vocabulary word numbers, and collectHits
 * turns those into index hits. init sizes hits by the vocabulary word count and resets text.
 */
package app.dict.format;

public abstract class SearchNode {  
    public Bitmap hits = new Bitmap();
    public String text;
    
    public int kind = 1;
    public int nodeType;
    
    public DictionaryLoader context;

    
    public SearchNode(int knd, DictionaryLoader ctx) {
        kind = knd;
        init(ctx);
    }


    public void init(DictionaryLoader ctx) {
        context = ctx;
        text = "";
        hits.init(context.vocabulary.header.wordCount, false, 2);
    }
    
    public abstract boolean search(String text, int searchOptions);
    
    public abstract boolean collectHits(Bitmap node_hits, Bitmap search_hits);
}
