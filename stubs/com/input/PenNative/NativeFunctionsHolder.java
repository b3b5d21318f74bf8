// Stand-in for the native handwriting recogniser of the pen SDK (com.input.PenNative.NativeFunctionsHolder).
package com.input.PenNative;

/*
 * Recognition rule of this stand-in (no native engine, no trained data):
 * 1. The strokes are cut into letters from left to right: a stroke belongs to the letter before
 *    it when their horizontal ranges overlap or lie less than an eighth of that letter's height
 *    apart, else it starts a new letter. A gap between two letters wider than the letters' mean
 *    height puts the word separator between them.
 * 2. A letter's strokes are joined in drawing order into one path (pen-up moves included),
 *    centred and scaled into a unit square (by its width and height, or by its longer side when
 *    the shorter one is under 30% of it), and resampled to 32 points evenly spaced along the
 *    path. TEMPLATES, the outlines of the block capitals A-Z drawn in the usual stroke order on a
 *    5x5 grid (y down), are treated the same way.
 * 3. The letter is the template with the smallest mean distance between corresponding points,
 *    among the templates with as many strokes as the letter when there are any; it is given in
 *    lower case.
 * 4. The best word is the text before the cursor followed by the letters. With the dictionary
 *    function on, a last word (after the last separator, together with the letters after the
 *    cursor) that no word of the pen dictionary begins with is replaced by the beginning of the
 *    first dictionary word that it begins with after one of its letters is changed, if there is
 *    one. A pen dictionary is a UTF-8 word list, one word per line.
 */

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NativeFunctionsHolder {
    private static final int POINTS = 32;
    private static final String[] TEMPLATES = {
            "04 20 44|13 33", "00 04|00 30 41 22 43 34 04", "40 10 01 03 14 44",
            "00 04|00 20 41 43 24 04", "40 00 04 44|02 32", "40 00 04|02 32",
            "40 10 01 03 14 34 43 42 22", "00 04|02 42|40 44", "20 24", "40 43 34 14 03",
            "00 04|40 02 44", "00 04 44", "04 00 22 40 44", "04 00 44 40",
            "20 01 03 24 43 41 20", "00 04|00 30 41 32 02", "20 01 03 24 43 41 20|22 44",
            "00 04|00 30 41 32 02 44", "40 10 01 12 32 43 34 04", "00 40|20 24",
            "00 03 14 34 43 40", "00 24 40", "00 14 22 34 40", "00 44|40 04", "00 22 40|22 24",
            "00 40 04 44"};
    private static final List<String> words = new ArrayList<>();
    private static char[] separators = {' '};
    private static char separator = ' ';
    private static String bestWord;

    /** Checks the core data: err[0] is 0 when the file holds the range off..off+len (whole file when off is negative). */
    public static void crInit(String dict, String filesDir, long off, long len, String[] out, int[] err, short flags) {
        File core = dict == null ? null : new File(dict);
        err[0] = core != null && core.isFile() && (off < 0 || core.length() >= off + len) ? 0 : 1;
    }

    /** Loads the pen dictionary (the range off..off+len of the file, all of it when off is negative) and the separators. */
    public static void crSetActiveCharSets(char[] langs, char[] dict, long off, long len, char[] separators, char[] separator, int waitMs) {
        NativeFunctionsHolder.separators = separators;
        NativeFunctionsHolder.separator = separator[0];
        bestWord = null;
        words.clear();
        try (RandomAccessFile file = new RandomAccessFile(new String(dict), "r")) {
            byte[] data = new byte[(int) (off < 0 ? file.length() : len)];
            file.seek(Math.max(off, 0));
            file.readFully(data);
            for (String word : new String(data, "UTF-8").split("\n")) {
                if (word.trim().length() > 0) {
                    words.add(word.trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            // no pen dictionary: words stay as they are written
        }
    }

    /** The best word of the last recognition, null before it. */
    public static char[] crGetBestWord() {
        return bestWord == null ? null : bestWord.toCharArray();
    }

    /** The template strokes (grid points x, y, x, y ...) of the letters of a pen language, none for a language without Latin letters. */
    public static float[][][] crGetCopyBook(char language) {
        float[][][] book = new float[PenReaderSupportedLangsClass.isLatin(language) ? TEMPLATES.length : 0][][];
        for (int i = 0; i < book.length; i++) {
            List<List<float[]>> strokes = parse(TEMPLATES[i]);
            book[i] = new float[strokes.size()][];
            for (int s = 0; s < strokes.size(); s++) {
                book[i][s] = new float[strokes.get(s).size() * 2];
                for (int p = 0; p < strokes.get(s).size(); p++) {
                    book[i][s][2 * p] = strokes.get(s).get(p)[0];
                    book[i][s][2 * p + 1] = strokes.get(s).get(p)[1];
                }
            }
        }
        return book;
    }

    /** Reads the strokes (points {x, y}) by the rule above; returns the letters and keeps the best word. */
    static String recognize(List<List<float[]>> strokes, String before, String after, boolean useDictionary) {
        List<List<List<float[]>>> letters = new ArrayList<>();
        List<float[]> boxes = new ArrayList<>();
        for (List<float[]> stroke : strokes) {
            float[] box = bounds(stroke);
            float[] last = boxes.isEmpty() ? null : boxes.get(boxes.size() - 1);
            float slack = last == null ? 0 : (last[3] - last[1]) / 8;
            if (last != null && box[0] <= last[2] + slack && box[2] >= last[0] - slack) {
                letters.get(letters.size() - 1).add(stroke);
                last[0] = Math.min(last[0], box[0]);
                last[1] = Math.min(last[1], box[1]);
                last[2] = Math.max(last[2], box[2]);
                last[3] = Math.max(last[3], box[3]);
            } else {
                List<List<float[]>> letter = new ArrayList<>();
                letter.add(stroke);
                letters.add(letter);
                boxes.add(box);
            }
        }
        float height = 0;
        for (float[] box : boxes) {
            height += (box[3] - box[1]) / boxes.size();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < letters.size(); i++) {
            if (i > 0 && boxes.get(i)[0] - boxes.get(i - 1)[2] > height) {
                text.append(separator);
            }
            text.append(classify(letters.get(i)));
        }
        String word = before + text;
        bestWord = useDictionary ? correct(word, after) : word;
        return text.toString();
    }

    private static char classify(List<List<float[]>> letter) {
        float[] path = normalize(letter);
        boolean sameCount = false;
        for (String template : TEMPLATES) {
            sameCount |= template.split("\\|").length == letter.size();
        }
        char best = '?';
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < TEMPLATES.length; i++) {
            List<List<float[]>> template = parse(TEMPLATES[i]);
            if (sameCount && template.size() != letter.size()) {
                continue;
            }
            float[] other = normalize(template);
            double distance = 0;
            for (int p = 0; p < POINTS; p++) {
                distance += Math.hypot(path[2 * p] - other[2 * p], path[2 * p + 1] - other[2 * p + 1]);
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = (char) ('a' + i);
            }
        }
        return best;
    }

    private static String correct(String word, String after) {
        int start = 0;
        for (int i = 0; i < word.length(); i++) {
            start = isSeparator(word.charAt(i)) ? i + 1 : start;
        }
        int end = 0;
        while (end < after.length() && !isSeparator(after.charAt(end))) {
            end++;
        }
        String last = word.substring(start).toLowerCase(Locale.ROOT);
        String whole = last + after.substring(0, end).toLowerCase(Locale.ROOT);
        if (words.isEmpty() || last.length() < 2 || beginsAny(whole)) {
            return word;
        }
        for (int i = 0; i < last.length(); i++) {
            for (String candidate : words) {
                if (candidate.length() >= whole.length() && candidate.startsWith(whole.substring(0, i))
                        && candidate.startsWith(whole.substring(i + 1), i + 1)) {
                    return word.substring(0, start) + candidate.substring(0, last.length());
                }
            }
        }
        return word;
    }

    private static boolean isSeparator(char c) {
        return c == separator || new String(separators).indexOf(c) >= 0;
    }

    private static boolean beginsAny(String text) {
        for (String candidate : words) {
            if (candidate.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private static List<List<float[]>> parse(String template) {
        List<List<float[]>> strokes = new ArrayList<>();
        for (String stroke : template.split("\\|")) {
            List<float[]> points = new ArrayList<>();
            for (String point : stroke.split(" ")) {
                points.add(new float[]{point.charAt(0) - '0', point.charAt(1) - '0'});
            }
            strokes.add(points);
        }
        return strokes;
    }

    static float[] bounds(List<float[]> points) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] point : points) {
            box[0] = Math.min(box[0], point[0]);
            box[1] = Math.min(box[1], point[1]);
            box[2] = Math.max(box[2], point[0]);
            box[3] = Math.max(box[3], point[1]);
        }
        return box;
    }

    /** The joined strokes in the unit square, resampled to POINTS points (x, y, x, y ...). */
    private static float[] normalize(List<List<float[]>> strokes) {
        List<float[]> path = new ArrayList<>();
        for (List<float[]> stroke : strokes) {
            path.addAll(stroke);
        }
        float[] box = bounds(path);
        float w = box[2] - box[0], h = box[3] - box[1];
        float scale = Math.max(Math.max(w, h), 1e-6f);
        float sx = Math.min(w, h) > 0.3f * scale ? w : scale, sy = Math.min(w, h) > 0.3f * scale ? h : scale;
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            length += Math.hypot(path.get(i)[0] - path.get(i - 1)[0], path.get(i)[1] - path.get(i - 1)[1]);
        }
        double step = length / (POINTS - 1), walked = 0;
        float[] out = new float[POINTS * 2];
        int n = 0;
        for (int i = 1; i < path.size(); i++) {
            float[] a = path.get(i - 1), b = path.get(i);
            double d = Math.hypot(b[0] - a[0], b[1] - a[1]);
            for (; n < POINTS && walked + d >= n * step; n++) {
                double t = d == 0 ? 0 : (n * step - walked) / d;
                out[2 * n] = (float) ((a[0] + t * (b[0] - a[0]) - (box[0] + box[2]) / 2) / sx + 0.5);
                out[2 * n + 1] = (float) ((a[1] + t * (b[1] - a[1]) - (box[1] + box[3]) / 2) / sy + 0.5);
            }
            walked += d;
        }
        float[] end = path.get(path.size() - 1);
        for (; n < POINTS; n++) {
            out[2 * n] = (end[0] - (box[0] + box[2]) / 2) / sx + 0.5f;
            out[2 * n + 1] = (end[1] - (box[1] + box[3]) / 2) / sy + 0.5f;
        }
        return out;
    }
}
