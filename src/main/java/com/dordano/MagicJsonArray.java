/*
 * Wraps a Gson JsonArray to give index access, iteration as objects or as nested arrays, a
 * recursive search by id, and conversion to strings. Element wrappers are created fresh on each
 * access, but they share nodes with this array. The constructor that takes a JsonArray keeps the
 * reference it is given, so add and append also change whoever else holds that array.
 */
package com.dordano;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;

class MagicJsonArray implements Iterable<MagicJsonObject> {
	static String TAG = "Dordano::MagicJsonArray";

	JsonArray array;

	private boolean empty;


	public MagicJsonArray() {
		array = new JsonArray();
	}

	public MagicJsonArray(JsonArray jsonArray) {
		this.array = jsonArray;
	}
	public MagicJsonArray(String src) {
		JsonParser parser = new JsonParser();
		// The source text must be a JSON array; otherwise getAsJsonArray throws.
		array = parser.parse(src).getAsJsonArray();
	}

	public String toString() {
		return toJson();
	}

	public MagicJsonObject getObject(int index) {
		JsonElement val = array.get(index);
		return new MagicJsonObject(val.getAsJsonObject());
	}

	public MagicJsonArray getArray(int index) {
		JsonElement val = array.get(index);
		return new MagicJsonArray(val.getAsJsonArray());
	}

	public String getString(int index, String def) {
		JsonElement val = array.get(index);
		// Both a missing and a JSON-null element yield def, while an index out of range still
		// throws from array.get.
		return (val == null || val.isJsonNull()) ? def : val.getAsString();
	}

	public int size() {
		return array.size();
	}

	boolean isEmpty() {
		return size() == 0;
	}

	MagicJsonObject findById(String fragment) {
		for (int i = 0; i < size(); i++) {
			// Only object elements are searched, so nested arrays directly inside this array are
			// skipped.
			MagicJsonObject obj = array.get(i).isJsonObject() ? getObject(i) : null;
			if (obj != null) {
				MagicJsonObject object = obj.findById(fragment);
				if (object != null)
					return object;
			}
		}
		return null;
	}

	/**
	 * The iterator expects every element to be an object, because getObject throws otherwise;
	 * remove() does nothing.
	 */
	public Iterator<MagicJsonObject> iterator() {
		final MagicJsonArray outer = this;
		return new Iterator<MagicJsonObject>() {
			int position = 0;

			public boolean hasNext() {
				return position < outer.size();
			}

			public MagicJsonObject next() {
				return outer.getObject(position++);
			}

			public void remove() {
			}
		};
	}

	public Iterator<MagicJsonArray> arrayIterator() {
		final MagicJsonArray outer = this;
		return new Iterator<MagicJsonArray>() {
			int position = 0;

			public boolean hasNext() {
				return position < outer.size();
			}

			public MagicJsonArray next() {
				return outer.getArray(position++);
			}

			public void remove() {
			}
		};
	}

	public void add(MagicJsonObject section) {
		array.add(section.object);
	}

	public void append(MagicJsonArray newSections) {
		// The other array's elements are added by reference, so both arrays then share those
		// nodes.
		array.addAll(newSections.array);
	}

	public String toJson() {
		// serializeNulls keeps JSON null elements in the output instead of dropping them.
		return new GsonBuilder().serializeNulls().create().toJson(array);
	}

	public ArrayList<String> asStrings() {
		ArrayList<String> strings = new ArrayList<String>(array.size());
		for (JsonElement e : array)
			strings.add(e.getAsString());
		return strings;
	}


}
