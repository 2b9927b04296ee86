package app.dict.format;

public class Tokenizer {

	public DictionaryLoader owner;

	public String source;
	public char[] chars;
	public int cursor, end, tokenType, tokenFlags;
	public boolean hasValue;

	public Tokenizer(DictionaryLoader owner) {
		this.owner = owner;
	}

	public final boolean isSpace(char c) {
		return c == '\u0020' || c == '\u0009';
	}

	public final boolean isTerminator(char c) {
		return c == '|' || (c == '\u00a6' && owner.info.encodingMode != 2)
				|| c == '+' || c == '!' || c == '=';
	}

	public boolean isSeparator(char c) {
		if (c == '!' || c == '|' || c == '+' || c == '*'
				|| (c == '\u00a6' && owner.info.encodingMode != 2)
				|| c == '\u0020' || c == 0 || c == '=')
			return false;
		if (c == '\u00a7' || c == '@' || c == '&')
			return true;
		if (owner.info.encodingMode == 2)
			return false;

		WordIndex vocab = owner.vocabulary;
		for (int i = 0; i < vocab.header.charCount; ++i) {
			char w = vocab.charBuffer[i];
			if (w != 0 && w == c)
				return true;
		}

		return false;
	}

	public boolean nextToken() {
		String word;
		boolean found;
		do {
			tokenType = 1;
			cursor = end;
			if (chars[cursor] != 0) {
				// skip spaces and characters that cannot start a token
				while (isSpace(chars[cursor])
						|| (isSeparator(chars[cursor])
								&& chars[cursor] != '-' && chars[cursor] != '\''
								&& chars[cursor] != '(' && chars[cursor] != '"'
								&& chars[cursor] != '['
								&& chars[cursor] != '\u00ab'))
					cursor++;
				if (chars.length == cursor || chars[cursor] == 0) {
					found = false;
				} else {
					end = cursor;

					while (isSpace(chars[end]) || isTerminator(chars[end]))
						end++;
					if (chars[end] == '\u00ab') {
						end = end + 1;
						end = source.indexOf('\u00bb', end);
						tokenType = 2;
						if (end != -1) {
							end += 1;
						} else {
							end = source.length();
						}
					} else if (chars[end] == '"') {
						end = end + 1;
						end = source.indexOf('"', end);
						tokenType = 2;
						if (end != -1) {
							end += 1;
						} else {
							end = source.length();
						}
					} else if (chars[end] == '[') {
						end = end + 1;
						end = source.indexOf(']', end);
						tokenType = 3;
						if (end != -1) {
							end += 1;
						} else {
							end = source.length();
						}
					} else if (chars[end] == '(') {
						end = end + 1;
						end = source.indexOf(')', end);
						tokenType = 4;
						if (end != -1) {
							end += 1;
						} else {
							end = source.length();
						}
					} else {
						while (!isSpace(chars[end])
								&& 0 != chars[end] && !isTerminator(chars[end])
								&& (!isSeparator(chars[end])
										|| chars[end] == '-' || chars[end] == '\''
										|| chars[end] == '.' || chars[end] == ','))
							end++;
					}
					tokenFlags = 1;
					hasValue = false;
					if (chars[cursor] == '=') {
						hasValue = true;
						cursor++;
					}
					if (chars[cursor] == '+') {
						tokenFlags = 2;
						cursor++;
					} else if (chars[cursor] == '!') {
						while (chars[cursor] == '!' || isSpace(chars[cursor]))
							cursor++;
						if (chars[cursor] == '|'
								|| (chars[cursor] == '\u00a6' && owner.info.encodingMode != 2)) {
							tokenFlags = 5;
							cursor++;
						} else
							tokenFlags = 6;
					} else if (chars[cursor] == '|'
							|| (chars[cursor] == '\u00a6' && owner.info.encodingMode != 2)) {
						while (chars[cursor] == '|' || chars[cursor] == '\u00a6'
								&& owner.info.encodingMode != 2
								|| chars[cursor] == ' '
								|| chars[cursor] == '\t')
							cursor++;
						if (chars[cursor] == '!') {
							tokenFlags = 5;
							cursor++;
						} else
							tokenFlags = 3;
					}
					while (isSpace(chars[cursor]))
						cursor++;
					if (chars[cursor] == '=') {
						hasValue = true;
						cursor++;
					}
					while ((isTerminator(chars[cursor])
							|| isSpace(chars[cursor])
							|| (isSeparator(chars[cursor])
									&& chars[cursor] != '-' && chars[cursor] != '\''))
							&& (end - cursor > 0))
						cursor++;
					found = true;
				}
			} else {
				found = false;
			}

			if (!found)
				word = "";
			else
				word = new String(chars, cursor, tokenLength());
		} while ((found && (tokenLength() == 0))
				|| (tokenLength() == 1 && ("*".equals(word) || "-"
						.equals(word) || isSeparator(word.charAt(0)))));
		return found;
	}

	public int tokenLength() {
		return end - cursor;
	}

	public void setText(String source) {
		this.source = source;
		this.chars = new char[source.length() + 1];
		source.getChars(0, source.length(), this.chars, 0);
		chars[source.length()] = '\0';
		cursor = 0;
		end = 0;
		this.tokenType = 1;
	}

	public boolean isParenthesized() {
		return (this.tokenType) == 4;
	}

	public boolean isQuoted() {
		return (this.tokenType) == 2;
	}

	public boolean isBracketed() {
		return (this.tokenType) == 3;
	}
}
