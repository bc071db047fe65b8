/*
 * Small Gson helpers of the chat server: reading optional members of JSON objects sent by the app
 * (absent or null = null) and writing replies.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

final class Json {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	/** Drops null members (like the app's own Gson), used for what is sent over the IM link. */
	static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();

	private Json() {
	}

	/** A member as a string (numbers and booleans as their text); null when absent or JSON null. */
	static String str(JsonObject o, String key) {
		if (o == null)
			return null;
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			return null;
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int integer(JsonObject o, String key, int dflt) {
		String v = str(o, key);
		if (v == null)
			return dflt;
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static boolean eq(JsonObject a, JsonObject b, String key) {
		return Objects.equals(str(a, key), str(b, key));
	}

	/** Parses an object; null when the text is empty or not a JSON object. */
	static JsonObject object(String text) {
		if (text == null || text.trim().isEmpty())
			return null;
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Parses any JSON value; null when the text is empty or not JSON. */
	static JsonElement parse(String text) {
		if (text == null || text.trim().isEmpty())
			return null;
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
