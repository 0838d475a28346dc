/*
 * APIClient's Gson registers this adapter, so every Boolean it writes becomes a number, and
 * reading accepts both JSON booleans and the numeric or string forms.
 */
package com.jalmetix.jalmetixSDK.sdk.API;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for Boolean: writes 1 or 0, and reads true/false, 1/0, "1"/"0" and "true"/"false".
 * JSON null reads as null; any other value is a JsonParseException.
 */
public class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

	@Override
	public JsonElement serialize(Boolean value, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(value ? 1 : 0);
	}

	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null || json.isJsonNull())
			return null;
		if (json.isJsonPrimitive()) {
			JsonPrimitive p = json.getAsJsonPrimitive();
			if (p.isBoolean())
				return p.getAsBoolean();
			// getAsInt drops any fraction, so 0.7 reads as false while 2 reads as true.
			if (p.isNumber())
				return p.getAsInt() != 0;
			// Trimming lets " 1 " pass; any other text, such as "yes", falls through to the
			// exception.
			String s = p.getAsString().trim();
			if (s.equals("1") || s.equalsIgnoreCase("true"))
				return true;
			if (s.equals("0") || s.equalsIgnoreCase("false"))
				return false;
		}
		throw new JsonParseException("Not a boolean: " + json);
	}

}
