/*
 * Holds a versioned label and a list of open/close highlight label pairs, and converts it to and
 * from JSON with the keys "v", "HighlightLabels" (an array of two-string arrays) and "Label".
 * fromJson and parse return null when parsing fails, while toJson throws IllegalStateException for
 * a negative version because it catches only JSONException.
 */
package com.evrivo.branding.favourites;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteExtras {
	private String label;
	private final List<Pair<String, String>> highlightLabels = new ArrayList<Pair<String, String>>();
	/**
	 * Starts negative, so an instance whose version was never set fails both the parse check and
	 * the toJson check.
	 */
	private int version = Integer.MIN_VALUE;

	private static FavouriteExtras parse(JSONObject json) {
		final FavouriteExtras extras;
		try {
			extras = new FavouriteExtras();
			extras.setVersion(json.getInt("v"));
			if (extras.getVersion() < 0) {
				throw  new IllegalStateException("Cant use Extras without version");
			}
			if (json.has("HighlightLabels")) {
				JSONArray labels = json.getJSONArray("HighlightLabels");
				for (int i = 0; i < labels.length(); i++) {
					JSONArray pair = labels.getJSONArray(i);
					// Entries that are not exactly two long are skipped, so ["a","b","c"] adds
					// nothing.
					if (2 == pair.length()) {
						extras.getHighlightLabels().add(new Pair<String, String> (pair.getString(0), pair.getString(1)));
					}
				}
			}
			// Label is required: a missing key throws, and the catch turns the whole result into
			// null.
			extras.setLabel(json.getString("Label"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return extras;
	}

	public static FavouriteExtras fromJson(String json) {
		try {
			return parse(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private int getVersion() {
		return version;
	}

	public String getLabel() {
		return label;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Pair<String, String>> getHighlightLabels() {
		return highlightLabels;
	}

	public JSONObject toJson() {
		final JSONObject superObject  = new JSONObject();
		try {
			if (version < 0) {
				throw  new IllegalStateException("Cant use Extras without version");
			}
			superObject.put("v", getVersion());
			// An empty list omits the key, and parse reads that back as no pairs.
			if (!highlightLabels.isEmpty()) {
				JSONArray highlightLabels = new JSONArray();
				for (Pair<String, String> aPair : this.highlightLabels) {
					JSONArray pairArray = new JSONArray();
					pairArray.put(aPair.first);
					pairArray.put(aPair.second);
					highlightLabels.put(pairArray);
				}
				superObject.put("HighlightLabels", highlightLabels);
			}
			superObject.put("Label", getLabel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return superObject;
	}
}
