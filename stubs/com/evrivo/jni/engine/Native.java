// Stand-in for the native dictionary engine: answers every call from a plain text dictionary base (format below).
package com.evrivo.jni.engine;

import com.evrivo.jni.engine.EngineBase.Entry;
import com.evrivo.jni.engine.EngineBase.WordList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.Character.UnicodeScript;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/*
 * The data file (UTF-8 text; one record per line; blank lines and lines starting with # are
 * skipped; fields are separated by "|" and trimmed, a field in double quotes keeps its spaces;
 * options are key=value, a bare word meaning key=1; lang4 is a 4-char language code such as
 * engl or germ):
 *
 *   base <id4> | <major>.<minor> | brand=<code> | words=<marketing word count>     (first record)
 *   script <text>                        one line of the articles' JavaScript
 *   locale <lang4>                       a localisation, in order from 0
 *   header <lang4 or *> | <field> | <text>   a base header string (field 0 name, 2 description)
 *   style <n> | usage= | size= | sizeStr= | bold= | italic= | underline= | color=RRGGBB | bg=RRGGBB
 *             | level= | meta= | visible= | lang=<lang4> | bgAlpha= | colorAlpha= | strike=
 *             | family= | font= | lineHeight= | lineHeightStr=      style n of the style table:
 *            size 0 normal, 1 small, 2 large (sizeStr a CSS size instead); bg 0 or none = no
 *            background; level 1 subscript, 2 superscript; font an SldStyleInfo.FontName ordinal;
 *            bold 1 or a CSS weight; visible 1 (default) shown; alphas 0..255 (default 255)
 *   picture <n> | <file>                 picture n (PNG, JPEG or SVG) in a file next to the data file,
 *                                        or inline as base64:<data> (a downloaded base is one file)
 *   sound <n> | <file>                   sound n, a WAV (PCM, 16-bit mono 22050 Hz) or raw PCM, the
 *                                        same ways; the sound calls take the position in the file
 *                                        of the entry with snd=n (its unsorted index)
 *   list <n> | type=<code> | from=<lang4> | to=<lang4> | variants=<type>[:<style>],...
 *            | sorted | mixed | alphabet=<n> | letters=<ABC...>
 *            list n (from 0): type as JNIEngine.eWordListType.fromCode reads it (0x1 dictionary,
 *            0x202 / 0x203 morphology base / inflection forms ...); the variant types it holds,
 *            in order of their real index (0 headword, 1 transcription, 2 part of speech,
 *            9 reference text, 16 unsorted index ...); a sorted list is sorted when read
 *            (by strCmpA, words before folders)
 *   name <lang4 or *> | <field> | <text>     a localised text of the list (3 title, 4 subtitle,
 *                                        6 from-language name, 7 to-language name)
 *   entry <headword> | <type>=<text> ... | pic=<n> | snd=<n> | art=<article key> | id=<link id>
 *         | ref=<list>:<headword>;... | base=<base form> | tag=<form tag>
 *            an entry of the list; ref = its translations elsewhere; base/tag make it an
 *            inflected form in a 0x203 list; the link id defaults to the entry's position in the file
 *   folder <headword> | ...              a folder; the entries up to its "end" are inside it
 *   end                                  closes a folder or an article
 *   article <key>                        an article; block records follow up to "end":
 *     para <style> [| top | bottom | left | right | depth | align]     endpara <style>
 *     text <style> | <text>              phon <style> | <text>
 *     link <style> | <list> | <headword> | <text>      a link to that entry of that list
 *     sound <style> | <sound n> | <language> [| <dictionary id>]      the sound of the list's entry
 *            with snd=n; with the 4-char id of another dictionary, the sound of the article's
 *            headword there, which the online-sound server gives (n is then -1)
 *     image <style> | <picture n> [| <w> | <h> [| <full picture n>]]   a tap on the picture opens
 *            the full picture, where one is given
 *     hide <style> | <label> [| <head text>]   ...   endhide <style>     a hidden block: with a
 *            head, tapping the head shows or hides the body; without, the label names the block
 *     switch <style> | <thematic> | <flags> | <label> | <states>   ...   endswitch <style>
 *            a switch (flags bit 0: managed by its thematic, bit 1: read-only) whose states,
 *            each "state <style> ... endstate <style>", are shown one at a time
 *     test <style> | <type>   ...   endtest <style>
 *     input <style> | <type> | <group> | <answer> | <text>           ui <style> | <name> | <state>
 *     url <style> | <url> | <text>       css <id> | <css text>   (the header of the next block)
 *   Every block's style must be one of the style table.
 *
 * Indexes: the entries of a list are numbered (global index) top down, each folder followed by
 * its contents; sorting puts the words of a level before its folders, so the top-level words of a
 * list have the same local and global index. The path is the local indexes walked down from the
 * top; entry calls take local indexes at the current level, translateWord and the history
 * locator global ones. Folders (sub-word level 1) are entries with contents. Searches add a
 * result list (type 0x4) that becomes current and maps back through getRealListIndex /
 * getRealGlobalIndex (entry calls too: a local index at the current level).
 */
public class Native {

    private static final int ERROR = -1;
    private static final int ERROR_NO_FILE = 0x101;
    private static final int ERROR_FORMAT = 0x102;
    private static final int DICTIONARY = 0x1;
    private static final int REGULAR_SEARCH = 0x4;
    private static final int DICTIONARY_FOR_SEARCH = 0x201;
    private static final int MORPHOLOGY_BASE_FORM = 0x202;
    private static final int MORPHOLOGY_INFLECTION_FORM = 0x203;
    private static final int GRAMMATICTEST = 0x204;
    private static final int CUSTOM = 0x60D;
    private static int lastId;

    private final ArticleEventListener listener;
    private final int id;
    private EngineBase base;
    /** The base's lists, then the lists searches made (null once removed). */
    private final ArrayList<WordList> lists = new ArrayList<WordList>();
    private int current;
    private final LinkedList<Integer> levelPath = new LinkedList<Integer>();
    private Entry word;
    private int localization;
    private byte[] encodedSound;

    private interface Match {
        boolean test(Entry entry);
    }

    public Native(ArticleEventListener listener) {
        this.listener = listener;
        synchronized (Native.class) {
            id = ++lastId;
        }
    }

    public static int getEngineVersion() {
        return 1;
    }

    public static int getEngineBuild() {
        return 0;
    }

    public int getId() {
        return id;
    }

    // ---- base ----

    /** Opens the whole file (length 0) or length bytes at start; 0 when the base could be read. */
    public int open(String path, int id, long start, long length) {
        close(id);
        try {
            base = EngineBase.read(new File(path), start, length);
        } catch (FileNotFoundException e) {
            return ERROR_NO_FILE;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_FORMAT;
        }
        lists.addAll(base.lists);
        select(0);
        localization = 0;
        return 0;
    }

