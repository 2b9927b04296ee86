/*
 * Immutable verse data handed to JavaScript: each getter returns one field set in the constructor,
 * which ignores its bridge argument. isUnderlined returns the boolean as the string "true" or
 * "false", not as a boolean.
 */
package app.ui;

import android.webkit.JavascriptInterface;

public class VerseBridge {
    public final String bcv;
    public final String plink;
    public final boolean underlined;
    public final String text;

    public VerseBridge(BibleJsBridge bibleJsBridge, String bcv, String plink, boolean underlined, String text)
    {
        this.bcv = bcv;
        this.plink = plink;
        this.underlined = underlined;
        this.text = text;
    }

    @JavascriptInterface
    public String getBcv() {
        return bcv;
    }

    @JavascriptInterface
    public String getPlink() {
        return plink;
    }

    @JavascriptInterface
    public String getText() {
        return text;
    }

    @JavascriptInterface
    public String isUnderlined() {
        return String.valueOf(underlined);
    }
}
