/*
 * Plain holder for a query's text and its phrase, any-word, not-word and sequence parts. It also
 * has helpers that test for blank strings and trim them to null.
 */
package app.dict.format;

public class QueryText {
    public String text;
    public String phrase;
    public String anyWords;
    public String notWords;
    public String sequence;  
    
    public QueryText() {
    }
    
    public QueryText(String text) {
        this.text = text;
    }
    
    public final boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
    
    public final String trimToNull(String str) {
        str = (str != null ? str.trim() : null);
        if ((str != null) && (str.length() == 0)) {
            str = null;
        }
        return str;
    }
    
}
