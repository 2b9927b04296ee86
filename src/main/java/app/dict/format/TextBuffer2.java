/*
 * Holds a word's characters with a length count, a bit set of display states (spaced, line break,
 * bold) and link and word metadata. Callers fill it with append or setText, read it through
 * content or toString, and recycle it with reset.
 */
package app.dict.format;

/**
 * Holds characters plus a bit set of display states; the constructors and reset() all start with a
 * wordNumber of 0x3FFFFFFF.
 */
public final class TextBuffer2
{
    private static final int STATE_SPACED = 0x01;
    private static final int STATE_LINE_BREAK = 0x04;
    private static final int STATE_BOLD = 0x80;

    /**
     * Only the first length chars are content; append writes without growing the array, so callers
     * must keep length below chars.length.
     */
    public char[] chars;
    public short flags;
    /** Link mark: 1 opens a link, 3 closes it, 4 does both. */
    public int type;
    public int wordNumber;

    public int state;
    public short length;

    public TextBuffer2()
    {
        this.state = 0;
        this.length = 0;
        this.wordNumber = 0x3FFFFFFF;

        chars = new char[18];
    }

    public TextBuffer2(char[] chars)
    {
        this.chars = chars;
        this.wordNumber = 0x3FFFFFFF;
    }

    public void append(char ch)
    {
        chars[length++] = ch;
    }

    public String content()
    {
        return new String(chars, 0, length);
    }

    public boolean isSpaced()
    {
        return (state & STATE_SPACED) != 0;
    }

    @Override
    public Object clone()
    {
        // The copy gets its own char array, so later appends to either buffer leave the other
        // unchanged.
        TextBuffer2 buf = new TextBuffer2(chars.clone());
        buf.wordNumber = wordNumber;
        buf.length = length;
        buf.state = state;
        buf.flags = flags;
        buf.type = type;
        return buf;
    }

    public boolean isBold()
    {
        // The > 0 test holds because STATE_BOLD (0x80) is far below the int sign bit.
        return (state & STATE_BOLD) > 0;
    }

    public boolean isEmpty()
    {
        return chars == null || length == 0;
    }

    public boolean isLineBreak() {
        return (state & STATE_LINE_BREAK) != 0;
    }

    public void reset()
    {
        // Only arrays grown past 18 are replaced; an array of 18 or fewer, such as one handed to
        // the char[] constructor, is kept.
        if (chars.length > 18)
        {
            chars = new char[18];
        }

        this.flags = 0;
        this.type = 0;
        this.state = 0;
        this.length = 0;
        this.wordNumber = 0x3FFFFFFF;
    }
    public void setSpaced(boolean spaced)
    {
        if (spaced)
        {
            state |= STATE_SPACED;
            // The space is written just past the content and length is not advanced, so content()
            // leaves it out.
            if (length < chars.length)
                chars[length] = ' ';
        }
        else
        {
            state &= ~STATE_SPACED;
        }
    }

    public void setText(String text)
    {
        // Capacity is the text length plus 20, so "abc" gives a 23-char array with length 3;
        // state, flags and type are left as they were.
        chars = new char[20 + (length = (short) text.length())];
        for (int i = 0; i < text.length(); i++)
        {
            chars[i] = text.charAt(i);
        }
        wordNumber = 0x3FFFFFFF;
    }

    @Override public String toString() {
        return content();
    }
}
