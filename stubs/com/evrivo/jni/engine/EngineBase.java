// Stand-in for the native engine's base reader: one dictionary base parsed from the plain text format described in Native.java.
package com.evrivo.jni.engine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

final class EngineBase {

    /** Style keys of the data file and the style-table keys (SldStyleInfo setters) they fill. */
    private static final String[][] STYLE_KEYS = {
            {"usage", "setStyleUsage"}, {"size", "setTextSizeInt"}, {"sizeStr", "setTextSizeStr"},
            {"bold", "setBold"}, {"italic", "setItalic"}, {"underline", "setUnderline"},
            {"color", "setColor"}, {"bg", "setBackgroundColor"}, {"level", "setLevel"},
            {"meta", "setStyleMetaType"}, {"visible", "setVisible"}, {"lang", "setLanguage"},
            {"bgAlpha", "setBackgroundColorAlpha"}, {"colorAlpha", "setColorAlpha"},
            {"strike", "setStrikethrough"}, {"family", "setFontFamely"}, {"font", "setFontName"},
            {"lineHeight", "setLineHeightInt"}, {"lineHeightStr", "setLineHeightStr"}};

    String id;
    int major;
    int minor;
    int brand;
    int words;
    final StringBuilder script = new StringBuilder();
    final ArrayList<TreeMap> styles = new ArrayList<TreeMap>();
    final ArrayList<String> locales = new ArrayList<String>();
    /** Base header strings by "language|field"; language "*" is any. */
    final HashMap<String, String> headers = new HashMap<String, String>();
    final HashMap<Integer, String> pictures = new HashMap<Integer, String>();
    final HashMap<Integer, String> sounds = new HashMap<Integer, String>();
    final ArrayList<WordList> lists = new ArrayList<WordList>();
    final HashMap<String, List<String[]>> articles = new HashMap<String, List<String[]>>();
    File dir;

    static final class WordList {
        int type;
        String from;
        String to;
        boolean sorted;
        boolean mixed;
        int alphabet;
        String letters;
        int[] variantTypes = {0};
        int[] variantStyles = {0};
        /** Localised names by "language|field". */
        HashMap<String, String> names = new HashMap<String, String>();
        final Entry root = new Entry(null);
        /** Every entry in global order (folders first, then their contents). */
        final ArrayList<Entry> flat = new ArrayList<Entry>();
        int entryCount;

        WordList() {
            root.children = new ArrayList<Entry>();
        }

        /** An empty result list of the given type that reads its entries like source. */
        static WordList resultOf(WordList source, int type) {
            WordList result = new WordList();
            result.type = type;
            if (source != null) {
                result.from = source.from;
                result.to = source.to;
                result.alphabet = source.alphabet;
                result.letters = source.letters;
                result.variantTypes = source.variantTypes;
                result.variantStyles = source.variantStyles;
                result.names = source.names;
            }
            return result;
        }

        /** Appends an entry standing for the base-list entry behind real, at the top or in parent. */
        Entry addResult(Entry real, Entry parent) {
            Entry entry = new Entry(real.real);
            entry.global = flat.size();
            entry.parent = parent;
            flat.add(entry);
            (parent == null ? root : parent).children.add(entry);
            return entry;
        }

