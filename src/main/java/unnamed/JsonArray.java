/*
 * Holds a parsed JSON array as a Vector of values, using a JsonObject as the tokenizer whose
 * nextClean, back and nextValue drive the parse.
 */
package unnamed;

import java.util.Vector;

public final class JsonArray
{
	private Vector items;


	public JsonArray()
	{
		this.items = new Vector();
	}


	public JsonArray(JsonObject x)
			throws Exception
	{
		this();

		if (x.nextClean() != '[')
			throw x.syntaxError("A JSONArray text must start with '['");
		if (x.nextClean() == ']')
		{
			return;
		}
		x.back();
		label73:
		while (true)
		{
			// A comma where a value is expected stands for a missing element, which is stored as
			// null.
			if (x.nextClean() == ',')
			{
				x.back();
				this.items.addElement(null);
			}
			else
			{
				x.back();
				this.items.addElement(x.nextValue());
			}
			switch (x.nextClean())
			{
				case ',':
				// Semicolons also separate values, and a separator just before ']' ends the array.
				case ';':
					if (x.nextClean() == ']')
					{
						break label73;
					}
					x.back();
					break;
				case ']':
					break label73;
				default:
					throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}


	public JsonArray(String source)
			throws Exception
	{
		this(new JsonObject(source));
	}


	public final Object get(int index)
			throws Exception
	{
		var object = index >= 0 && index < this.items.size() ? this.items.elementAt(index) : null;
		// A null element and an out-of-range index both throw.
		if (object == null)
			throw new Exception("JSONArray[" + index + "] not found.");
		return (object);
	}


	public final int length()
	{
		return (this.items.size());
	}
}
