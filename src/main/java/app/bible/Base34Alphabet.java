/*
 * Holds a fixed 34-character lookup table and finds a character's position in it.
 */
package app.bible;

public class Base34Alphabet {

    public static final char[] alphabet = {
        '9','A','B','C','4','5','6','7','8','0',
        'W','X','Y','Z','E','F','G','H',
        'T','U','V','1','K',
        '3','D','I','M','N','P','Q','R','S','J',
        '2',
      };

    public static int indexOfChar(final int ch) {
      for (int i = 0; i < alphabet.length; i++) {
        if (ch == alphabet[i]) {
          return i;
        }
      }

      // A character not in the table gives 255, found by a linear scan.
      return 255;
    }
}