    public void close(int id) {
        base = null;
        lists.clear();
        levelPath.clear();
        word = null;
    }

    /** The base alone decides what is open; the registration mode changes nothing. */
    public void setRegistrationMode(int id, int mode) {
    }

    public int getDictionaryID(int id) {
        return base == null ? 0 : EngineBase.code(base.id);
    }

    public int getDictionaryMajorVersion(int id) {
        return base == null ? 0 : base.major;
    }

    public int getDictionaryMinorVersion(int id) {
        return base == null ? 0 : base.minor;
    }

    public int getMarketingTotalWordsCount(int id) {
        return base == null ? 0 : base.words;
    }

    public int getBrand(int id) {
        return base == null ? 0 : base.brand;
    }

    public String getArticlesJavaScript(int id) {
        return base == null ? "" : base.script.toString();
    }

    public ArrayList<TreeMap> getStyleInfo(int id) {
        return base == null ? new ArrayList<TreeMap>() : new ArrayList<TreeMap>(base.styles);
    }

    public int getNumberOfLocalization(int id) {
        return base == null ? 0 : base.locales.size();
    }

    public int getLocalizationCodeByIndex(int id, int index) {
        return base == null || index < 0 || index >= base.locales.size() ? 0 : EngineBase.code(base.locales.get(index));
    }

    public int setLocalizationByIndex(int id, int index) {
        if (base == null || index < 0 || index >= base.locales.size()) {
            return ERROR;
        }
        localization = index;
        return 0;
    }

    /** Base header string of a language (engine or packed code; else the current localisation). */
    public String getHeaderString(int id, int language, int field) {
        return base == null ? "" : localized(base.headers, language, field);
    }

    public String getDescription(int id) {
        return getHeaderString(id, 0, 2);
    }

    /** Encoded sound that the next playSoundByIndex in mode 1 plays. */
    public void setSpeexBuffer(byte[] data, int length) {
        encodedSound = data == null ? null : Arrays.copyOf(data, Math.min(length, data.length));
    }

    // ---- lists ----

    public int getNumberOfList(int id) {
        return base == null ? 0 : lists.size();
    }

    /** Keys 10 and 11: source and target language (engine codes), 12: the list type. */
    public int getListHeaderInt(int id, int listIndex, int key) {
        WordList list = list(listIndex);
        if (list == null) {
            return 0;
        }
        switch (key) {
            case 10:
                return EngineBase.code(list.from);
            case 11:
                return EngineBase.code(list.to);
            case 12:
                return list.type;
            default:
                return 0;
        }
    }

    public String getListHeaderString(int id, int listIndex, int language, int field) {
        WordList list = list(listIndex);
        return list == null ? "" : localized(list.names, language, field);
    }

    public int setCurrentWordlist(int id, int listIndex) {
        if (list(listIndex) == null) {
            return ERROR;
        }
        select(listIndex);
        return 0;
    }

    public int getCurrentWordList(int id) {
        return current;
    }

    public int getNumberOfWords(int id) {
        return level().size();
    }

    public int getTotalWordCount(int id, int listIndex) {
        WordList list = list(listIndex);
        return list == null ? 0 : list.flat.size();
    }

    public boolean isListSorted(int id, int listIndex) {
        WordList list = list(listIndex);
        return list != null && list.sorted;
    }

    public boolean hasHierarchy(int id, int listIndex) {
        WordList list = list(listIndex);
        return list != null && list.hasFolders();
    }

    public boolean isMixedList(int id, int listIndex) {
        WordList list = list(listIndex);
        return list != null && list.mixed;
    }

    /** "from-to" in 4-char codes. */
    public String getMixedLanguages(int id, int listIndex) {
        WordList list = list(listIndex);
        return list == null ? null : list.from + "-" + list.to;
    }

    public int getAlphabetType(int id, int listIndex) {
        WordList list = list(listIndex);
        return list == null ? ERROR : list.alphabet;
    }