        boolean hasFolders() {
            for (Entry entry : flat) {
                if (entry.children != null) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Entry {
        final HashMap<Integer, String> variants;
        final HashMap<String, String> attrs;
        /** The entry of a base list this one stands for (itself in a base list). */
        final Entry real;
        Entry parent;
        /** Null for a word, a list (maybe empty) for a folder. */
        ArrayList<Entry> children;
        int list;
        int global;
        /** Position in the data file within its list. */
        int order;

        Entry(Entry real) {
            this.real = real == null ? this : real;
            this.variants = real == null ? new HashMap<Integer, String>() : real.variants;
            this.attrs = real == null ? new HashMap<String, String>() : real.attrs;
        }

        String headword() {
            return variants.get(0);
        }

        int intAttr(String key) {
            String value = attrs.get(key);
            return value == null ? -1 : Integer.parseInt(value);
        }
    }

    /** Reads the base from the whole file (length 0) or from length bytes at start. */
    static EngineBase read(File file, long start, long length) throws IOException {
        byte[] data;
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long size = length > 0 ? length : in.length() - start;
            if (start < 0 || size < 0 || start + size > in.length()) {
                throw new IOException("range outside the file");
            }
            data = new byte[(int) size];
            in.seek(start);
            in.readFully(data);
        } finally {
            in.close();
        }
        EngineBase base = new EngineBase();
        base.dir = file.getParentFile();
        base.parse(new String(data, StandardCharsets.UTF_8));
        return base;
    }

    private void parse(String text) throws IOException {
        WordList list = null;
        LinkedList<Entry> folders = new LinkedList<Entry>();
        List<String[]> article = null;
        int lineNo = 0;
        for (String raw : text.split("\r?\n")) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String kind = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            String[] f = fields(rest);
            try {
                if (id == null && !kind.equals("base")) {
                    throw new IOException("the base line must come first");
                }
                if (article != null) {
                    if (kind.equals("end")) {
                        article = null;
                    } else {
                        String[] block = new String[f.length + 1];
                        block[0] = kind;
                        System.arraycopy(f, 0, block, 1, f.length);
                        article.add(block);
                    }
                    continue;
                }
                switch (kind) {
                    case "base":
                        id = f[0];
                        String[] version = f[1].split("\\.");
                        major = Integer.parseInt(version[0]);
                        minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
                        HashMap<String, String> options = options(f, 2);
                        brand = number(options.get("brand"), 0);
                        words = number(options.get("words"), 0);
                        break;
                    case "script":
                        script.append(rest).append('\n');
                        break;
                    case "locale":
                        locales.add(rest);
                        break;
                    case "header":
                        headers.put(f[0] + "|" + Integer.parseInt(f[1]), f[2]);
                        break;
                    case "style":
                        inOrder(f[0], styles.size());
                        styles.add(style(options(f, 1)));
                        break;
                    case "picture":
                        pictures.put(Integer.parseInt(f[0]), f[1]);
                        break;
                    case "sound":
                        sounds.put(Integer.parseInt(f[0]), f[1]);
                        break;
                    case "list":
                        inOrder(f[0], lists.size());
                        list = list(options(f, 1));
                        lists.add(list);
                        folders.clear();
                        break;
                    case "name":
                        list.names.put(f[0] + "|" + Integer.parseInt(f[1]), f[2]);
                        break;
                    case "entry":
                    case "folder":
                        Entry entry = new Entry(null);
                        entry.variants.put(0, f[0]);
                        for (int i = 1; i < f.length; i++) {
                            int eq = f[i].indexOf('=');
                            String key = f[i].substring(0, eq).trim();
                            String value = f[i].substring(eq + 1).trim();
                            if (Character.isDigit(key.charAt(0))) {
                                entry.variants.put(Integer.parseInt(key), value);
                            } else {
                                entry.attrs.put(key, value);
                            }
                        }
                        entry.list = lists.size() - 1;
                        entry.order = list.entryCount++;
                        Entry parent = folders.isEmpty() ? list.root : folders.getLast();
                        entry.parent = parent == list.root ? null : parent;
                        parent.children.add(entry);
                        if (kind.equals("folder")) {
                            entry.children = new ArrayList<Entry>();
                            folders.add(entry);
                        }
                        break;
                    case "end":
                        folders.removeLast();
                        break;
                    case "article":
                        article = new ArrayList<String[]>();
                        articles.put(rest, article);
                        break;
                    default:
                        throw new IOException("unknown record " + kind);
                }
            } catch (RuntimeException e) {
                throw new IOException("line " + lineNo + ": " + line, e);
            }
        }
        if (id == null || article != null) {
            throw new IOException("no base line, or an article without end");
        }
        for (List<String[]> each : articles.values()) {
            for (String[] block : each) {
                if (!block[0].equals("css") && !isStyle(block.length > 1 ? block[1] : null)) {
                    throw new IOException("a " + block[0] + " block whose style is not in the style table");
                }
            }
        }
        for (WordList each : lists) {
            for (int style : each.variantStyles) {
                if (!isStyle(String.valueOf(style))) {
                    throw new IOException("a list variant whose style is not in the style table");
                }
            }
            if (each.sorted) {
                sort(each.root.children);
            }
            flatten(each, each.root.children);
        }
    }

