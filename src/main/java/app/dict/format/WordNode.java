/*
 * Word node. search turns a word or wildcard pattern into vocabulary word numbers in hits.
 * collectHits maps each hit word to its index positions by decoding that word's packed hit list,
 * read from the search index stream. Plain words, trailing-only wildcards and other wildcards each
 * take a different lookup path through the vocabulary.
 */
package app.dict.format;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WordNode extends SearchNode {
    public static Logger log = Logger.getLogger(WordNode.class.getName());
    
    public WordNode(int knd, DictionaryLoader ctx) {
       super(knd, ctx);
       nodeType = 1; 
    }
    
    public boolean collectHits(Bitmap node_hits, Bitmap search_hits) {
        DictionaryLoader ctx = context;
        
        // node_hits is sized to indexEnd and emptied, so that it holds only this node's positions.
        node_hits.init(ctx.info.header.indexEnd, false, 4);
        node_hits.clear();
        // search_hits receives word numbers, not positions.
        if (search_hits != null)
            search_hits.or(hits);
        
        // Convert the list of words hit to a list of indexes
        Bitmap tmphits = new Bitmap(context.info.header.indexEnd);
        
        // For each hit word, its positions are decoded into tmphits, which is reused for every
        // word, and OR-ed into node_hits.
        for (int p1 = hits.first(); p1 != -1; p1 = hits.next(p1 + 1)) {
            getIndex(ctx, p1, tmphits);
            node_hits.or(tmphits);
        }
        
        // The result is true even when no position was found.
        return true; 
    }

    /**
     * Reads the hit list of word idx from the hitmap and decodes it into result. It does nothing
     * when hitmapBytes is null.
     */
    private void getIndex(DictionaryLoader ctx, int idx, Bitmap result) {
        int maxidx = ctx.info.header.indexEnd;
        SearchIndex si = ctx.searchIndex;
        if (si.hitmapBytes != null) {
            
            // With a stream present, idx must be below the vocabulary word count or a
            // CodecException is thrown.
            if ((idx >= si.vocabulary.header.wordCount) && (si.stream != null)) {
                throw new CodecException("IDS_IERR_HMPLOOKUP");
            } 

            int wi = si.vocabulary.header.base + idx; 
            // hitmapBytes holds little-endian 16-bit offsets, two bytes per word. Entry wi marks
            // where the word's data starts and entry wi+1 where it ends. For example, bytes 0x10,
            // 0x02 give 0x10 + 0x200 = 528.
            int i1 = wi*2,i2 = (wi+1)*2;
            int num = (si.hitmapBytes[i1] & 0xFF) + ((si.hitmapBytes[i1+1] & 0xFF) << 8);
            int num2 = (si.hitmapBytes[i2] & 0xFF) + ((si.hitmapBytes[i2+1] & 0xFF) << 8);
            // Offsets are only 16 bits, so a list crossing a 64K boundary gives num2 < num. Adding
            // 0x10000 restores the length. For example, 0x0010 - 0xFFF0 + 0x10000 = 32.
            int dsiz = num2 - num;
            if (dsiz < 0) dsiz += 0x10000;
            
            // buf is one byte longer than the data read. decode is given the full size.
            int size = dsiz + 1;
            byte[] buf = new byte[size];
            // Each nonzero boundary that wi has reached adds one 64K step to the start. The
            // boundary list ends at the first zero. For example, with boundaries [100, 250, 0] and
            // wi 260, seekstart grows by 0x20000.
            int seekstart = si.info.header.auxOffsets[0] + num;
            // this loop accounts for more than 64K puzzle indices in the 
            // hitmap format...
            if (si.hitmapInt != null) {
                for (int j = 0; 
                        si.hitmapInt[j] != 0 && wi >= si.hitmapInt[j]; j++) {
                    seekstart += 0x10000;
                }
            }
            else {
                for (int j = 0; 
                        si.hitmapShort[j] != 0 && wi >= si.hitmapShort[j]; j++) {
                    seekstart += 0x10000;
                }
            }
            try {
                si.stream.seek(seekstart);
                // An empty list reads nothing, and buf stays all zero.
                if (dsiz > 0) {
                    si.stream.raf.readFully(buf,0,Math.min(dsiz,buf.length));
                }
            } catch (Exception ex) {
                // Seek and read failures are wrapped in CodecException.
                throw new CodecException(ex);
            } 
            // Decoding takes compression, bit width and base from the index header, with maxidx as
            // the upper bound.
            result.decode(buf, size, 1, si.info.header.compression, si.info.header.indexEnd,
                    si.info.header.hitBits, si.info.header.hitBase, maxidx);
        }
    }

    public boolean search(String word, int searchOptions) {
            SearchIndex si;
            WordIndex vocab;
            boolean isWildcard;

            text = word;
            if (log.isLoggable(Level.FINER)) {
                log.finer("SearchVocab " + word);
            }

            byte[] srchstringu = null;
            try {
                // Matching compares the ISO-8859-1 bytes of the text.
                srchstringu = text.getBytes("iso-8859-1");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("unsupported",ex);
            }
            // hits is cleared so that repeated searches do not accumulate.
            hits.clear();


            si = context.searchIndex;
            vocab = context.vocabulary;

            if (si == null) {
        	throw new RuntimeException("not indexed");
            }

            // A '*' or '?' anywhere in the text makes it a wildcard search.
            if (text.contains("*")
                        || text.contains("?")) {
                    isWildcard = true;
            }
            else {
                isWildcard = false;
            }


            byte[] wbuf = new byte[100] ;
            boolean simplewildcard;
            int wn ;
            if (log.isLoggable(Level.FINER)) {
                log.finer("  wildcard=" + isWildcard);
            }
            if (isWildcard == false) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("  plainsearch");
                        }
                        // searchWord gives a starting word number, and a negative result means no
                        // hits. Consecutive words are hit while matchWords, with its first flag
                        // false, returns 2. The first mismatch stops the loop.
                        wn = vocab.searchWord(text, new int[1]);
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("  plainsearch wn=" + wn);
                        }
                        while (wn >= 0) {
                            int len = vocab.readWord(wn,wbuf);
                            int ret = vocab.matchWords(srchstringu, srchstringu.length,
                            			wbuf, len, 
                            			false,
                            			false, 
                            			false);
                            if(ret == 2) {
                                    hits.set(wn,true);
                            } else {
                                break;
                            }
                            wn+=1;
                         }
                }
                else {
                    // a simple wildcard starts with a normal character and has
                    // no normal character after the first wildcard
                    simplewildcard = false;
                    // A simple wildcard starts with a normal character and has no normal character
                    // after its first wildcard. For example, "lov*" and "lo*?" are simple, while
                    // "l?ve" and "*ove" are not.
                    if (text.length() > 0 && text.charAt(0) != '?' && text.charAt(0) != '*') {
                        simplewildcard = true;
                        boolean f = false;
                        for (int csz = 0 ; csz < text.length() ; csz++) {
                            if (text.charAt(csz) == '?' || text.charAt(csz) == '*') {
                                f = true;
                            }
                            else if (f) {
                                simplewildcard = false;
                                break ;
                            }
                        }
                    }
                    
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("  simplewildcard=" + simplewildcard);
                    }
                    
                    if (simplewildcard == false) {
                        // Each round searches from sum+1 to the last word and records the first
                        // match. The next round starts just past that match. For example, with
                        // matches at 5 and 9, start 0 finds 5, start 6 finds 9, and start 10 finds
                        // none, which ends the loop.
                        int sum = -1;
                        while (true) {
                            // find the next matching word at or after sum+1
                            int start = sum + 1;
                            int last = vocab.header.wordCount;
                            wn = -1;
                            // Once start reaches wordCount, a warning is logged and wn stays -1,
                            // which ends the loop.
                            if (start != last) {
                                byte[] srch;
                                try {
                                    srch = text.getBytes("iso-8859-1");
                                } catch (UnsupportedEncodingException ex) {
                                    throw new IllegalStateException("internal", ex);
                                }
                                last--;
                                int pos = vocab.binarySearch(text, start, last, vocab.dictionary.encodingMode != 2);
                                if (pos < 0) {
                                    // A negative binarySearch result is turned back into its
                                    // insertion point, and the forward scan begins there.
                                    pos = -pos - 1;
                                }
                                for (; pos <= last; pos++) {
                                    byte[] wordBuf = new byte[60];
                                    int len = vocab.readWord(pos, wordBuf);
                                    // With the first flag true, matchWords is asked for a wildcard
                                    // match. The scan stops at the first word that returns 2.
                                    if (vocab.matchWords(srch, srch.length, wordBuf, len, true, false, false) == 2) {
                                        if (WordIndex.log.isLoggable(Level.FINER)) {
                                            WordIndex.log.finer("      FindWordStartAtIdx RET=" + pos + " str=" + text + " start=" + start
                                                    + " exact=false");
                                        }
                                        wn = pos;
                                        break;
                                    }
                                }
                                if (wn < 0 && WordIndex.log.isLoggable(Level.FINER)) {
                                    WordIndex.log.finer("      FindWordStartAtIdx notfound");
                                }
                            } else {
                                WordIndex.log.warning("findwordstartatidx with startAtIndex=" + start);
                            }
                            sum = wn;
                            if (wn < 0) {
                                break;
                            }
                            hits.set(wn, true);
                        }
                    }
                    else {
                        // In the simple case, searchWord positions at the first candidate. The
                        // matching run is then extended forward.
                        wn = vocab.searchWord(text,new int[1]);
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("  wn=" + wn);
                        }
                        
                        if (wn > 0) {
                            int len = vocab.readWord(wn,wbuf);
                            int ret = vocab.matchWords(srchstringu, srchstringu.length,
                                                wbuf, len, 
                                                true,
                                                false, 
                                                false);

                            if (ret == 2) {
                                if (log.isLoggable(Level.FINER)) {
                                    log.finer("  found,wordmatch == 2 ");
                                }
                                int wb1 = wn;
                                int lastMatch = wn;
                                // The run grows while the next word reads with a positive length
                                // and still matches. For example, with wn 40, where 41 and 42
                                // match but 43 does not, lastMatch is 42 and words 40 to 42 are
                                // hit.
                                while (true) {
                                    int next = lastMatch + 1;
                                    int nextLen = vocab.readWord(next, wbuf);
                                    if (log.isLoggable(Level.FINER)) {
                                        log.finer("  moving " + wb1 + "..." + lastMatch + " wn=" + next + " wbuf=" + wbuf);
                                    }
                                    if (nextLen <= 0 || vocab.matchWords(srchstringu, srchstringu.length,
                                            wbuf, nextLen, true, false, false) != 2) {
                                        break;
                                    }
                                    lastMatch = next;
                                }
                                int rangeCount = lastMatch - wb1 + 1;
                                for (int k = 0; k < rangeCount; k++) {
                                    hits.set(wb1 + k, true);
                                }
                            } // end if found == 2
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("  done0 nodehits=" + hits.count);
                            }
                        }
                        else {
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("  notfound");
                            }
                        }
                    }
                }
            
            // The result is true when any vocabulary word was hit.
            return hits.count > 0;
    }

}