    /** 1 Chinese characters, 3 kana, 6 hangul, else 0 (standard). */
    public int getAlphabetTypeByText(int id, String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                UnicodeScript script = UnicodeScript.of(text.charAt(i));
                if (script == UnicodeScript.HAN) {
                    return 1;
                } else if (script == UnicodeScript.HIRAGANA || script == UnicodeScript.KATAKANA) {
                    return 3;
                } else if (script == UnicodeScript.HANGUL) {
                    return 6;
                }
            }
        }
        return 0;
    }

    /** The letters the data gives, else the first letters of the top-level entries. */
    public char[] getCurrentAlphabetForList(int id, int listIndex) {
        WordList list = list(listIndex);
        if (list == null) {
            return new char[0];
        }
        if (list.letters != null) {
            return list.letters.toCharArray();
        }
        StringBuilder letters = new StringBuilder();
        for (Entry entry : list.root.children) {
            String key = EngineBase.stripDelimiters(entry.headword()).toUpperCase();
            if (!key.isEmpty() && letters.indexOf(key.substring(0, 1)) < 0) {
                letters.append(key.charAt(0));
            }
        }
        return letters.toString().toCharArray();
    }

    public int getLanguageFrom(int id) {
        WordList list = list(current);
        return list == null ? 0 : EngineBase.code(list.from);
    }

    public int getLanguageTo(int id) {
        WordList list = list(current);
        return list == null ? 0 : EngineBase.code(list.to);
    }

    /**
     * Selects the dictionary list the text belongs to: by alphabet first, then the reverse
     * dictionary when only that one holds the text as a headword.
     */
    public boolean switchDirection(int id, String text) {
        WordList list = list(current);
        if (list == null || text == null) {
            return false;
        }
        int alphabet = getAlphabetTypeByText(id, text);
        for (int i = 0; i < base.lists.size(); i++) {
            WordList other = base.lists.get(i);
            if (i != current && other.type == DICTIONARY && list.alphabet != alphabet && other.alphabet == alphabet) {
                select(i);
                return true;
            }
        }
        if (findHeadword(list, text) >= 0) {
            return false;
        }
        int reverse = reverseOf(list);
        if (reverse >= 0 && findHeadword(base.lists.get(reverse), text) >= 0) {
            select(reverse);
            return true;
        }
        return false;
    }

    public boolean switchCurrentDirection(int id) {
        WordList list = list(current);
        int reverse = list == null ? ERROR : reverseOf(list);
        if (reverse < 0) {
            return false;
        }
        select(reverse);
        return true;
    }

    /** -1 goes back to the top level; else enters the folder at that local index (0 when done). */
    public int setCatalog(int id, int index) {
        if (index == -1) {
            levelPath.clear();
            word = null;
            return 0;
        }
        Entry entry = at(index);
        if (entry == null || entry.children == null) {
            return ERROR;
        }
        levelPath.add(index);
        word = null;
        return 0;
    }

    /** The local index of the folder the path is in (its global index when global), -1 at the top. */
    public int getCatalogIndex(int id, boolean global) {
        if (levelPath.isEmpty()) {
            return ERROR;
        }
        return global ? node().global : levelPath.getLast();
    }

    public int createCustomList(int id) {
        return base == null ? ERROR : install(WordList.resultOf(list(current), CUSTOM), false);
    }

    /** Removes a list that a search or createCustomList added. */
    public int removeCustomList(int id, int listIndex) {
        if (base == null || listIndex < base.lists.size() || list(listIndex) == null) {
            return ERROR;
        }
        lists.set(listIndex, null);
        while (lists.size() > base.lists.size() && lists.get(lists.size() - 1) == null) {
            lists.remove(lists.size() - 1);
        }
        if (current == listIndex) {
            select(0);
        }
        return 0;
    }

    // ---- entries ----

    public int getRealVariantIndexByTypeVariant(int id, int type) {
        WordList list = list(current);
        if (list != null) {
            for (int i = 0; i < list.variantTypes.length; i++) {
                if (list.variantTypes[i] == type) {
                    return i;
                }
            }
        }
        return ERROR;
    }

    /** A variant of the entry at a local index, which becomes the current word (none for a bad index). */
    public String getWordByIndex(int id, int index, int variant) {
        word = at(index);
        return variant(word, list(current), variant);
    }

    public String getWordByIndexByListIndex(int id, int listIndex, int globalIndex, int variant) {
        return variant(entry(listIndex, globalIndex), list(listIndex), variant);
    }

    /** Every variant of a list is visible. */
    public int getVisibleNumberOfVariants(int id, boolean real) {
        return getRealNumberOfVariants(id);
    }

    public int getRealNumberOfVariants(int id) {
        WordList list = list(current);
        return list == null ? 0 : list.variantTypes.length;
    }

    /** Pairs of text and style index (one pair: the variant in the list's style for it). */
    public Object[] getCurrentWordStylizedVariant(int id, int variant) {
        WordList list = list(current);
        String text = variant(word, list, variant);
        return text == null ? null : new Object[]{text, list.variantStyles[variant]};
    }

    public String getCurrentWord(int id, int variant) {
        return variant(word, list(current), variant);
    }

    public int getCurrentIndex(int id) {
        return word == null ? ERROR : level().indexOf(word);
    }

    public int getCurrentGlobalIndex(int id) {
        return word == null ? ERROR : word.global;
    }

    public int getCurrentWordPictureIndex(int id) {
        return word == null ? ERROR : word.intAttr("pic");
    }

    public int getCurrentWordSoundIndex(int id) {
        return word == null || word.intAttr("snd") < 0 ? ERROR : word.real.order;
    }

    /** The entry's translations: its ref= entries, else its own article. */
    public int getNumberOfTranslations(int id, int index) {
        Entry entry = at(index);
        if (entry == null) {
            return 0;
        }
        String refs = entry.attrs.get("ref");
        return refs != null ? refs.split(";").length : article(entry) != null ? 1 : 0;
    }

    public boolean hasTranslation(int id, int index) {
        Entry entry = at(index);
        return entry != null && article(entry) != null;
    }

    /** List and global index of translation number of the entry at a local index. */
    public int[] getRealIndexes(int id, int index, int number) {
        Entry entry = at(index);
        int[] result = {ERROR, ERROR};
        if (entry != null && number >= 0 && number < getNumberOfTranslations(id, index)) {
            String refs = entry.attrs.get("ref");
            if (refs != null) {
                String[] ref = refs.split(";")[number].split(":", 2);
                result[0] = Integer.parseInt(ref[0].trim());
                result[1] = findHeadword(list(result[0]), ref[1].trim());
            } else {
                result[0] = entry.real.list;
                result[1] = entry.real.global;
            }
        }
        return result;
    }

    /** The number of entries inside the entry (a folder, or a group of a grouped result list). */
    public int getSubWordsCount(int id, int listIndex, int globalIndex) {
        Entry entry = entry(listIndex, globalIndex);
        return entry == null ? ERROR : entry.children == null ? 0 : entry.children.size();
    }

    /** -1 unknown entry, 1 no sub-words, 2 has sub-words. */
    public int checkSubwordsState(int id, int listIndex, int globalIndex) {
        int count = getSubWordsCount(id, listIndex, globalIndex);
        return count < 0 ? ERROR : count == 0 ? 1 : 2;
    }

    /** 1 for a folder (an entry with contents, e.g. a group of a grouped result list), else 0. */
    public int getSubWordLevel(int id, int index) {
        Entry entry = at(index);
        return entry == null ? ERROR : entry.children != null ? 1 : 0;
    }

    /** The global index of the entry with that link id (its id=, else its position in the file). */
    public int getIdByLink(int id, int listIndex, int linkId, int variant) {
        WordList list = list(listIndex);
        if (list != null) {
            for (Entry entry : list.flat) {
                int entryLink = entry.intAttr("id");
                if ((entryLink >= 0 ? entryLink : entry.real.order) == linkId) {
                    return entry.global;
                }
            }
        }
        return ERROR;
    }

    public int getNotSortedRealGlobalIndex(int id, int index, int variant) {
        Entry entry = at(index);
        return entry == null ? ERROR : entry.real.order;
    }

    /** Without case and accents when a != 0 (which also drops delimiters), without delimiters when b != 0. */
    public String getStrOfMass(int id, String text, int a, int b) {
        if (text == null) {
            return null;
        }
        return a != 0 ? EngineBase.key(text) : b != 0 ? EngineBase.stripDelimiters(text) : text;
    }

    /** The folder names above an entry joined by separator (all levels for depth < 0). */
    public String getPathByGlobalIndexAndList(int id, int listIndex, int globalIndex, String separator, int depth) {
        Entry entry = entry(listIndex, globalIndex);
        LinkedList<String> names = new LinkedList<String>();
        for (Entry folder = entry == null ? null : entry.parent; folder != null; folder = folder.parent) {
            names.addFirst(folder.headword());
        }
        while (depth >= 0 && names.size() > depth) {
            names.removeLast();
        }
        StringBuilder result = new StringBuilder();
        for (String name : names) {
            result.append(result.length() > 0 ? separator : "").append(name);
        }
        return result.toString();
    }

    public int localIndex2GlobalIndex(int id, int index) {
        Entry entry = at(index);
        return entry == null ? ERROR : entry.global;
    }

    public int getStartOfBlock(int id, int listIndex, int globalIndex) {
        Entry entry = entry(listIndex, globalIndex);
        if (entry == null) {
            return ERROR;
        }
        List<Entry> flat = list(listIndex).flat;
        int start = globalIndex;
        while (start > 0 && EngineBase.compareIgnoreCase(flat.get(start - 1).headword(), entry.headword()) == 0) {
            start--;
        }
        return start;
    }

    public int getRealGlobalIndex(int id, int index) {
        Entry entry = at(index);
        return entry == null ? ERROR : entry.real.global;
    }

    public int getRealListIndex(int id, int index) {
        Entry entry = at(index);
        return entry == null ? ERROR : entry.real.list;
    }

    // ---- navigation ----

    /** Selects the list and the entry's level; returns its local index. */
    public int goToByGlobalIndex(int id, int listIndex, int globalIndex) {
        Entry entry = entry(listIndex, globalIndex);
        if (entry == null) {
            return ERROR;
        }
        select(listIndex);
        LinkedList<Integer> path = pathOf(entry);
        int local = path.removeLast();
        levelPath.addAll(path);
        word = entry;
        return local;
    }

    public LinkedList<Integer> getCurrentPath(int id) {
        return new LinkedList<Integer>(levelPath);
    }

    /** Local indexes from the top down to the entry, its own local index last. */
    public LinkedList<Integer> getPathsByGlobalIndex(int id, int globalIndex) {
        return getPathsByGlobalIndexAndList(id, current, globalIndex);
    }

    public LinkedList<Integer> getPathsByGlobalIndexAndList(int id, int listIndex, int globalIndex) {
        Entry entry = entry(listIndex, globalIndex);
        return entry == null ? new LinkedList<Integer>() : pathOf(entry);
    }

    /** The number of entries inside the entry at a top-level index of the list. */
    public int uncoverHierarchy(int id, int listIndex, int index) {
        WordList list = list(listIndex);
        if (list == null || index < 0 || index >= list.root.children.size()) {
            return ERROR;
        }
        Entry entry = list.root.children.get(index);
        List<Entry> inside = entry.children != null ? entry.children : entry.real.children;
        return inside == null ? 0 : inside.size();
    }

    public int getScrollIndex(int id, int listIndex, String text) {
        WordList list = list(listIndex);
        return list == null ? ERROR : nearest(list.root.children, text, list.sorted);
    }

    // ---- finding words at the current level ----

    /** The entry equal to the text; else, in a sorted list, the first word after it (or the last word). */
    public int getWordByText(int id, String text) {
        WordList list = list(current);
        return list == null ? ERROR : nearest(level(), text, list.sorted);
    }

    /** The first entry from start on that equals the text without case, accents and delimiters. */
    public int getWordByTextExtended(int id, String text, boolean fixLanguage, int start) {
        List<Entry> level = level();
        for (int i = Math.max(start, 0); i < level.size(); i++) {
            if (EngineBase.compareIgnoreCase(level.get(i).headword(), text) == 0) {
                return i;
            }
        }
        return ERROR;
    }

    public int getMostSimilarWordByText(int id, String text) {
        List<Entry> level = level();
        int best = ERROR;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < level.size(); i++) {
            int distance = EngineBase.distance(level.get(i).headword(), text);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The first entry whose variants of the given types all equal the texts (null texts match anything). */
    public int getWordByVariants(int id, int[] types, String[] texts, boolean exact) {
        List<Entry> level = level();
        for (int i = 0; i < level.size(); i++) {
            boolean matches = true;
            for (int t = 0; t < types.length && matches; t++) {
                if (texts[t] != null) {
                    String value = level.get(i).variants.get(types[t]);
                    matches = compare(value == null ? "" : value, texts[t], exact) == 0;
                }
            }
            if (matches) {
                return i;
            }
        }
        return ERROR;
    }

    /** The global index of the headword in the list, matching the fields by real variant index. */
    public int findWordByFields(int id, int listIndex, String text, Object[] fields, int flags) {
        WordList list = list(listIndex);
        if (list == null) {
            return ERROR;
        }
        for (Entry entry : list.flat) {
            boolean matches = compare(entry.headword(), text, (flags & 1) != 0) == 0;
            for (int i = 0; fields != null && i < fields.length && matches; i++) {
                if (fields[i] instanceof String) {
                    matches = compare(variant(entry, list, i), (String) fields[i], (flags & 1) != 0) == 0;
                }
            }
            if (matches) {
                return entry.global;
            }
        }
        return ERROR;
    }

    public int getWordIndexInList(int id, String text, int listIndex) {
        return findHeadword(list(listIndex), text);
    }

    /** The closest spelling at the current level, if it is near enough. */
    public int doSpellingSearch(int id, String query) {
        int index = getMostSimilarWordByText(id, query);
        if (index < 0 || EngineBase.distance(level().get(index).headword(), query) > tolerance(query)) {
            return ERROR;
        }
        return index;
    }

    // ---- searches that make a result list ----

    /** Words of the current list within the spelling tolerance, closest first. */
    public int doFuzzySearch(int id, final String text, int maxCount, int flags) {
        final WordList source = list(current);
        if (source == null || !listener.isEngineActive(-1)) {
            return ERROR;
        }
        ArrayList<Entry> found = new ArrayList<Entry>();
        for (Entry entry : source.flat) {
            if (entry.children == null && EngineBase.distance(entry.headword(), text) <= tolerance(text)) {
                found.add(entry);
            }
        }
        Collections.sort(found, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return EngineBase.distance(a.headword(), text) - EngineBase.distance(b.headword(), text);
            }
        });
        WordList result = WordList.resultOf(source, REGULAR_SEARCH);
        for (int i = 0; i < found.size() && (maxCount <= 0 || i < maxCount); i++) {
            result.addResult(found.get(i), null);
        }
        install(result, true);
        return 0;
    }

    /** Words made of the same letters. */
    public int doAnagramSearch(int id, String text) {
        final String letters = sortedLetters(text);
        return search(list(current), 0, new Match() {
            @Override
            public boolean test(Entry entry) {
                return !letters.isEmpty() && letters.equals(sortedLetters(entry.headword()));
            }
        }) < 0 ? ERROR : 0;
    }

    /** Headwords matching the pattern (* any run, ? one letter), compared without case and accents. */
    public int prepareQueryAndDoWildCardSearch(int id, int listIndex, String pattern, int maxCount, boolean leftToRight,
                                               Object listener) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; pattern != null && i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(EngineBase.key(String.valueOf(c))));
        }
        final Pattern compiled = Pattern.compile(regex.toString());
        return search(list(listIndex), maxCount, new Match() {
            @Override
            public boolean test(Entry entry) {
                return compiled.matcher(EngineBase.key(entry.headword())).matches();
            }
        }) < 0 ? ERROR : 0;
    }

    /** Entries whose article holds every word of the text (as a word start). */
    public int doFullTextSearch(int id, String text, int listIndex) {
        final List<String> words = tokenizeStringByDatabaseDelims(id, text);
        return search(list(listIndex), 0, new Match() {
            @Override
            public boolean test(Entry entry) {
                List<String[]> article = article(entry);
                if (article == null || words.isEmpty()) {
                    return false;
                }
                List<String> articleWords = tokenizeStringByDatabaseDelims(0, articleText(article));
                for (String query : words) {
                    boolean found = false;
                    for (String articleWord : articleWords) {
                        found |= EngineBase.key(articleWord).startsWith(EngineBase.key(query));
                    }
                    if (!found) {
                        return false;
                    }
                }
                return true;
            }
        }) < 0 ? ERROR : 0;
    }

    /** Headwords of the current list that contain the text. */
    public int advancedHeadwordSearch(int id, String text, int condition, Object listener) {
        return search(list(current), 0, contains(text)) < 0 ? ERROR : 0;
    }

    /** Multi-word headwords holding the word, from the dictionary lists of the language; the result list. */
    public int collocationsSearch(int id, String text, int language, Object listener) {
        final String key = EngineBase.key(text);
        for (WordList list : base == null ? Collections.<WordList>emptyList() : base.lists) {
            if (list.type == DICTIONARY && EngineBase.code(list.from) == language) {
                return search(list, 0, new Match() {
                    @Override
                    public boolean test(Entry entry) {
                        List<String> words = tokenizeStringByDatabaseDelims(0, entry.headword());
                        boolean found = false;
                        for (String word : words) {
                            found |= EngineBase.key(word).equals(key);
                        }
                        return words.size() > 1 && found;
                    }
                });
            }
        }
        return ERROR;
    }

    /** Grammar-test entries of the language that contain the text; the result list, -1 without such a list. */
    public int searchGrammar(int id, String text, int language, Object morphology) {
        for (WordList list : base == null ? Collections.<WordList>emptyList() : base.lists) {
            if (list.type == GRAMMATICTEST && EngineBase.code(list.from) == language) {
                return search(list, 0, contains(text));
            }
        }
        return ERROR;
    }

    /** Words starting with the text in the search dictionary of the current language; 0 when found. */
    public int searchByDictionaryForSearchList(int id, String text, Object morphology) {
        WordList currentList = list(current);
        for (WordList list : base == null ? Collections.<WordList>emptyList() : base.lists) {
            if (currentList != null && list.type == DICTIONARY_FOR_SEARCH && list.from.equals(currentList.from)) {
                return search(list, 0, startsWith(text)) < 0 ? ERROR : 0;
            }
        }
        return ERROR;
    }

    /** Words starting with the text in the current (auxiliary) list; the result list. */
    public int searchByAuxiliarySearchList(int id, String text, int searchLanguage, int dictionaryLanguage, int flags) {
        return search(list(current), 0, startsWith(text));
    }

    /** A result list where the entries sharing a headword (at least minimumSize) are put in a group entry. */
    public int groupSearchResultByHeadwords(int id, int minimumSize) {
        WordList source = list(current);
        if (source == null) {
            return ERROR;
        }
        LinkedHashMap<String, List<Entry>> groups = new LinkedHashMap<String, List<Entry>>();
        for (Entry entry : source.flat) {
            String key = EngineBase.key(entry.headword());
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<Entry>());
            }
            groups.get(key).add(entry);
        }
        WordList result = WordList.resultOf(source, REGULAR_SEARCH);
        for (List<Entry> group : groups.values()) {
            Entry head = group.size() > 1 && group.size() >= minimumSize ? result.addResult(group.get(0), null) : null;
            if (head != null) {
                head.children = new ArrayList<Entry>();
            }
            for (Entry entry : group) {
                result.addResult(entry, head);
            }
        }
        return install(result, true);
    }

    /** Orders a result list: equal headwords, then those starting with the text, then the rest. */
    public int sortSearchListRelevant(int id, int listIndex, final String text, Object[] query, int count) {
        return reorder(listIndex, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return relevance(a.headword(), text) - relevance(b.headword(), text);
            }
        });
    }

    /** Orders the current result list by the variant of the type (descending when order is 1). */
    public int sortResultByVariantType(int id, final int type, final int order) {
        return reorder(current, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                int result = EngineBase.compareExact(a.variants.get(type), b.variants.get(type));
                return order == 1 ? -result : result;
            }
        });
    }

    /** The query's words in comparison form. */
    public Object[] prepareQueryForSortingSearchResults(int id, String text, int flags) {
        ArrayList<Object> words = new ArrayList<Object>();
        for (String token : tokenizeStringByDatabaseDelims(id, text)) {
            words.add(EngineBase.key(token));
        }
        return words.toArray();
    }

    public Object[] prepareQueryForSortingSearchResults(int id, String text, Object morphology) {
        return prepareQueryForSortingSearchResults(id, text, 0);
    }

    /** The query's words in comparison form, joined by spaces and added to words. */
    public String prepareQueryForFullTextSearch(int id, String text, int flags, Object morphology, HashSet<String> words) {
        StringBuilder result = new StringBuilder();
        for (Object word : prepareQueryForSortingSearchResults(id, text, flags)) {
            if (words != null) {
                words.add((String) word);
            }
            result.append(result.length() > 0 ? " " : "").append(word);
        }
        return result.toString();
    }

    /** Drops the result lists of searches. */
    public void resetSearch(int id) {
        for (int i = lists.size() - 1; base != null && i >= base.lists.size(); i--) {
            if (lists.get(i) != null && lists.get(i).type == REGULAR_SEARCH) {
                removeCustomList(id, i);
            }
        }
    }

    // ---- articles, media, text ----

    /** Replays the article of the entry at a global index of the current list into the listener. */
    public int translateWord(int id, int globalIndex) {
        Entry entry = entry(current, globalIndex);
        if (entry == null) {
            return ERROR;
        }
        List<String[]> article = article(entry);
        listener.onEngineEvent(0);
        for (String[] block : article == null ? Collections.<String[]>emptyList() : article) {
            replay(block, entry.real);
        }
        listener.onEngineEvent(65535);
        return 0;
    }

    /** Articles are replayed synchronously, so no translation is left to clear. */
    public void clearTranslate(int id) {
    }

    /** The bytes of the picture file (every size reads the same file). */
    public byte[] getWordPicture(int id, int pictureIndex, int size) {
        return base == null ? null : readFile(base.pictures.get(pictureIndex));
    }

    public int getSoundIndexByText(int id, String text) {
        WordList list = list(current);
        for (Entry entry : list == null ? Collections.<Entry>emptyList() : list.flat) {
            if (EngineBase.compareIgnoreCase(entry.headword(), text) == 0 && entry.intAttr("snd") >= 0) {
                return entry.real.order;
            }
        }
        return ERROR;
    }

    public boolean IsWordHasSound(int id, String text) {
        return getSoundIndexByText(id, text) >= 0;
    }

    public boolean PlaySoundByText(int id, String text) {
        int index = getSoundIndexByText(id, text);
        return index >= 0 && playSoundByIndex(id, index, 1, -1, 0) == 0;
    }

    /**
     * Hands the PCM samples of the sound of the current list's entry at that position in the file
     * (of the encoded sound given before, in mode 1) to writeBytes.
     */
    public int playSoundByIndex(int id, int index, int count, int channel, int mode) {
        byte[] data;
        if (mode == 1 && encodedSound != null) {
            data = encodedSound;
            encodedSound = null;
        } else {
            data = base == null ? null : readFile(base.sounds.get(soundAt(current, index)));
        }
        if (data == null) {
            return ERROR;
        }
        byte[] pcm = pcmOf(data);
        listener.writeBytes(pcm, 0, pcm.length);
        return 0;
    }

    /** The snd= of the list's entry at that position in the file (the index the sound calls take). */
    private int soundAt(int listIndex, int order) {
        WordList list = list(listIndex);
        for (Entry entry : list == null ? Collections.<Entry>emptyList() : list.flat) {
            if (entry.real.order == order) {
                return entry.intAttr("snd");
            }
        }
        return ERROR;
    }

    /** The position in the file of the list's entry whose snd= is the sound (the index the sound calls take). */
    private int soundIndexOf(int listIndex, int sound) {
        for (Entry entry : list(listIndex).flat) {
            if (sound >= 0 && entry.intAttr("snd") == sound) {
                return entry.order;
            }
        }
        return ERROR;
    }

    /** Pairs of a form and its Short tag (0 = base form) for the word, from the morphology lists of the language. */
    public Object[] getWordFormsInternalMorpho(int id, String text, int language) {
        return forms(text, language);
    }

    public Object[] getWordFormsInternalMorpho(int id, String text, Object morphology) {
        return forms(text, getLanguageFrom(id));
    }

    /** As the internal forms; the second argument is the language (Integer) or a morphology module. */
    public Object[] getWordFormsExternalMorpho(int id, String text, Object language) {
        return forms(text, language instanceof Integer ? (Integer) language : getLanguageFrom(id));
    }

    /** Global indexes in the list of the entries that are base forms of the text. */
    public int[] getMorphoTips(int id, int listIndex, String text, Object morphology) {
        WordList list = list(listIndex);
        Object[] forms = list == null ? null : forms(text, EngineBase.code(list.from));
        ArrayList<Integer> found = new ArrayList<Integer>();
        for (int i = 0; forms != null && i + 1 < forms.length; i += 2) {
            int index = findHeadword(list, (String) forms[i]);
            if ((Short) forms[i + 1] == 0 && index >= 0 && !found.contains(index)) {
                found.add(index);
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        return result;
    }

    /**
     * The text with each word that is one of the forms, or a word form of one of them, in a
     * highlight span (the forms of the morphology lists are added to forms).
     */
    public String markWordForms(int id, String text, int flags, Object morphology, HashSet<String> forms) {
        HashSet<String> keys = new HashSet<String>();
        for (String form : forms == null ? new HashSet<String>() : new HashSet<String>(forms)) {
            keys.add(EngineBase.key(form));
            Object[] more = forms(form, getLanguageFrom(id));
            for (int i = 0; more != null && i < more.length; i += 2) {
                forms.add((String) more[i]);
                keys.add(EngineBase.key((String) more[i]));
            }
        }
        StringBuilder result = new StringBuilder();
        String all = text == null ? "" : text;
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || EngineBase.isDelimiter(all.charAt(i))) {
                String token = all.substring(start, i);
                boolean marked = !token.isEmpty() && keys.contains(EngineBase.key(token));
                result.append(marked ? "<span shdd-hl>" + token + "</span>" : token);
                if (i < all.length()) {
                    result.append(all.charAt(i));
                }
                start = i + 1;
            }
        }
        return result.toString();
    }

    /** The order of the sorted lists. */
    public int strCmpA(String a, String b) {
        return EngineBase.compareExact(a, b);
    }

    /** As strCmpA without case, accents and delimiters. */
    public int strICmp(String a, String b, int id) {
        return EngineBase.compareIgnoreCase(a, b);
    }

    public String toLowerUpperStr(int id, boolean upper, String text) {
        return text == null ? null : upper ? text.toUpperCase() : text.toLowerCase();
    }

    public String trimStartEndDelimiters(int id, String text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && EngineBase.isDelimiter(text.charAt(start))) {
            start++;
        }
        while (end > start && EngineBase.isDelimiter(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public LinkedList<String> tokenizeStringByDatabaseDelims(int id, String text) {
        LinkedList<String> tokens = new LinkedList<String>();
        StringBuilder token = new StringBuilder();
        String all = text == null ? "" : text;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || EngineBase.isDelimiter(all.charAt(i))) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
            } else {
                token.append(all.charAt(i));
            }
        }
        return tokens;
    }

    public boolean isSeparator(int id, int character) {
        return EngineBase.isDelimiter(character);
    }

    /** The locator of the entry at a global index of the current list: base id, list, global index, headword. */
    public byte[] getHistoryElementRaw(int id, int index) {
        Entry entry = entry(current, index);
        if (entry == null) {
            return null;
        }
        Entry real = entry.real;
        return (base.id + "\n" + real.list + "\n" + real.global + "\n" + real.headword()).getBytes(StandardCharsets.UTF_8);
    }

    /** Selects the locator's list and returns the entry's global index (found again by headword if moved), -1 if gone. */
    public int checkHistoryElementRaw(int id, byte[] data) {
        if (base == null || data == null) {
            return ERROR;
        }
        String[] parts = new String(data, StandardCharsets.UTF_8).split("\n", 4);
        int listIndex;
        int globalIndex;
        try {
            listIndex = Integer.parseInt(parts[1]);
            globalIndex = Integer.parseInt(parts[2]);
        } catch (RuntimeException e) {
            return ERROR;
        }
        if (!parts[0].equals(base.id) || parts.length < 4 || listIndex < 0 || listIndex >= base.lists.size()) {
            return ERROR;
        }
        Entry entry = entry(listIndex, globalIndex);
        if (entry == null || !parts[3].equals(entry.headword())) {
            globalIndex = findHeadword(base.lists.get(listIndex), parts[3]);
            if (globalIndex < 0) {
                return ERROR;
            }
        }
        select(listIndex);
        return globalIndex;
    }

    // ---- helpers ----

    private WordList list(int index) {
        return base != null && index >= 0 && index < lists.size() ? lists.get(index) : null;
    }

    private Entry entry(int listIndex, int globalIndex) {
        WordList list = list(listIndex);
        return list != null && globalIndex >= 0 && globalIndex < list.flat.size() ? list.flat.get(globalIndex) : null;
    }

    private void select(int listIndex) {
        current = listIndex;
        levelPath.clear();
        word = null;
    }

    /** The folder the path leads to (the list's root at the top). */
    private Entry node() {
        Entry node = list(current).root;
        for (int index : levelPath) {
            node = node.children.get(index);
        }
        return node;
    }

    private List<Entry> level() {
        return list(current) == null ? Collections.<Entry>emptyList() : node().children;
    }

    private Entry at(int local) {
        List<Entry> level = level();
        return local >= 0 && local < level.size() ? level.get(local) : null;
    }

    private LinkedList<Integer> pathOf(Entry entry) {
        LinkedList<Integer> path = new LinkedList<Integer>();
        for (Entry each = entry; each != null; each = each.parent) {
            List<Entry> siblings = each.parent == null ? list(each.list).root.children : each.parent.children;
            path.addFirst(siblings.indexOf(each));
        }
        return path;
    }

    private static String variant(Entry entry, WordList list, int realIndex) {
        if (entry == null || list == null || realIndex < 0 || realIndex >= list.variantTypes.length) {
            return null;
        }
        int type = list.variantTypes[realIndex];
        String value = entry.variants.get(type);
        if (value == null && type == 16) {
            value = String.valueOf(entry.real.order);
        }
        return value != null ? value : "";
    }

    private List<String[]> article(Entry entry) {
        String key = entry.attrs.get("art");
        return key == null || base == null ? null : base.articles.get(key);
    }

    private int compare(String a, String b, boolean exact) {
        return exact ? EngineBase.compareExact(a, b) : EngineBase.compareIgnoreCase(a, b);
    }

    /** The equal entry; else, in a sorted list, the first word after the text (or the last word). */
    private static int nearest(List<Entry> entries, String text, boolean sorted) {
        int lastWord = ERROR;
        for (int i = 0; i < entries.size(); i++) {
            if (EngineBase.compareIgnoreCase(entries.get(i).headword(), text) == 0) {
                return i;
            }
        }
        for (int i = 0; sorted && i < entries.size(); i++) {
            if (entries.get(i).children == null) {
                if (EngineBase.compareIgnoreCase(entries.get(i).headword(), text) > 0) {
                    return i;
                }
                lastWord = i;
            }
        }
        return lastWord;
    }

    /** Global index of the headword in the list: the same spelling first, else equal without case. */
    private static int findHeadword(WordList list, String headword) {
        for (int pass = 0; list != null && pass < 2; pass++) {
            for (Entry entry : list.flat) {
                if (pass == 0 ? entry.headword().equals(headword)
                        : EngineBase.compareIgnoreCase(entry.headword(), headword) == 0) {
                    return entry.global;
                }
            }
        }
        return ERROR;
    }

    private int reverseOf(WordList list) {
        for (int i = 0; i < base.lists.size(); i++) {
            WordList other = base.lists.get(i);
            if (other.type == DICTIONARY && other.from.equals(list.to) && other.to.equals(list.from)) {
                return i;
            }
        }
        return ERROR;
    }

    private String localized(Map<String, String> texts, int language, int field) {
        ArrayList<String> order = new ArrayList<String>();
        for (String locale : base.locales) {
            if (EngineBase.code(locale) == language || Integer.reverseBytes(EngineBase.code(locale)) == language) {
                order.add(locale);
            }
        }
        if (localization < base.locales.size()) {
            order.add(base.locales.get(localization));
        }
        order.addAll(base.locales);
        order.add("*");
        for (String locale : order) {
            String text = texts.get(locale + "|" + field);
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    private static int tolerance(String text) {
        return Math.max(1, EngineBase.key(text).length() / 3);
    }

    private static String sortedLetters(String text) {
        char[] letters = EngineBase.key(text).toCharArray();
        Arrays.sort(letters);
        return new String(letters);
    }

    private static int relevance(String headword, String text) {
        String key = EngineBase.key(headword);
        String query = EngineBase.key(text);
        return key.equals(query) ? 0 : key.startsWith(query) ? 1 : key.contains(query) ? 2 : 3;
    }

    private static Match contains(String text) {
        final String query = EngineBase.key(text);
        return new Match() {
            @Override
            public boolean test(Entry entry) {
                return !query.isEmpty() && EngineBase.key(entry.headword()).contains(query);
            }
        };
    }

    private static Match startsWith(String text) {
        final String query = EngineBase.key(text);
        return new Match() {
            @Override
            public boolean test(Entry entry) {
                return !query.isEmpty() && EngineBase.key(entry.headword()).startsWith(query);
            }
        };
    }

    /**
     * Collects the words (not folders) of the source that match into a new result list, polling
     * the listener (-1 at the start, then the percentage; false stops). Returns the list's index.
     */
    private int search(WordList source, int maxCount, Match match) {
        if (source == null || !listener.isEngineActive(-1)) {
            return ERROR;
        }
        WordList result = WordList.resultOf(source, REGULAR_SEARCH);
        int count = source.flat.size();
        for (int i = 0; i < count && (maxCount <= 0 || result.flat.size() < maxCount); i++) {
            if (i % 64 == 63 && !listener.isEngineActive(100 * i / count)) {
                return ERROR;
            }
            Entry entry = source.flat.get(i);
            if (entry.children == null && match.test(entry)) {
                result.addResult(entry, null);
            }
        }
        return install(result, true);
    }

    /** Adds a list (in the first free place after the base's lists); selects it when asked. */
    private int install(WordList list, boolean makeCurrent) {
        int index = lists.indexOf(null);
        if (index < 0) {
            index = lists.size();
            lists.add(list);
        } else {
            lists.set(index, list);
        }
        for (Entry entry : list.flat) {
            entry.list = index;
        }
        if (makeCurrent) {
            select(index);
        }
        return index;
    }

    private int reorder(int listIndex, Comparator<Entry> order) {
        WordList list = list(listIndex);
        if (base == null || list == null || listIndex < base.lists.size()) {
            return ERROR;
        }
        ArrayList<Entry> entries = new ArrayList<Entry>(list.root.children);
        Collections.sort(entries, order);
        list.root.children.clear();
        list.root.children.addAll(entries);
        list.flat.clear();
        for (Entry entry : entries) {
            entry.global = list.flat.size();
            list.flat.add(entry);
            for (Entry inside : entry.children == null ? Collections.<Entry>emptyList() : entry.children) {
                inside.global = list.flat.size();
                list.flat.add(inside);
            }
        }
        if (current == listIndex) {
            word = null;
        }
        return 0;
    }

    /** Forms from the morphology lists of the language: each base form (tag 0), then its inflected forms. */
    private Object[] forms(String text, int language) {
        if (base == null || text == null) {
            return null;
        }
        ArrayList<WordList> formLists = new ArrayList<WordList>();
        LinkedHashSet<String> baseForms = new LinkedHashSet<String>();
        for (WordList list : base.lists) {
            if (EngineBase.code(list.from) != language) {
                continue;
            }
            for (Entry entry : list.flat) {
                if (EngineBase.compareIgnoreCase(entry.headword(), text) == 0) {
                    if (list.type == MORPHOLOGY_BASE_FORM) {
                        baseForms.add(entry.headword());
                    } else if (list.type == MORPHOLOGY_INFLECTION_FORM && entry.attrs.get("base") != null) {
                        baseForms.add(entry.attrs.get("base"));
                    }
                }
            }
            if (list.type == MORPHOLOGY_INFLECTION_FORM) {
                formLists.add(list);
            }
        }
        if (baseForms.isEmpty()) {
            return null;
        }
        ArrayList<Object> result = new ArrayList<Object>();
        for (String baseForm : baseForms) {
            result.add(baseForm);
            result.add((short) 0);
            for (WordList list : formLists) {
                for (Entry entry : list.flat) {
                    if (EngineBase.compareIgnoreCase(entry.attrs.get("base"), baseForm) == 0) {
                        result.add(entry.headword());
                        result.add((short) Math.max(1, entry.intAttr("tag")));
                    }
                }
            }
        }
        return result.toArray();
    }

    private static String articleText(List<String[]> article) {
        StringBuilder text = new StringBuilder();
        for (String[] block : article) {
            int field = block[0].equals("text") || block[0].equals("phon") ? 2
                    : block[0].equals("link") ? 4 : block[0].equals("hide") || block[0].equals("url") ? 3
                    : block[0].equals("input") ? 5 : -1;
            if (field > 0 && field < block.length) {
                text.append(block[field]).append(' ');
            }
        }
        return text.toString();
    }

    /** The bytes of a picture or sound: given inline after "base64:", else a file next to the data file. */
    private byte[] readFile(String name) {
        if (name == null) {
            return null;
        }
        try {
            return name.startsWith("base64:") ? Base64.getMimeDecoder().decode(name.substring(7))
                    : Files.readAllBytes(new File(base.dir, name).toPath());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The samples of a RIFF/WAVE file's data chunk; anything else counts as PCM already. */
    private static byte[] pcmOf(byte[] data) {
        if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return data;
        }
        int position = 12;
        while (position + 8 <= data.length) {
            String chunk = new String(data, position, 4, StandardCharsets.US_ASCII);
            int size = (data[position + 4] & 255) | (data[position + 5] & 255) << 8
                    | (data[position + 6] & 255) << 16 | (data[position + 7] & 255) << 24;
            if (chunk.equals("data")) {
                return Arrays.copyOfRange(data, position + 8, Math.min(data.length, position + 8 + size));
            }
            position += 8 + size + (size & 1);
        }
        return new byte[0];
    }

    private static int styleOf(String[] block) {
        return Integer.parseInt(block[1]);
    }

    private static String field(String[] block, int index) {
        return index < block.length ? block[index] : null;
    }

    private static int number(String[] block, int index, int fallback) {
        return EngineBase.number(field(block, index), fallback);
    }

    /** One block record of an article as the listener's blocks. */
    private void replay(String[] block, Entry entry) {
        int style = block[0].equals("css") ? 0 : styleOf(block);
        switch (block[0]) {
            case "para":
                listener.addParagraphBlock(null, style, 0, field(block, 2), field(block, 3), field(block, 4),
                        field(block, 5), number(block, 6, 0), number(block, 7, 0));
                break;
            case "endpara":
                listener.addParagraphBlock(null, style, 1, null, null, null, null, 0, 0);
                break;
            case "text":
                listener.addTextBlock(block[2], 0, style);
                break;
            case "phon":
                listener.addPhoneticBlock(block[2], style);
                break;
            case "link":
                int listIndex = Integer.parseInt(block[2]);
                int target = findHeadword(list(listIndex), block[3]);
                listener.addLinkBlock(null, style, 0, listIndex, 0, "", target, null, -1);
                listener.addTextBlock(block[4], 0, style);
                listener.addLinkBlock(null, style, 1, listIndex, 0, "", target, null, -1);
                break;
            case "sound":
                int sound = soundIndexOf(entry.list, Integer.parseInt(block[2]));
                listener.addSoundBlock(style, sound, 0, block[3], field(block, 4), entry.list, entry.headword());
                listener.addSoundBlock(style, sound, 1, block[3], field(block, 4), entry.list, entry.headword());
                break;
            case "image":
                int picture = Integer.parseInt(block[2]);
                int width = number(block, 3, -1);
                int height = number(block, 4, -1);
                int full = number(block, 5, -1);
                listener.addImageBlock(style, picture, full, 0, width, null, height, null, 0, 0, null, null);
                listener.addImageBlock(style, picture, full, 1, width, null, height, null, 0, 0, null, null);
                break;
            case "hide":
                // A hide with a head opens without a label (the head's closing opens the body);
                // only a hide without a head carries its label.
                String head = field(block, 3);
                boolean hasHead = head != null && !head.isEmpty();
                listener.addHideBlock(null, style, 0, hasHead ? "" : block[2], 0);
                if (hasHead) {
                    listener.addHideControlBlock(null, style, 0);
                    listener.addTextBlock(head, 0, style);
                    listener.addHideControlBlock(null, style, 1);
                }
                break;
            case "endhide":
                listener.addHideBlock(null, style, 1, null, 0);
                break;
            case "test":
                listener.addTestBlock(null, style, 0, number(block, 2, 0));
                break;
            case "endtest":
                listener.addTestBlock(null, style, 1, 0);
                break;
            case "input":
                int type = Integer.parseInt(block[2]);
                listener.addTestInputBlock(null, style, 0, type, block[3], block[4], "");
                listener.addTextBlock(block[5], 0, style);
                listener.addTestInputBlock(null, style, 1, 0, block[3], block[4], "");
                break;
            case "ui":
                listener.addUiElementBlock(null, style, block[2], number(block, 3, 1));
                break;
            case "url":
                listener.addUrlBlock(null, style, block[2], 0);
                listener.addTextBlock(block[3], 0, style);
                listener.addUrlBlock(null, style, block[2], 1);
                break;
            case "switch":
                listener.addStyleBlock(null, style, 0, number(block, 2, 0), number(block, 3, 0), field(block, 4), 0,
                        number(block, 5, 1));
                break;
            case "endswitch":
                listener.addStyleBlock(null, style, 1, 0, 0, null, 0, 0);
                break;
            case "state":
                listener.addEmptyBlock(null, style, 0);
                break;
            case "endstate":
                listener.addEmptyBlock(null, style, 1);
                break;
            case "css":
                listener.setPendingHeader(Integer.parseInt(block[1]), block[2]);
                break;
            default:
                break;
        }
    }
}
