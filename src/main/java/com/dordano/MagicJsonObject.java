/*
 * Wraps a Gson JsonObject as a Map of String to Object, with typed getters that fall back to a
 * default when a member is missing or JSON null. Some getters also take a fallback object that is
 * checked one level deep. get converts members into MagicJsonArray, MagicJsonObject, Number,
 * Boolean or String, and put maps supported values back into JSON. Wrappers share nodes with the
 * tree they came from, so writes through them change this object. findById searches the whole tree
 * depth-first for a matching "id" member.
 */
package com.dordano;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MagicJsonObject implements Map<String, Object> {
	static String TAG = "Dordano::MagicJsonObject";

	/**
	 * Underlying tree that every getter reads and that put, remove and clear change.
	 */
	JsonObject object;

	public MagicJsonObject() {
		object = new JsonObject();
	}

	public MagicJsonObject(JsonObject object) {
		this.object = object;
	}


	/**
	 * The source text must be a JSON object; otherwise getAsJsonObject throws.
	 */
	public MagicJsonObject(String src) {
		JsonParser parser = new JsonParser();
		object = parser.parse(src).getAsJsonObject();
	}

	public MagicJsonObject(InputStream stream) {
		JsonParser parser = new JsonParser();
		// The reader uses the platform default charset, and the stream is left open for the caller
		// to close.
		object = parser.parse(new InputStreamReader(stream)).getAsJsonObject();
	}


	public String getString(String name, String defaultValue) {
		return getString(name, defaultValue, null);
	}

	/**
	 * Lookup order is own value, then the fallback's value, then the default; for example,
	 * {"size":null} with fallback {"size":"12"} returns "12". The fallback is read without its own
	 * fallback, so only one level is checked.
	 */
	public String getString(String name, String defaultValue, MagicJsonObject fallback) {
		JsonElement val = object.get(name);
		if (val != null && !val.isJsonNull()) {
			defaultValue = val.getAsString();
		} else if (fallback != null) {
			defaultValue = fallback.getString(name, defaultValue);
		}
		return defaultValue;
	}

	public float getFloat(String name, float defaultValue) {
		return getFloat(name, defaultValue, null);
	}

	public float getFloat(String name, float defaultValue, MagicJsonObject fallback) {
		JsonElement val = object.get(name);
		if (val != null && !val.isJsonNull()) {
			// A string that is not numeric makes getAsFloat throw.
			defaultValue = val.getAsFloat();
		} else if (fallback != null) {
			defaultValue = fallback.getFloat(name, defaultValue);
		}
		return defaultValue;
	}

	public float getDips(String name, float defaultValue, Context context) {
		return getDips(name, defaultValue, null, context);
	}

	public float getDips(String name, float defaultValue, MagicJsonObject fallback, Context context) {
		float val = getFloat(name, defaultValue, fallback);
		// Converts dp to pixels for the display density, truncates to int, and returns it as a
		// float; for example, 10.5 dp at density 1.5 gives 15.75, which becomes 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, context.getResources().getDisplayMetrics());
	}

	public int getInt(String name, int defaultValue) {
		JsonElement val = object.get(name);
		return (val != null && !val.isJsonNull()) ? val.getAsInt() : defaultValue;
	}
	public int getInt(String name, int defaultValue, MagicJsonObject fallback) {
		JsonElement val = object.get(name);
		// Unlike getString and getFloat, this overload uses fallback without a null check, so it
		// must be non-null whenever the member is missing.
		return (val != null && !val.isJsonNull()) ? val.getAsInt() : fallback.getInt(name, defaultValue);
	}
	public long getLong(String name, int defaultValue) {
		JsonElement val = object.get(name);
		// The int default is widened to long.
		return (val != null && !val.isJsonNull()) ? val.getAsLong() : defaultValue;
	}

	public int getColor(String name, int defaultColor, Context context) {
		String value = getString(name, null);
		// defaultColor is a color resource id used only when the value is missing or empty;
		// otherwise the string is parsed, so "#FF0000" gives 0xFFFF0000, and an unparsable string
		// throws.
		return (value == null || value.isEmpty()) ? context.getResources().getColor(defaultColor) : Color.parseColor(value);
	}

	public int getColor(String name, String defaultString) {
		String value = getString(name, defaultString);
		// The default string is parsed too, so it must be a valid color when the member is
		// missing.
		return Color.parseColor(value);
	}

	public MagicJsonArray getArray(String name) {
		// A missing member returns a fresh empty array that is not attached to this object, so
		// adding to it does not change this object.
		return getArray(name, new MagicJsonArray());
	}
	public MagicJsonArray getArray(String name, MagicJsonArray def) {
		JsonElement val = object.get(name);
		if (val != null && !val.isJsonNull()) {
			if (val.isJsonArray()) {
				def = new MagicJsonArray(val.getAsJsonArray());
			} else {
				// A member of the wrong type is logged and treated like a missing one.
				Log.w(TAG, "asked for array " + name + " but is not array.");
			}
		}
		return def;
	}

	/**
	 * Never returns null; a missing member or one of the wrong type yields a detached empty
	 * object.
	 */
	public MagicJsonObject getObject(String name) {
		JsonElement val = object.get(name);
		MagicJsonObject object;
		if (val != null && !val.isJsonNull()) {
			if (!val.isJsonObject()) {
				Log.w(TAG, "asked for object " + name + " but is not object.");
				object = new MagicJsonObject();
			} else {
				object = new MagicJsonObject(val.getAsJsonObject());
			}
		} else {
			object = new MagicJsonObject();
		}
		return object;
	}


	/**
	 * Searches depth-first, first this object and then each member's arrays and objects in key
	 * order; for example, {"id":"a","items":[{"id":"b"}]} with "b" returns the inner object. A
	 * null fragment returns this object.
	 */
	public MagicJsonObject findById(String fragment) {
		MagicJsonObject look = this;
		if (fragment == null)
			return look;

		// A missing id reads as "", so an empty fragment matches the first object that has no id.
		String id = getString("id", "");
		if (id.equals(fragment))
			return look;

		for (String key : keys()) {
			JsonElement element = object.get(key);
			MagicJsonArray array;
			if (element.isJsonArray()) {
				array = new MagicJsonArray(element.getAsJsonArray());
				look = array.findById(fragment);
				if (look != null)
					return look;
			}
			if (element.isJsonObject()) {
				look = new MagicJsonObject(element.getAsJsonObject()).findById(fragment);
				if (look != null)
					return look;
			}
		}
		return null;
	}


	public boolean getBoolean(String name, boolean defaultValue) {
		JsonElement val = object.get(name);
		return (val != null && !val.isJsonNull()) ? val.getAsBoolean() : defaultValue;
	}

	/**
	 * Keys come back in the underlying object's iteration order as a new list, so changing the
	 * list does not affect the object.
	 */
	public ArrayList<String> keys() {
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<Map.Entry<String, JsonElement>> iterator = object.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			keys.add(entry.getKey());
		}
		return keys;
	}
	public void clear() {
		// The tree is replaced instead of emptied, so anyone still holding the old JsonObject
		// keeps its contents.
		object = new JsonObject();
	}

	/**
	 * Values are compared in the converted form that get returns.
	 */
	public boolean containsValue(Object value) {
		for (String key : keys()) {
			Object val = get(key);
			if (value == null ? val == null : value.equals(val))
				return true;
		}
		return false;
	}

	public Set<Map.Entry<String,Object>> entrySet() {
		// The set is a snapshot; changing it does not write back to the object.
		Set<Map.Entry<String,Object>> entrySet = new HashSet<Map.Entry<String, Object>>();
		for (Map.Entry<String,JsonElement> entry : object.entrySet()) {
			entrySet.add(new AbstractMap.SimpleEntry<String, Object>(
				entry.getKey(),
				get(entry.getKey())
			));
		}
		return entrySet;
	}

	public boolean isEmpty() {
		return object.entrySet().isEmpty();
	}

	public Set<String> keySet() {
		Log.e(TAG, "called unimplemented keyset");
		throw new RuntimeException("keySet not implemented");
	}
	public void putAll(Map<? extends String, ? extends Object> map) {
		Log.e(TAG, "called unimplemented putall");
		throw new RuntimeException("putAll not implemented");
	}
	public Object remove(Object key) {
		if (key instanceof String) {
			// Returns the removed raw JsonElement, not the converted value that get would give.
			return object.remove((String)key);
		}
		return null;
	}

	/**
	 * get returns null for both a missing member and a JSON null; containsKey tells the two apart.
	 * Numbers come back as Gson's Number, booleans as Boolean, and other primitives as String.
	 */
	public Object get(Object key) {
		if (key instanceof String) {
			JsonElement val = object.get((String)key);
			if (val == null || val.isJsonNull()) {
				return null;
			} else if (val.isJsonArray()) {
				return getArray((String)key);
			} else if (val.isJsonObject()) {
				return getObject((String)key);
			} else {
				JsonPrimitive prim = val.getAsJsonPrimitive();
				return prim.isNumber()
					? prim.getAsNumber()
					: prim.isBoolean()
					? prim.getAsBoolean()
					: prim.getAsString();
			}
		}
		return null;
	}

	public int size() {
		return object.entrySet().size();
	}
	public Collection<Object> values() {
		Log.e(TAG, "called unimplemented values");
		throw new RuntimeException("values not implemented");
	}

	public boolean containsKey(Object key) {
		// True for members whose value is JSON null.
		return (key instanceof String) ? object.has((String) key) : false;
	}

	/**
	 * Wrapper values are stored by reference, not copied. Integer, Double and other types not
	 * listed throw, and the value passed in is returned instead of the previous one.
	 */
	public Object put(String key, Object value) {
		if (value == null) {
			object.add(key, new JsonNull());
		} else if (value instanceof MagicJsonObject) {
			object.add(key, ((MagicJsonObject)value).object);
		} else if (value instanceof MagicJsonArray) {
			object.add(key, ((MagicJsonArray)value).array);
		} else if (value instanceof Boolean) {
			object.add(key, new JsonPrimitive((Boolean)value));
		} else if (value instanceof String) {
			object.add(key, new JsonPrimitive((String)value));
		} else if (value instanceof Long) {
			object.add(key, new JsonPrimitive((Long)value));
		} else if (value instanceof JsonElement) {
			object.add(key, (JsonElement)value);
		} else {
			Log.e(TAG, "called unimplemented put for " + String.valueOf(value.getClass()));
			throw new RuntimeException("put not implemented for " + String.valueOf(value.getClass()));
		}
		return value;
	}

	public MagicJsonObject clone() {
		// A serialize-and-parse round trip gives a deep copy whose tree is independent of this
		// one.
		return new MagicJsonObject(toJson());
	}

	public String toString() {
		return toJson();
	}

	public String toJson() {
		// serializeNulls keeps members whose value is null, so clone() and toString() preserve
		// those keys.
		return new GsonBuilder().serializeNulls().create().toJson(object);
	}

}
