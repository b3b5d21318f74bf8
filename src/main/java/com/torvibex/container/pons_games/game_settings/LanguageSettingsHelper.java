package com.torvibex.container.pons_games.game_settings;

import android.content.SharedPreferences;
import android.util.Pair;

import com.torvibex.container.catalog.CatalogRepository;
import com.torvibex.container.catalog.CatalogRepository.CatalogItem;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The vocabulary the user marked for the word games, kept per product and language pair: marked
 * words {ierarhy: path of their level, globalindex, word} and marked catalogues {ierarhy: path of
 * their contents, globalindex, name}. A path code is each index followed by "/", so the code of a
 * level is a prefix of the codes of everything below it.
 */
public class LanguageSettingsHelper {

    private static String key(String prefKey, String to, String from) {
        return "games_progress_" + prefKey + "_" + to + "_" + from;
    }

    private static JSONArray read(SharedPreferences preferences, String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The marked words and the marked catalogues. */
    public static Pair<JSONArray, JSONArray> loadProgress(String prefKey, String to, String from) {
        SharedPreferences preferences = AppPreferences.getPreferences(LaunchApplication.getInstance());
        return new Pair<JSONArray, JSONArray>(read(preferences, key(prefKey, to, from) + "_words"),
                read(preferences, key(prefKey, to, from) + "_catalogs"));
    }

    static void saveProgress(String prefKey, String to, String from, JSONArray words, JSONArray catalogs) {
        AppPreferences.getPreferences(LaunchApplication.getInstance()).edit()
                .putString(key(prefKey, to, from) + "_words", words.toString())
                .putString(key(prefKey, to, from) + "_catalogs", catalogs.toString()).apply();
    }

    /** The words marked, alone or by a marked catalogue, each once. */
    public static List<CatalogItem> getSelectedItems(JSONArray words, JSONArray catalogs, String to, String from) {
        List<CatalogItem> result = new ArrayList<CatalogItem>();
        CatalogRepository repository = CatalogRepository.open(from, to);
        if (repository == null) {
            return result;
        }
        Set<Integer> added = new HashSet<Integer>();
        try {
            for (int i = 0; i < words.length(); i++) {
                JSONObject word = words.getJSONObject(i);
                for (CatalogItem item : repository.getItems(toPath(word.getJSONArray("ierarhy")))) {
                    if (item.isWord() && item.getGlobalIndex() == Integer.parseInt(word.getString("globalindex"))
                            && item.getName().equals(word.getString("word")) && added.add(item.getGlobalIndex())) {
                        result.add(item);
                    }
                }
            }
            for (int i = 0; i < catalogs.length(); i++) {
                collectWords(repository, toPath(catalogs.getJSONObject(i).getJSONArray("ierarhy")), added, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            repository.close();
        }
        return result;
    }

    private static void collectWords(CatalogRepository repository, List<Integer> path, Set<Integer> added, List<CatalogItem> result) {
        List<CatalogItem> items = repository.getItems(path);
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isWord()) {
                List<Integer> child = new ArrayList<Integer>(path);
                child.add(i);
                collectWords(repository, child, added, result);
            } else if (added.add(items.get(i).getGlobalIndex())) {
                result.add(items.get(i));
            }
        }
    }

    static List<Integer> toPath(JSONArray hierarchy) throws JSONException {
        List<Integer> path = new ArrayList<Integer>();
        for (int i = 0; i < hierarchy.length(); i++) {
            path.add(hierarchy.getInt(i));
        }
        return path;
    }

    /** The code of the path, or of its child at the position when one is given. */
    public static String buildPathCode(List<Integer> path, Integer child) {
        StringBuilder code = new StringBuilder();
        for (Integer index : path) {
            code.append(index).append('/');
        }
        if (child != null) {
            code.append(child).append('/');
        }
        return code.toString();
    }

    public static String buildHierarchyCode(JSONArray hierarchy) throws JSONException {
        return buildPathCode(toPath(hierarchy), null);
    }

    public static String buildFullPathCode(ArrayList<Integer> path) {
        return buildPathCode(path, null);
    }
}