    private boolean isStyle(String number) {
        try {
            int style = number(number, -1);
            return style >= 0 && style < styles.size();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The "|"-separated fields, trimmed; a field in double quotes keeps its spaces. */
    private static String[] fields(String rest) {
        String[] f = rest.split("\\|", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].trim();
            if (f[i].length() >= 2 && f[i].startsWith("\"") && f[i].endsWith("\"")) {
                f[i] = f[i].substring(1, f[i].length() - 1);
            }
        }
        return f;
    }

    /** key=value fields from index from on; a bare word counts as key=1. */
    private static HashMap<String, String> options(String[] f, int from) {
        HashMap<String, String> options = new HashMap<String, String>();
        for (int i = from; i < f.length; i++) {
            int eq = f[i].indexOf('=');
            if (eq < 0) {
                options.put(f[i], "1");
            } else {
                options.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
            }
        }
        return options;
    }

    private static void inOrder(String number, int expected) throws IOException {
        if (Integer.parseInt(number) != expected) {
            throw new IOException("number " + number + " out of order, expected " + expected);
        }
    }

    /** Decimal, or hexadecimal after 0x. */
    static int number(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        return value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Integer.parseInt(value);
    }

    private TreeMap style(HashMap<String, String> options) {
        TreeMap<String, Object> style = new TreeMap<String, Object>();
        for (String[] key : STYLE_KEYS) {
            String value = options.get(key[0]);
            if (key[0].equals("lang")) {
                style.put(key[1], code(value != null ? value : locales.isEmpty() ? null : locales.get(0)));
            } else if (key[0].equals("visible")) {
                style.put(key[1], number(value, 1));
            } else if (key[1].endsWith("Str")) {
                style.put(key[1], value != null ? value : "");
            } else if (key[0].equals("color") || key[0].equals("bg")) {
                style.put(key[1], value == null ? 0 : (int) Long.parseLong(value, 16));
            } else {
                style.put(key[1], number(value, key[0].endsWith("Alpha") ? 255 : 0));
            }
        }
        return style;
    }

    private static WordList list(HashMap<String, String> options) {
        WordList list = new WordList();
        list.type = number(options.get("type"), 1);
        list.from = options.get("from");
        list.to = options.get("to");
        list.sorted = options.containsKey("sorted");
        list.mixed = options.containsKey("mixed");
        list.alphabet = number(options.get("alphabet"), 0);
        list.letters = options.get("letters");
        if (options.containsKey("variants")) {
            String[] types = options.get("variants").split(",");
            list.variantTypes = new int[types.length];
            list.variantStyles = new int[types.length];
            for (int i = 0; i < types.length; i++) {
                String[] typeAndStyle = types[i].trim().split(":");
                list.variantTypes[i] = Integer.parseInt(typeAndStyle[0]);
                list.variantStyles[i] = typeAndStyle.length > 1 ? Integer.parseInt(typeAndStyle[1]) : 0;
            }
        }
        return list;
    }

    private static void sort(List<Entry> entries) {
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                if ((a.children == null) != (b.children == null)) {
                    return a.children == null ? -1 : 1;
                }
                return compareExact(a.headword(), b.headword());
            }
        });
        for (Entry entry : entries) {
            if (entry.children != null) {
                sort(entry.children);
            }
        }
    }

    private static void flatten(WordList list, List<Entry> entries) {
        for (Entry entry : entries) {
            entry.global = list.flat.size();
            list.flat.add(entry);
            if (entry.children != null) {
                flatten(list, entry.children);
            }
        }
    }

    /** The engine's form of a 4-char code: the first char in the lowest byte. */
    static int code(String code4) {
        if (code4 == null || code4.length() < 4) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result |= (code4.charAt(i) & 255) << (8 * i);
        }
        return result;
    }

    /** The comparison form: no case, accents, spaces or punctuation ("Äpfel-Baum" gives "apfelbaum"). */
    static String key(String text) {
        if (text == null) {
            return "";
        }
        String folded = Normalizer.normalize(text.replace("ß", "ss"), Normalizer.Form.NFD);
        StringBuilder result = new StringBuilder(folded.length());
        for (int i = 0; i < folded.length(); i++) {
            char c = folded.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }

    /** Order of the sorted lists: by comparison form, then by the text without delimiters. */
    static int compareExact(String a, String b) {
        int result = key(a).compareTo(key(b));
        if (result == 0) {
            result = stripDelimiters(a).compareTo(stripDelimiters(b));
        }
        return Integer.signum(result);
    }

    static int compareIgnoreCase(String a, String b) {
        return Integer.signum(key(a).compareTo(key(b)));
    }

    static String stripDelimiters(String text) {
        StringBuilder result = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!isDelimiter(text.charAt(i))) {
                    result.append(text.charAt(i));
                }
            }
        }
        return result.toString();
    }

    static boolean isDelimiter(int c) {
        return !Character.isLetterOrDigit(c);
    }

    /** Edit distance between the comparison forms. */
    static int distance(String a, String b) {
        String x = key(a);
        String y = key(b);
        int[] previous = new int[y.length() + 1];
        int[] row = new int[y.length() + 1];
        for (int j = 0; j <= y.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= x.length(); i++) {
            row[0] = i;
            for (int j = 1; j <= y.length(); j++) {
                int cost = x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1;
                row[j] = Math.min(Math.min(row[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = row;
            row = swap;
        }
        return previous[y.length()];
    }
}
