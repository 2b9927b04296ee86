/*
 * Turns query text into a list of search nodes. Each token gets a kind from its token level and
 * has its outer quote, bracket and parenthesis marks stripped. It then becomes a node type chosen
 * by how the token was delimited. A token that duplicates an existing node is dropped, and when
 * perform is set each new node searches at once. nodes keeps growing across calls.
 */
package app.dict.format;

import lib.text.token.util.TokenLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SearchParser {
	public static Logger log = Logger.getLogger(SearchParser.class.getName());
	
	public DictionaryLoader context;
	
	/** list of nodes in the current search **/
	public List nodes = new ArrayList();

	
	public SearchParser(DictionaryLoader ctx) {
		context = ctx;
	}
	
	
	public final void parse(String text, int initialKind, int searchFlags, boolean perform) {
		// Null text leaves nodes unchanged.
		if (text == null) return;
		
		Tokenizer tknizer = new Tokenizer(context);
		tknizer.setText(text);
	    while (tknizer.nextToken()) {

	        // parse the token for search directives
	        int level = TokenLevel.levelOf(tknizer.tokenFlags);
	        int kind;
	        // Level 0 takes initialKind and levels 1 to 3 keep their number. Level 4 gives kind 5
	        // and level 5 gives kind 4. Any other level throws.
	        switch (level) {
                case 0:
                	kind = initialKind; 
                	break;
                
	           	case 1:
                 	kind = 1;
                 	break;
	           		
                case 2: 
                	kind = 2;    
                	break;
                	
                case 3:       
                	kind = 3; 
                	break;
                
                case 4: 
                	kind = 5; 
                	break;
                
                case 5: 
                	kind = 4; 
                	break;
                	
                default:
                	throw new IllegalStateException();
	        }
	
	        // see if the text seems to be structured at all
	        boolean cs = tknizer.hasValue;

	        // trim the text
            int length = tknizer.tokenLength();
            char[] chars = tknizer.chars;
            int cursor = tknizer.cursor;
            
            // Leading quote, '[', '(' and left guillemet marks are dropped, then trailing ')',
            // ']', quote and right guillemet marks. For example, ["word") becomes word.
            while (length > 0 && (chars[cursor] == '\"' ||
                   chars[cursor] == '[' ||
                   chars[cursor] == '(' ||
                   chars[cursor] == '\u00AB')) {
                --length;
                ++cursor;
            }
            String text2 = new String(chars,cursor,length);
            while (text2.length() > 0) {
                char ch = text2.charAt(text2.length()-1);
                if (ch == ')' || ch == ']' || 
                    ch == '\"' || ch == '\u00BB') {
                    text2 = text2.substring(0,text2.length()-1);
                } else {
                    break;
                }
            }
            
	        boolean addnode = true;
		    // A token is a duplicate when kind and trimmed text match an existing node. Its
		    // delimiter must also agree with that node's type: 2 for quoted, 3 for bracketed, 4
		    // for parenthesized.
		    for (int i  = 0 ; i < nodes.size(); ++i) {
		        if (kind == ((SearchNode)nodes.get(i)).kind &&
		            text2.equals(((SearchNode)nodes.get(i)).text) &&
		            tknizer.isQuoted() == (((SearchNode)nodes.get(i)).nodeType == 2) &&
		            tknizer.isBracketed() == (((SearchNode)nodes.get(i)).nodeType == 3) &&
		            tknizer.isParenthesized() == (((SearchNode)nodes.get(i)).nodeType == 4)) {
		            addnode = false;
		            break;
		        }
		    }
		    
		    if (addnode) {
		        log.fine("GSEAdvancedSearch::_parse addnode " + text2 +
		                 " p=" + tknizer.isQuoted() +
		                 " s=" + tknizer.isBracketed() +
		                 " pa=" + tknizer.isParenthesized() +
		                 " cs=" + cs);
		        
		        SearchNode node;
		        if (tknizer.isQuoted()) {
		            node = new ProximityNode(kind, context);
		        }
		        else if (tknizer.isBracketed()) {
		            node = new BracketedProximityNode(kind, context);
		        }
		        else if (tknizer.isParenthesized()) {
		            node = new OrNode(kind, context);
		        }
		        else if (cs) {
		            node = new PhraseNode(kind, context);
		        }
		        else {
		            node = new WordNode(kind, context);
		        }
		        
		        // text is set even when perform is false, because the duplicate check above
		        // compares it.
		        node.text = text2;
		        
		        if (perform)
		            node.search(text2, searchFlags);
		        
		        nodes.add(node);
		    }
	    }
	}
	
}
