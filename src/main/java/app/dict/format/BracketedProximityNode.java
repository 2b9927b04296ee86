/*
 * A ProximityNode with node type 3 that matches in order and is delimited by square brackets.
 */
package app.dict.format;

public class BracketedProximityNode extends ProximityNode {
    public BracketedProximityNode(int knd, DictionaryLoader ctx) {
        super(knd, ctx);
        nodeType = 3;
        ordered = true;
        openChar = '[';
        closeChar = ']';
    }
    
}
