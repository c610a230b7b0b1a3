/*
 * Parses lenient JSON-like text and serves lookups on the result. One class acts both as a cursor,
 * moving position over source through the next* helpers, and as a parsed value: an object keeps
 * entries in map, and parse keeps a top-level array in list. Objects are read by recursing through
 * the cursor-reading constructor, and nested arrays are rejected.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// A JSON-to-memory thing.
public final class JsonObject {

	/**
	 * Values are Strings or nested JsonObjects, the only kinds nextValue returns.
	 */
	private Hashtable map;
	private String source;
	private int position;
	/**
	 * Null until parse runs, so size and getElement need parse first.
	 */
	private Vector list;

	public JsonObject() {
		this.map = new Hashtable();
	}

	private JsonObject(JsonObject json) throws Exception {
		this();

		// Reads one object from the cursor. A key, which is the toString of any value, may be
		// followed by ':', '=' or '=>'. Entries are separated by ',' or ';', a separator just
		// before '}' is accepted, and a repeated key keeps its last value.
		if (json.nextClean() != '{') {
			throw json.syntaxError("ERR:0");
		}
		while (true) {
			char c = json.nextClean();
			switch (c) {
			case 0:
				throw json.syntaxError("ERR:1");

			case '}':
				return;

			default:
				json.back();
				String key = json.nextValue().toString();
				c = json.nextClean();
				if (c == '=') {
					if (json.next() != '>') {
						json.back();
					}
				} else if (c != ':') {
					throw json.syntaxError("ERR:2");
				}

				Object value = json.nextValue();
				if (key == null) {
					throw new Exception("Null key.");
				}

				if (value != null) {
					map.put(key, value);
				} else {
					map.remove(key);
				}

				switch (json.nextClean()) {
				case ';':
				case ',':
					if (json.nextClean() == '}') {
						return;
					}

					json.back();
					break;

				case '}':
					return;

				default:
					throw json.syntaxError("ERR:3");
				}
			}
		}
	}

	JsonObject(String json) {
		this.position = 0;
		this.source = json;
	}

	public final Object getObject(String key) {
		Object obj;
		if (key == null) {
			obj = null;
		} else {
			obj = map.get(key);
		}
		// A missing key, or a null one, throws rather than returning null.
		if (obj == null) {
			throw uncheckedThrow(new Exception("JSONObject not found."));
		}
		return obj;
	}

	/**
	 * The value under key as text; a missing key throws like getObject.
	 */
	public final String getString(String key) {
		return getObject(key).toString();
	}

	public final void parse(String json) {
		// The text must start with '['. An empty slot, like the first in '[,1]', stores null,
		// which getElement then reports as not found; a trailing separator before ']' is allowed.
		try {
			JsonObject list = new JsonObject(json);
			this.list = new Vector();
			if (list.nextClean() != '[') {
				throw list.syntaxError("ERR:4");
			}

			if (list.nextClean() != ']') {
				list.back();
				while (true) {
					if (list.nextClean() == ',') {
						list.back();
						this.list.addElement(null);
					} else {
						list.back();
						this.list.addElement(list.nextValue());
					}
					switch (list.nextClean()) {
					case ',':
					case ';':
						if (list.nextClean() == ']') {
							return;
						}

						list.back();
						break;

					case ']':
						return;

					default:
						throw list.syntaxError("ERR:5");
					}
				}
			}
		} catch (Exception e) {
			throw uncheckedThrow(e);
		}
	}

	public final Object getElement(int index) {
		Object obj;
		if (index < 0 || index >= this.list.size()) {
			obj = null;
		} else {
			obj = this.list.elementAt(index);
		}
		if (obj == null) {
			throw uncheckedThrow(new Exception(new StringBuffer().append("JSONArray[").append(index).append("] not found.")
					.toString()));
		}
		return obj;
	}

	public final int size() {
		return this.list.size();
	}

	void back() {
		if (this.position > 0) {
			this.position--;
		}
	}

	private char next() {
		char c;
		// At the end, returns 0 without advancing; callers treat 0 as end of input.
		if (this.position < this.source.length()) {
			c = this.source.charAt(this.position);
			this.position++;
			return c;
		}
		c = 0;
		return c;
	}

	private String nextChars(int length) throws Exception {
		// Reads the hex digits after a u or x escape; throws when start + length is not below the
		// source length.
		int start = this.position;
		int end = start + length;
		if (end >= this.source.length()) {
			throw syntaxError("Substring bounds error");
		}

		this.position += length;
		return this.source.substring(start, end);
	}

	// Skips whitespace and /* */, // and # comments.
	char nextClean() throws Exception {
		// Returns the first character above space, or 0 at end. A '/' that starts no comment is
		// returned with the next character left unread, and an unclosed block comment throws.
		char c;
		while (true) {
			c = next();
			if (c == '/') {
				switch (next()) {
				case '*':
					while (true) {
						c = next();
						if (c == 0) {
							throw syntaxError("Unclosed comment.");
						}
						if (c == '*') {
							if (next() == '/') {
								break;
							}
							back();
						}
					}
					continue;

				case '/':
					while ((c = next()) != '\n' && c != '\r' && c != 0) {
					}
					continue;

				default:
					back();
					return '/';
				}
			}

			if (c == '#') {
				while ((c = next()) != '\n' && c != '\r' && c != 0) {
				}
				continue;
			}

			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	Object nextValue() throws Exception {
		StringBuffer sb;
		// Quoted strings may use either quote and end only at the same one; a raw line break or
		// end of input inside throws, and an unknown escape keeps the escaped character.
		char c = nextClean();
		switch (c) {
		case 34:
		case 39:
			char quote = c;
			sb = new StringBuffer();
			while (true) {
				c = next();
				switch (c) {
				case 0:
				case 10:
				case 13:
					throw syntaxError("Unterminated string");
				case 92:
					c = next();
					switch (c) {
					case 98:
						sb.append('\b');
						continue;

					case 116:
						sb.append('\t');
						continue;

					case 110:
						sb.append('\n');
						continue;

					case 102:
						sb.append('\f');
						continue;

					case 114:
						sb.append('\r');
						continue;

					case 117:
						sb.append((char) Integer.parseInt(nextChars(4), 16));
						continue;

					case 120:
						sb.append((char) Integer.parseInt(nextChars(2), 16));
						continue;

					default:
						sb.append(c);
						continue;
					}

				default:
					if (c == quote) {
						return sb.toString();
					}

					sb.append(c);
					continue;
				}
			}

		case 123:
			back();
			return new JsonObject(this);

		case 91:
			throw new Exception("ERR:6");

		default:
			sb = new StringBuffer();
			// A bare token runs until a control character or a delimiter, which is left unread;
			// the trimmed text comes back as a String, so numbers stay unconverted.
			while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
				sb.append(c);
				c = next();
			}
			back();

			String res = sb.toString().trim();
			if (res.equals("")) {
				throw syntaxError("Missing value.");
			}

			return res;
		}
	}

	Exception syntaxError(String message) {
		return new Exception(new StringBuffer().append(message).append(toString()).toString());
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable thrown) throws T {
		// The declared return type lets callers write throw uncheckedThrow(...) so flow analysis
		// ends there; the method never returns.
		throw (T) thrown;
	}
}
