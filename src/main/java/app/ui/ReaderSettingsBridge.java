/*
 * Hands four reader setting strings to JavaScript in a web view through annotated getters. The
 * fields are public and filled from outside; the constructor ignores its bridge argument, and an
 * unset field returns null.
 */
package app.ui;

import android.webkit.JavascriptInterface;

public class ReaderSettingsBridge {
    public String bibleMode;
    public String fontFace;
    public String textSize;
    public String colorSetup;

    public ReaderSettingsBridge(BibleJsBridge bibleJsBridge)
    {
    }

    @JavascriptInterface
    public String getBibleMode() {
        return bibleMode;
    }

    @JavascriptInterface
    public String getColorSetup() {
        return colorSetup;
    }

    @JavascriptInterface
    public String getFontFace() {
        return fontFace;
    }

    @JavascriptInterface
    public String getTextSize() {
        return textSize;
    }
}
