/*
 * Turns the blocks of one dictionary article into a complete HTML page for a web view. prepare
 * resets the per-page state. prepareItem records the current item and finds its neighbouring
 * running-head items. visit is called for each block: it collects the blocks to render and notes
 * which styles and link colors they use. endBuilding then writes the head, CSS, scripts, running
 * heads and rendered body through the HtmlConsumer, and getCaption post-processes that text. Style
 * rules must be installed with applyStyleInfos before blocks are visited, because visit reads
 * styleInfos and endBuilding emits only the classStyles entries marked used. Nested helpers build
 * the dotless-i accent CSS and encode list links as URIs and Bundles.
 */
package com.evrivo.translation;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.StreamUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.ItemSource;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.FavoritesAdapter;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.translation.block.ArticleEventBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BlockList;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.walker.BlockWalker;
import com.evrivo.translation.html.BaseRenderer;
import com.evrivo.translation.html.HtmlTextRenderer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class HtmlBuilder extends BlockWalker {

    /**
     * Markers around the section that insertGeneratedStyles fills; endBuilding writes them next to
     * each other, so the section starts empty.
     */
    static final String tagGenStylesStart = "<!-- BEGIN_GEN_STYLES -->";
    static final String tagGenStylesEnd = "<!-- END_GEN_STYLES -->";

    /**
     * Arrow icon size in density-independent pixels: the drawable's intrinsic pixel size divided
     * by the screen density, rounded. A 48-pixel-wide drawable at density 2.0 gives 24. Used for
     * the arrow img size and the width of blank head cells.
     */
    private static final int iconWidth;
    private static final int iconHeight;

    /**
     * Characters isSeparator treats as separators before it asks the dictionary engine.
     */
    private static final char[] separators;

    static {
        // The static initializer reads application resources through LaunchApplication, so that
        // application object must be set up before this class is loaded.
        BitmapDrawable drawable = (BitmapDrawable) LaunchApplication.getAppResources().getDrawable(R.drawable.running_heads_arrow_previous);
        iconWidth = Math.round(drawable.getIntrinsicWidth() / LaunchApplication.getAppResources().getDisplayMetrics().density);
        iconHeight = Math.round(drawable.getIntrinsicHeight() / LaunchApplication.getAppResources().getDisplayMetrics().density);

         separators = new char[] {'-', '\n', 0x060C, 0x061B, 0x061E, 0x061F };
    }

    /**
     * Receives the running heads and flash-card links found while building; replaced on every
     * prepare.
     */
    private TranslationCallback blockSink;
    private Dictionary dictionary;
    /**
     * Indexed by a block's styleIndex; set by applyStyleInfos and read by visit, toRoman and
     * sameFont.
     */
    private List<SldStyleInfo> styleInfos;
    /**
     * Output buffer for the page; null until prepare and again after reset, and endBuilding writes
     * nothing while it is null.
     */
    private HtmlConsumer htmlConsumer;
    private RenderContext blockCollector;
    private BaseRenderer pageWriter;
    /**
     * Item set by prepareItem; endBuilding and isHighlighted read it, so prepareItem must run
     * before them.
     */
    private WordItem currentItem;
    /**
     * Previous and next neighbour items for the running heads; either may be null.
     */
    private Pair<WordItem, WordItem> runningHeadPair;

    private boolean building;

    private BaseRenderer externalRenderer;
    private Dictionary dictionaryOverride;

    /**
     * Style index mapped to its full ".S<index> ..." CSS rule; filled by applyStyleInfos and kept
     * across prepare calls.
     */
    private final SparseArray<String> classStyles = new SparseArray<String>();
    /**
     * Link color classes keyed by block cssId; the first cssEntry seen for an id is kept.
     */
    private final SparseArray<String> colorClasses = new SparseArray<String>();
    /**
     * Style indexes used by collected blocks on the current page; only these rules are emitted.
     */
    private final SparseBooleanArray usedStyles = new SparseBooleanArray();

    private StringBuilder extraHtml = new StringBuilder();

    /**
     * SDC script fetched once per builder by prepareItem; an empty string means the engine gave
     * none.
     */
    private String sdcScript = null;

    private Context context;
    private DictionaryManager2 appState;
    private final FavoritesStore resourceManager;

    // Helpers for rendering dotless i and its diacritics.
    // The accent styles are only written up to the SDK level given by BrandSpecs.

    public static class DotlessIHelper {

        /**
         * The first string of each pair is returned by lookupAccent and the second is a CSS rule
         * emitted by buildCss; lower is for short following letters, upper for capitals and
         * ascenders.
         */
        public static class AccentEntry {
            final Pair<String, String> lower;
            final Pair<String, String> upper;

            public AccentEntry(Pair<String, String> lower, Pair<String, String> upper) {
                this.lower = lower;
                this.upper = upper;
            }
        }

        private final static HashMap<Character, AccentEntry> accentMap;
        private final static Set<Character> ascenderLetters;

        /**
         * Combining mark mapped to the precomposed accented-i character that the CSS draws over a
         * dotless base.
         */
        private final static Map<Character, Character>  combiningToDotless;

        static {
            accentMap = BrandSpecs.getInstance().getAccentStyles();

            // Letters treated as tall: when one follows the accent, lookupAccent picks the upper
            // variant even though the letter is lowercase.
            ascenderLetters = new TreeSet<Character>();
            ascenderLetters.add('d');
            ascenderLetters.add('f');
            ascenderLetters.add('h');
            ascenderLetters.add('k');
            ascenderLetters.add('l');
            ascenderLetters.add('t');

            combiningToDotless = new TreeMap<Character, Character>();
            combiningToDotless.put('\u0300', '\u00ec'); //grave
            combiningToDotless.put('\u0301', '\u00ed'); //acute
            combiningToDotless.put('\u0302', '\u00ee'); //circumflex
            combiningToDotless.put('\u0304', '\u012b'); //macron
            combiningToDotless.put('\u0308', '\u00ef'); //umlaut
            combiningToDotless.put('\u030c', '\u01d0'); //caron
        }

        /**
         * The accent rules from the branding are emitted only when the device SDK level is at or
         * below the BrandSpecs value. One ::before rule is always emitted per combining mark; it
         * places the mapped precomposed character absolutely, centred across its element, offset
         * from the top by the branded header padding. The element therefore needs a positioned
         * container, which the ".pr" rule in writeArticleStyles can provide.
         */
        static String buildCss() {
            StringBuilder css = new StringBuilder();

            if(Build.VERSION.SDK_INT <= BrandSpecs.getInstance().getHeaderSpacing()) {
                for (AccentEntry dotlessi : accentMap.values()) {
                    css.append(dotlessi.lower.second).append('\n');
                    css.append(dotlessi.upper.second).append('\n');
                }
            }

            for(Map.Entry<Character, Character> pair : combiningToDotless.entrySet()) {
                css.append(".").append(DotlessIHelper.dotlessClassName(pair.getKey())).append(":before ");
                css.append("{content:'").append(pair.getValue()).append("';");
                css.append("position:absolute;");
                css.append("text-indent:0;");
                css.append("left:0;right:0;");
                css.append("top:").append(BrandSpecs.getInstance().getHeaderPadding()).append(";");
                css.append("text-align:center;}\n");
            }

            return css.toString();
        }

        public static String dotlessClassName(char c) {
            return "dotlessI_" + Integer.toHexString(c);
        }

        public static String lookupAccent(Character accentChar, Character nextChar) {
            // Example: with 'a' next the lower markup is returned; with 'T' or 'l' next the upper
            // markup is returned. accentChar is expected to have a mapping, which hasAccentMapping
            // checks.
            boolean nextIsLCase = !Character.isUpperCase(nextChar) && !ascenderLetters.contains(nextChar);
            return nextIsLCase ? accentMap.get(accentChar).lower.first : accentMap.get(accentChar).upper.first;
        }

        public static boolean hasAccentMapping(Character accentChar) {
            return accentMap.containsKey(accentChar);
        }

        public static boolean isCombiningMark(Character c) {
            return combiningToDotless.containsKey(c);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The favorites store is created here but opened only while prepareItem needs it.
     */
    public HtmlBuilder (Context c) {
        context = c;
        appState = LaunchApplication.getInstance().getOrCreateSession();
        resourceManager = new FavoritesStore(c);
    }

    public DictionaryManager getAppDictionary() {
            return appState.getDictionaries();
    }

    public static class LinkModel {
        public static enum LinkType {
            ARTICLE,
            PATH,
            SCROLL,
            SMART_NAVIGATE_ARTICLE,
            ARTICLE_FROM_CROSS_REF
        }

        /**
         * Identifies a list entry by list id, entry index and label, and travels as a URI query
         * string so it can be stored in a Bundle. Only the WordItem constructors keep the article;
         * links rebuilt from a URI have a null article.
         */
        public static class ListLink {
            public final LinkType type;
            public final int listId;
            public final int entryId;
            public final String label;
            public WordItem article = null;

            public ListLink(WordItem item) {
                this(item, LinkType.ARTICLE);
            }

            public ListLink(WordItem item, LinkType type) {
                this.type = type;
                listId = item.getListId();
                entryId = item.getEntryIndex();
                label = item.getLabel();
                article = item;
            }

            public ListLink(LinkType type, int listId, int entryId, String label) {
                this.type = type;
                this.listId = listId;
                this.entryId = entryId;
                this.label = label;
            }

            /**
             * A null bundle is replaced by a new one; the link is stored as its URI string under a
             * single key, which fromBundle reads back.
             */
            public static Bundle putIntoBundle(Bundle bundle, ListLink link){
                if (bundle == null){
                    bundle = new Bundle();
                }
                bundle.putString("KEY_BUNDLE_URI_LINK", link.toUriString());
                return bundle;
            }

            /**
             * A missing or non-numeric listId or entryId, or an unknown or missing type name,
             * makes parseInt or valueOf throw; that is caught, so the result is null instead of an
             * exception. A missing label does not fail and leaves label null.
             */
            public static ListLink parseUri(Uri uri) {
                ListLink link = null;
                String type = uri.getQueryParameter("type");
                String listId = uri.getQueryParameter("listId");
                String entryId = uri.getQueryParameter("entryId");
                String label = uri.getQueryParameter("label");
                try{
                    link = new ListLink(LinkType.valueOf(type), Integer.parseInt(listId), Integer.parseInt(entryId), label);
                }catch (IllegalArgumentException | NullPointerException e){

                }
                return link;
            }

            /**
             * Any failure, including a null bundle or missing key, yields null.
             */
            public static ListLink fromBundle(Bundle bundle){
                ListLink link = null;
                try{
                    link = parseUri(Uri.parse(bundle.getString("KEY_BUNDLE_URI_LINK")));
                }catch (Exception e){
                    link = null;
                }
                return link;
            }

            String toUriString() {
                String scheme = "additional-list-hierarchy://" + "state" + "/link";
                return String.format("%s?%s", scheme, toString());
            }

            @Override
            public String toString() {
                // The label is encoded so that characters such as & or = in it cannot break the
                // query that parseUri reads back.
                return  String.format("type=%s&listId=%d&entryId=%d&label=%s", type.toString(), listId, entryId, Uri.encode(label));
            }
        }
    }

    public void applyDictionaryStyles() {
        // Works on a copy of the dictionary's list; applyStyleInfos still sets the branded color
        // on each shared SldStyleInfo.
        setStyleInfosFromList(new ArrayList<SldStyleInfo>(getDictionary().getStyleInfos()));
    }

    /**
     * The append methods delegate to the HtmlConsumer and return this, so calls can be chained;
     * all of them need a prepared builder.
     */
    public HtmlBuilder appendLength(int position) {
        htmlConsumer.appendLength(position);
        return this;
    }

    public HtmlBuilder appendInt(int value) {
        htmlConsumer.appendInt(value);
        return this;
    }

    public HtmlBuilder appendString(String str) {
        htmlConsumer.appendString(str);
        return this;
    }

    public HtmlBuilder appendChar(char c) {
        htmlConsumer.appendChar(c);
        return this;
    }

    /**
     * The color is packed as RGBA with alpha in the low byte. Examples: 0x11223300 gives
     * "transparent"; 0x112233FF gives "#112233"; 0x11223380 gives rgba(17,34,51,…) with alpha
     * 128/255, about 0.502. The masks keep the sign extension of >> out of each channel.
     */
    public HtmlBuilder appendColor(int color) {
        final int a = color & 255;
        if (a == 0)
            appendString("transparent");
        else if (a == 255)
            appendChar('#').appendString(String.format("%06X", 0xFFFFFF & (color >> 8)));
        else {
            appendString("rgba(");
            appendInt((color >> 24) & 255).appendChar(',');
            appendInt((color >> 16) & 255).appendChar(',');
            appendInt((color >> 8) & 255).appendChar(',');
            appendAlpha((color & 255) / 255.0f).appendChar(')');
        }
        return this;
    }

    private HtmlBuilder appendAlpha(float alpha) {
        htmlConsumer.appendFloat(alpha);
        return this;
    }

    public HtmlBuilder appendPair(String key, String value) {
        htmlConsumer.appendPair(key, value);
        return this;
    }

    public HtmlBuilder appendSpan(CharSequence name, int b, int e) {
        htmlConsumer.appendRange(name, b, e);
        return this;
    }

    public void appendTemplate(Map<String, String> dictionary, String name) {
        htmlConsumer.appendTemplate(dictionary, name);
    }

    public String cssClassName(int index) {
        // Example: 5 gives "C5"; endBuilding uses these names for the link color classes.
        return  "C" + Integer.toString(index);
    }

    /**
     * The int that DictionaryUtils.packFourChars derives from the style's name; visit stores it in
     * block.language.
     */
    private int styleLength(int index) {
        final String name = styleInfos.get(index).getName();
        return DictionaryUtils.packFourChars(name);
    }

    public int toRoman(int styleIndex) {
        // Returns the variant value of the style at styleIndex.
        return styleInfos.get(styleIndex).getVariant();
    }

    public boolean sameFont(int i, int j) {
        return styleInfos.get(i).getFontId() == styleInfos.get(j).getFontId();
    }

    // a character separates words if it is in the fixed list or the dictionary says so
    public boolean isSeparator(char c) {
        // The fixed list is checked first; the engine of the dictionary captured by prepare is
        // consulted only for other characters.
        for (char separator : separators) {
            if (separator == c) {
                return true;
            }
        }
        return dictionary.getEngine().isSeparator(c);
    }

    public boolean isHighlighted(BaseBlock b) {
        // All four must hold: the block is selected, is a text block, is highlightable, and the
        // current item highlights children.
        return b.selected && b.type == BaseBlock.BlockType.BlockTypeText && currentItem.highlightsChildren() && b.highlightable;
    }

    @Override
    public BlockWalker prepare() {
        // reset runs first: it finishes the previous renderer and drops the old consumer before
        // fresh per-page objects are created. classStyles is not cleared, so rules installed by
        // applyStyleInfos carry over between pages. The dictionary is captured here, so
        // setDictionary takes effect for isSeparator only at the next prepare.
        building = true;
        reset();
        usedStyles.clear();
        colorClasses.clear();
        htmlConsumer = new HtmlWriter();
        blockCollector = new RenderContext();
        dictionary = getDictionary();
        blockSink = new TranslationCallback();
        extraHtml = new StringBuilder();
        eventHandlers.clear();
        return this;
    }

    public Pair<WordItem, WordItem> getHeadPair(){
        return runningHeadPair;
    }

    public void prepareItem(Dictionary d, WordItem item) {
        currentItem = item;

        // Fetched only from the first dictionary passed in; later items reuse it even if they come
        // from another dictionary.
        if (sdcScript == null) {
            sdcScript = d.getEngine().getArticlesJavaScript();
            if (sdcScript == null) {
                sdcScript = "";
            }
        }
        // Items without URIs take neighbours from the dictionary, unless they have senses, which
        // gives an empty pair. Items with URIs are resolved against the favorites store.
        if (!currentItem.getSource().hasUris()) {
            // look the running heads up in the dictionary
            if (!currentItem.hasSenses()) {
                runningHeadPair = d.getNeighbours(currentItem);
            } else {
                runningHeadPair = new Pair<WordItem, WordItem>(null, null);
            }

        } else {
            // the item carries its URIs, so use those to get the
            // running head items
            final boolean isOpen = resourceManager.isOpen();
            if (!isOpen) {
                resourceManager.open();
            }

            try {
                final List<String> uris = currentItem.getSource().getUris();
                Pair<WordItem, WordItem> rh_pair = FavoritesAdapter.findNeighbors(d, resourceManager, uris, currentItem);

                runningHeadPair = rh_pair;

            } catch (Exception ignore) {
                // Any lookup failure leaves both running heads empty instead of aborting the page.
                runningHeadPair = new Pair<WordItem, WordItem>(null, null);
            }

            if (!isOpen) {
                resourceManager.close();
            }
        }
    }

    @Override
    public boolean visit(BaseBlock b) {
        // Flash-card links are collected before the interactive check, so hidden-from-render
        // interactive blocks can still contribute them.
        super.visit(b);
        collectFlashCardLink(b);


        if (b.type == BaseBlock.BlockType.EBlockTypeArticleEventHandler) {
            ArticleEventBlock eventBlock = (ArticleEventBlock) b;
            // Unflagged handler blocks register their handler under its index; a later block with
            // the same index replaces the earlier one. Index 1 becomes onload and index 2 onresize
            // on the BODY tag.
            if (!eventBlock.flag) {
                eventHandlers.put(eventBlock.handlerIndex, eventBlock.handlerName);
            }
        }

        // Interactive blocks and single accent characters merged into the previous block are never
        // collected. Only collected blocks mark their style as used, so endBuilding emits CSS only for
        // styles that appear.
        if (!b.isInteractive() && !mergeCombiningChar(b)) {
            b.content = unescapeHex(b.content);
            // block.language is overwritten with the packed style-name value from styleLength.
            b.language = styleLength(b.styleIndex);
            usedStyles.put(b.styleIndex, true);
            if (b.type == BaseBlock.BlockType.EBlockList) {
                // List blocks also use a separate bullet style, which must be emitted too.
                usedStyles.put(((BlockList)b).bulletStyleIndex, true);
            }
            if (b.isLinkable()) {
                if(colorClasses.get(b.cssId) == null) {
                    colorClasses.put(b.cssId, b.cssEntry);
                }
            }
            blockCollector.addBlock(b);
        }
        return true;
    }

    // appends a single accent character to the previous block
    private boolean mergeCombiningChar(BaseBlock b) {
        // Applies only to content of exactly one character that has an accent mapping; returning
        // true makes visit skip collecting it. Example: a block "s" followed by a block holding
        // just a mapped accent leaves one block "s" plus the accent. This relies on an earlier
        // collected block.
        if (b.content != null && b.content.length() == 1 &&DotlessIHelper.hasAccentMapping(b.content.charAt(0))) {
            BaseBlock target = blockCollector.getLastBlock();
            target.content = target.content + b.content;
            return true;
        }
        return false;
    }

    @Override
    public BlockWalker endBuilding() {
        // Without a consumer (prepare not called, or reset since) nothing is written and the
        // builder is returned unchanged.
        if (htmlConsumer == null) {
            Log.e("shdd", hashCode() + "|\tHTMLBuilder.endBuilding; Illegal state: htmlConsumer == null");
            return this;
        }
        appendString("<HTML>\n<HEAD>\n");

        appendString("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>\n");

        // zooming is allowed unless the reflow mode is OFF
        final boolean isUserScalable = BrandSpecs.getInstance().getReflowMode() != BrandSpecs.ReflowMode.OFF;

        // Example: reflow not OFF gives maximum-scale 3.0 and minimum-scale 0.1; OFF sets both to
        // 1.0, which fixes the zoom.
        final String option = String.format("<meta name='viewport' content='initial-scale=1.0, maximum-scale=%s, minimum-scale=%s'>\n", isUserScalable ? "3.0" : "1.0", isUserScalable ? "0.1" : "1.0");
        appendString(option);

        appendString("<STYLE type=\"text/css\" media=\"screen\">\n");

        // The font CSS is either the branded article-body style text or generated font rules for
        // every FontStyle value. The branded style value below is added only in the first case.
        if (FontProvider.hasStyle(FontProvider.StyleTarget.ARTICLE_BODY)) {
            appendString(FontProvider.getStyleText(FontProvider.StyleTarget.ARTICLE_BODY));
        } else {
            appendString(FontLoader.buildFontCss(SldStyleInfo.FontStyle.values()));
        }

        if (FontProvider.hasStyle(FontProvider.StyleTarget.ARTICLE_BODY)) {
            appendString("\n" + FontProvider.getStyleValue(FontProvider.StyleTarget.ARTICLE_BODY) + "\n");
        }

        appendString("\nbody{font-size:"+BrandSpecs.getInstance().getBaseFontSize() + "px;}\n");

        appendString("\n");
        // SparseArray keys are ascending, so rules appear in style-index order, and only indexes
        // marked in visit are written.
        for (int i = 0; i < usedStyles.size(); ++i) {
            appendString(classStyles.get(usedStyles.keyAt(i)));
        }

        for (int i = 0; i < colorClasses.size(); i++) {
            // Example: cssId 4 with entry "color:#00f" gives ".C4 {color:#00f}".
            appendString("." + cssClassName(colorClasses.keyAt(i)) + " {" + colorClasses.valueAt(i) + "}\n");
        }
        appendString("\n");

        appendString(".INPUT {\r\n color: green;\r\n background-color: #ff0000;        \r\n}");


        // marks the section that insertGeneratedStyles fills later
        appendString(tagGenStylesStart);
        appendString(tagGenStylesEnd);


        // Closes the STYLE element, writes the scripts, and opens BODY, so everything after this
        // line lands in the body.
        writeArticleStyles(currentItem);

        // Running heads at the top are written before the article text; bottom ones are written
        // after rendering, further down.
        if (BrandSpecs.getInstance().isRunningHeadsEnabled()) {
            if (!BrandSpecs.getInstance().isRunningHeadsAtBottom()) {
                //if this returns true, there is running head printed
                boolean status = writeRunningHeads(currentItem, runningHeadPair);
                Log.w("shdd", "running heads added: " + status);
            }
        }

        // The title is shown only when the item asks for it and at least one block was collected,
        // since only collected blocks mark styles.
        if (currentItem.showsDictionaryTitle() && usedStyles.size() > 0)
            writeTitleTable(runningHeadsHtml());

        if(externalRenderer == null) {
            // The default renderer reads the collected blocks. begin receives the sense list for
            // items with senses, or an empty list for URI-sourced items with a non-empty query;
            // otherwise begin is not called before render.
            pageWriter = new HtmlTextRenderer(this, blockCollector);
            pageWriter.flush();
            if (currentItem.hasSenses() && currentItem.getSenses() != null) {
                pageWriter.begin(new ArrayList(currentItem.getSenses()));
            } else if (currentItem.getSource().hasUris() && !TextUtils.isEmpty(currentItem.getQuery())) {
                pageWriter.begin(new ArrayList());
            }
            pageWriter.render();
        } else {
            // An external renderer gets the collected blocks through setTarget and renders without
            // a begin call.
            externalRenderer.setTarget(blockCollector);
            externalRenderer.flush();
            externalRenderer.render();
        }

        // Because of short-circuiting, writeRunningHeads runs here only when heads are enabled and
        // placed at the bottom. A floating bottom table also gets a spacer div after the content,
        // as tall as the branded text size.
        if (BrandSpecs.getInstance().isRunningHeadsEnabled() && BrandSpecs.getInstance().isRunningHeadsAtBottom() && writeRunningHeads(currentItem, runningHeadPair)) {
            if (BrandSpecs.getInstance().isRunningHeadsFloating()) {
                appendString("<br/><div style='-webkit-user-select:none; height:" + BrandSpecs.getInstance().getFontSizeText() + ";'></div>");
            }
        }

        if(currentItem.hidesRunningHeads()) {
            // Removes any running-heads section already written, using its comment markers.
            clearRunningHeads();
        }

        if (currentItem.hasExtraHtml()) {
            // append extra html snippet from branding
            appendString(BrandSpecs.getInstance().getExtraArticleHtml(currentItem));
        }

        // insert the collected text into the generated styles section
        if(extraHtml.length() > 0) insertGeneratedStyles(extraHtml);

        appendString("</BODY>\n</HTML>");

        // building is true only between prepare and the end of this method.
        building = false;

        return this;
    }

    private	String runningHeadsHtml(){
        // Returns the dictionary engine's header string for the language id from the context's
        // LanguageSettings, used as the title text.
        return buildDictionaryTitle(getDictionary(), getContext());
    }

    private void clearRunningHeads() {
        htmlConsumer.replaceSection("<!-- BEGIN_RUNNING_HEADS -->", "<!-- END_RUNNING_HEADS -->", "");
    }

    /**
     * Writes the table when no dictionary manager exists or the branding approves. The table and
     * optional subtitle row sit between the comment markers that clearRunningHeads removes. A
     * floating table is fixed to the top or bottom edge above other content. Returns true when the
     * row has cells.
     */
    private boolean writeRunningHeads(WordItem wi, Pair<WordItem, WordItem> headPair) {
        boolean written = false;
        if (appState.getDictionaries() == null || BrandSpecs.getInstance().shouldShowRunningHeads(wi, headPair, appState)) {
            String background = BrandSpecs.getInstance().getRunningHeadsBackground();
            appendString("<!-- BEGIN_RUNNING_HEADS -->");
            appendString("<table");
            if (BrandSpecs.getInstance().isRunningHeadsFloating()) {
                appendString(" id='running_heads_floating_cntnr'");
            }
            appendString(" width='100%'");
            appendString(" style='");
            appendString(" background-color: " + background + ";");
            if (BrandSpecs.getInstance().isRunningHeadsFloating()) {
                appendString(" z-index: 100;");
                appendString(" position: fixed;");
                appendString((BrandSpecs.getInstance().isRunningHeadsAtBottom() ? "bottom" : "top") + ": 0;");
                appendString(" left: 0;");
                appendString(" width: 100%;");
            }
            appendString("'");
            appendString(">\n");
            appendString("<tr>");
            int columns = appendRunningHeadsRow(wi, headPair);
            appendString("</tr>");
            String subtitle = BrandSpecs.getInstance().getRunningHeadsSubtitle(wi);
            if (subtitle != null) {
                // The subtitle cell spans every cell of the row above, using the count that
                // appendRunningHeadsRow returned.
                appendString("<tr><td align='center' colspan='" + Integer.toString(columns) + "'>");
                writeHeadSubtitle(subtitle);
                appendString("</td></tr>");
            }
            appendString("</table>");
            if (!BrandSpecs.getInstance().isRunningHeadsAtBottom() && BrandSpecs.getInstance().isRunningHeadsFloating() && subtitle != null) {
                // invisible copy keeps the space under the floating table
                appendString("<center style='visibility: hidden;'>");
                writeHeadSubtitle(subtitle);
                appendString("</center>");
            }
            appendString("<!-- END_RUNNING_HEADS -->");
            if (columns <= 0) {
                clearRunningHeads();
            }
            written = columns > 0;
        }
        return written;
    }

    private int appendRunningHeadsRow(WordItem wi, Pair<WordItem, WordItem> headPair) {
        // Without running heads on the source, null is passed, so both sides become blank cells.
        // When cells were written, the pair is also handed to blockSink, with the source URIs when
        // it has them.
        int columns = appendHeadCells(wi.getSource().hasRunningHeads() ? headPair : null);
        if (columns > 0) {
            ItemSource source = wi.getSource();
            RunningHeads heads = !source.hasUris() ? new RunningHeads(headPair) : new RunningHeads(headPair, source.getUris());
            blockSink.setRunningHeads(heads);
        }
        return columns;
    }

    private void writeHeadSubtitle(String subtitle) {
        // Fixed inline styling in the branded default color; no CSS class is involved.
        appendString("<span style='color:" + BrandSpecs.getInstance().getDefaultColor(false)
                + "; font-style:normal; line-height: 105%; font-size: 16pt; -webkit-text-size-adjust : 100%;' align='center' valign='center' >");
        appendString(subtitle);
        appendString("</span>");
    }

    /**
     * f true marks the previous item: the arrow cell comes before the text and the text is
     * left-aligned. f false marks the next item: the arrow comes after and the text is
     * right-aligned. A null item or f gives a single centred cell without a link. The link is a
     * "link" scheme URI with the list index as path and swipe=backward or forward. Returns the
     * number of cells written, 2 with an arrow or 1 without.
     */
    private int appendHeadCell(WordItem wi, Boolean f, int width){
        String link = null;
        String img = null;
        String align = "center";
        if (wi != null && f != null){
            int listIndex = wi.getListIndex();
            link = new Uri.Builder().scheme("link").appendPath(String.valueOf(listIndex)).appendQueryParameter("swipe", f?"backward":"forward").build().toString();
            int icon_id = f?R.drawable.running_heads_arrow_previous:R.drawable.running_heads_arrow_next;
            // The arrow is inlined as a base64 PNG data URI, so the page needs no file access for
            // it.
            img = "data:image/png;base64," + BitmapEncoder.encode(BitmapFactory.decodeResource(context.getResources(), icon_id));
            align = f?"left":"right";
            // The arrow cell takes 1%; example: width 50 leaves 49% for the text cell.
            width--;
        }
        int result = 0;

        if(wi!= null && f != null && f){
            appendString("<td width='1%'>\n").
                appendString("<a shdd-onclick=\"").
                appendString("window.location='").appendString(link).appendString("'\">\n" ).
                appendString("<img src='")
                .appendString(img)
                .appendString("' border='0' style='-webkit-user-select:none;align:right;float:right;'")
                .appendString(" width='").appendInt(iconWidth).appendString("'")
                .appendString(" height='").appendInt(iconHeight).appendString("'")
                .appendString("/>\n")
                .appendString("</a>\n")
                .appendString("</td>");
            result ++;
        }

        // The cell's inner text comes from BrandSpecs.buildTranslationHtml, which receives the
        // current item, the neighbour, the direction and the alignment.
        appendString("<td align='").appendString(align).appendString("' width='").appendInt(width).appendString("%'>\n");
        if (wi != null && f != null) {
            appendString("<a href ='"+link+"'>");
        }
        appendString(BrandSpecs.getInstance().buildTranslationHtml(currentItem, wi, f, align));
        if (wi != null && f != null) {
            appendString("</a>");
        }
        appendString("</td>");
        result ++;

        if(wi!= null && f != null && !f){
            appendString("<td width='1%'>\n").
                appendString("<a shdd-onclick=\"").
                appendString("window.location='").appendString(link).appendString("'\">\n" ).
                appendString("<img src='")
                    .appendString(img)
                    .appendString("' border='0' style='-webkit-user-select:none;align:right;float:right;'")
                    .appendString(" width='").appendInt(iconWidth).appendString("'")
                    .appendString(" height='").appendInt(iconHeight).appendString("'")
                    .appendString("/>\n")
                    .appendString("</a>\n")
                    .appendString("</td>");
            result ++;
        }

        return result;
    }

    private int appendHeadCells(Pair<WordItem, WordItem> headPair){
        int result = 0;

        // Only two or three columns are supported; any other branded count throws
        // IllegalStateException. Widths are 50% or 33%.
        int colNumbers = BrandSpecs.getInstance().getSpanCount();
        if (colNumbers < 2 || colNumbers > 3){
            throw new IllegalStateException("Running heads column count unsupported.");
        }
        // col width = 100/colNumbers
        int colWidth = (colNumbers==2)?50:33;

        // Neighbour items are used only when the branding links running heads; otherwise both
        // sides become blank cell pairs. Each side writes two cells and the optional middle one,
        // so the row has 4 or 5 cells.
        result += appendHeadCellOrBlank(
            BrandSpecs.getInstance().isRunningHeadsLinked()?
                (headPair != null)?headPair.first:null
                :null
            , true, colWidth);

        // three columns get an empty one in the middle
        if(colNumbers > 2){
            result += appendHeadCell(null, null, colWidth);
        }
        result += appendHeadCellOrBlank(
            BrandSpecs.getInstance().isRunningHeadsLinked()?
                (headPair != null)?headPair.second:null
                :null
            , false, colWidth);

        return result;
    }

    private int appendHeadCellOrBlank(WordItem wi, boolean f, int width){
        // A null item or one with an empty word gets the blank cells instead of a link.
        boolean cell = (wi != null)?true:false;
        if (cell){
            cell = !TextUtils.isEmpty(wi.getWord());
        }

        return cell?appendHeadCell(wi, f, width):writeEmptyHeadCells(width);

    }

    private int writeEmptyHeadCells(int width){
        // Mirrors a linked side: a 1% cell as wide as the arrow plus 2 px, then a text cell of
        // width - 1 percent, e.g. 1% and 49% for width 50.
        appendString("<td width='1%'><span style='display: inline-block; width: ").appendInt(iconWidth + 2).appendString("px;'>&nbsp;</span></td>");
        appendString("<td width='").appendInt(width - 1).appendString("%'>&nbsp;</td>");
        return 2;
    }

    private void collectFlashCardLink(BaseBlock b) {
        // Non-hidden flash-card blocks are appended to the sink's list, which is then set back on
        // the sink.
        if (b.type == BaseBlock.BlockType.EBlockTypeFlashCardLink) {
            if (!((FlashCardLinkBlock)b).hidden) {
                List<FlashCardLinkBlock> links = blockSink.getFlashCardLinks();
                links.add((FlashCardLinkBlock)b);
                blockSink.setFlashCardLinks(links);
            }
        }
    }

    private void writeTitleTable(String title) {
        appendString("<table style='float:center; text-align:center; padding:6px;' width='100%' cellpadding='0' cellspacing='0'>\n");
        appendString("<tr>\n");
        appendString("<td>\n");
        // The title is inserted as raw HTML inside a bold centred div.
        appendString("<div align='center' style='font-weight:bold;'>").appendString(title).appendString("</div>\n");
        appendString("</td>\n");
        appendString("</tr>\n");
        appendString("</table>\n");
        appendString("<span class=\"small_space\"><BR></span>\n");
    }


    public void setDictionary(Dictionary dictionary) {
        // Null is ignored, so this cannot clear an override; getDictionary falls back to the
        // session default only while none was ever set.
        if (dictionary != null) {
            dictionaryOverride = dictionary;
        }
    }


    public void renderArticle(WordItem wi) {
        // Only prepares the item against the current dictionary; building happens in endBuilding.
        prepareItem(getDictionary(), wi);
    }
    /**
     * Allows using an external renderer for article text generation.
     * @param externalRenderer Instance of renderer. Can be null - default renderer will be used.
     */
    public void setExternalRenderer(BaseRenderer externalRenderer) {
        this.externalRenderer = externalRenderer;
    }
    /**
     * Collects text that is inserted into the generated styles section of the html
     * @param html
     */
    public void appendHtml(String html) {
        extraHtml.append(html);
    }

    public void setStyleInfosFromList(List<SldStyleInfo> sils) {
        DictionaryManager appDic = getAppState().getDictionaries();
        applyStyleInfos(sils, appDic);
    }

    public void applyStyleInfos(List<SldStyleInfo> sils, DictionaryManager appDic) {
        // The given list is kept, not copied, and every SldStyleInfo in it has its color
        // overwritten with the branded color before its rule is built. classStyles is cleared
        // first, so rules from an earlier dictionary cannot remain. Example: index 2 gives ".S2 "
        // followed by the style's own CSS text; Locale.ENGLISH keeps the index digits ASCII.
        styleInfos = sils;
        final int count = styleInfos.size();
        final String brandedColor = BrandSpecs.getInstance().getStyleColor(appDic);
        classStyles.clear();
        for (int index = 0; index < count; ++index) {
            SldStyleInfo info = styleInfos.get(index);
            info.setColor(brandedColor);
            String style = String.format(Locale.ENGLISH, ".S%d %s\n", index, info.toString());
            classStyles.put(index, style);
        }
    }

    private String buildDictionaryTitle(Dictionary d, Context c) {
        LanguageSettings ls = LanguageSettings.fromContext(c);
        return d.getEngine().getHeaderString(ls.getId(), 0);
    }

    private void insertGeneratedStyles(StringBuilder extraStyleSheets) {
        // Replaces whatever lies between the two markers with the collected text.
        htmlConsumer.replaceSection(tagGenStylesStart, tagGenStylesEnd, extraStyleSheets.toString());
    }

    /**
     * Writes the remaining fixed CSS and closes the style element, then the scripts, then the
     * opening BODY tag with its handler attributes. visit must already have run for every block,
     * because eventHandlers is read here.
     */
    private void writeArticleStyles(WordItem wi){
	    appendString("SPAN.fs{font-size: 0px;}\n");

        // the item decides whether highlighted elements or their children get the color
        if (wi.highlightsChildren())
            appendString("*[shdd-hl] * {background-color:").appendString(BrandSpecs.getInstance().getHighlightColorHex()).appendString(";}\n");
        else
            appendString("*[shdd-hl] {background-color:").appendString(BrandSpecs.getInstance().getHighlightColorHex()).appendString(";}\n");

        appendString("#table_in td {\n").
            appendString("\tborder:#000 thin solid;\n").
            appendString("}\n");


        appendString("html{-webkit-text-size-adjust: none;}\n");
        appendString("br { font-size: ")
            .appendString(SldStyleInfo.formatSize(SldStyleInfo.computeSize(null, 0, true)))
            .appendString("; }\n");
        appendString("div.line {\n")
            .appendString("   display: inline;\n")
            .appendString("   border-width: 6px 6px 6px 6px;\n")
            .appendString("  position: relative;\n")
            .appendString("  max-width: 100%\n")
            .appendString("}\n\n");
        // The list table rules are written only when branding renders lists as HTML tables.
        if(BrandSpecs.getInstance().getListRenderMode().equals(BrandSpecs.ListRenderMode.AsHtmlTable)){
            appendString("table.list {border: 0; border-spacing: 0;}\n");
            appendString("td.bullet {text-align: left; vertical-align: baseline; padding: 0 0.5em 0 0; margin: 0; border: 0;}\n");
            appendString("td.listitem {text-align: left; vertical-align: baseline; padding: 0; margin: 0; border: 0;}\n");
        }
        appendString("span.small_space {font-size:2pt;}\n\n");
        appendString(".pr {position:relative;}\n");
        appendString("a {text-decoration:none;}\n");
        appendString(DotlessIHelper.buildCss());

        // Branding can append its own rules through this builder before the style element closes.
        BrandSpecs.getInstance().appendStyles(this);


        appendString("</style>\n");


        // output the javascript generated by the SDC processor (if available)
        final boolean jsSdcAvailable = (!wi.noScripts) && !TextUtils.isEmpty(sdcScript);

        // Example: dictionary id 7 makes g('cat','en') navigate to "dict:/7?lang=en#cat".
        if (!wi.noScripts) {
            String onLoadNullScript = "  function g(w,l){window.location='dict:/' + " + wi.getDictionaryId() + " + '?lang=' + l + '#' + w;}\n";
            String onResizeNullScript = "  window.scrollTo(0,0);\n";

            appendString("<script language='javascript'>\n");
            appendString(onLoadNullScript);
            appendString("  ").appendString(BrandSpecs.getInstance().getExtraScript()).appendString("\n");
            appendString("</script>\n");

            appendString("<script language='javascript'>\n");

            //scroll GUI to position
            if(wi.scrollsToHighlight()) {
                String onResizeScript = " Android.scrollToFirstHighLight(" + wi.getDictionaryId() + ", " + wi.getEntryIndex() + ");";
                String eh = eventHandlers.get(1);
                eh = eh == null ? "" : eh;
                eventHandlers.put(1, eh + onResizeScript);
            }
            else appendString(onResizeNullScript);


            // replace keeps the marker comment and puts the SDC script directly after it, at every
            // occurrence of the marker in the functions script.
            String jsScript = loadFunctionsScript();

            if(jsSdcAvailable) {
                // add sdc generated functions at the JS_FROM_SDC comment.
                final int estimatedLength = JS_FROM_SDC.length() + 1 + sdcScript.length() + 1;
                StringBuilder scriptBuilder = new StringBuilder(estimatedLength);
                scriptBuilder.append(JS_FROM_SDC);
                scriptBuilder.append('\n').append(sdcScript).append('\n');
                jsScript = jsScript.replace(JS_FROM_SDC, scriptBuilder.toString());
            }

            appendString(jsScript);


            appendString("</script>\n");
        }

        appendString("</HEAD>\n<BODY");

        // Handler attributes go inside the opening BODY tag, which the style attribute below
        // completes with '>'.
        appendString(eventHandlers.toString());

        if (!TextUtils.isEmpty(wi.getLabel()) ) {
            // The label is URL-encoded, so a double quote becomes %22 and cannot end the
            // attribute.
            appendString(" shdd-entry_label=\"").appendString(URLEncoder.encode(wi.getLabel())).appendString("\"");
        }

        // use <body> to specify default background color on article
        appendString(" style='background-color: ").appendString(BrandSpecs.getInstance().getArticleBackgroundColor()).appendString("'>\n\n");
    }

    /**
     * Functions script shared by all builders; loaded once from the raw resource, and an
     * IOException is rethrown as ExceptionInInitializerError.
     */
    private static String cachedScript;
    public static String loadFunctionsScript() {
        String s;
        if(cachedScript != null) {
            s = cachedScript;
        } else
            try {
                s = StreamUtils.readString(
                        true,
                        LaunchApplication.getInstance().getResources().openRawResource(R.raw.functions));
                cachedScript = s;
            } catch (IOException e) {
                throw new ExceptionInInitializerError(e);
            }
        return s;
    }

    public Dictionary getDictionary() {
        // An override from setDictionary wins; otherwise the session's default dictionary is used.
        return dictionaryOverride == null ? appState.getDefaultDictionary() : dictionaryOverride;
    }

    public WordItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentWord() {
        return getCurrentItem().getWord();
    }

    public DictionaryManager2 getAppState() {
        return appState;
    }

    public TranslationCallback getBlockSink() {
        return blockSink;
    }

    public RenderContext getBlockCollector() {
        return blockCollector;
    }

    public String buildHtml() {
        // Runs endBuilding and returns the post-processed page, or null when there was no
        // consumer.
        return endBuilding().getCaption();
    }

    @Override
    public String getCaption() {
        // The raw text is formatted by ListFormatter first, then passed to the branding's
        // post-processing.
        return htmlConsumer != null ? BrandSpecs.getInstance().postProcessHtml(ListFormatter.format(htmlConsumer.getText().toString(), true)) : null;
    }

    private ArticleView getSettings() {
        return appState.getTranslationView();
    }

    public boolean isDefaultConfig() {
        // True when no translation view exists or it is restoring.
        return getSettings() == null || getSettings().restoring;
    }

    @Override
    public void reset() {
        // After reset the consumer is null, so endBuilding and getCaption produce nothing until
        // the next prepare.
        super.reset();
        if (pageWriter != null) {
            pageWriter.finish();
            pageWriter = null;
        }
        if (htmlConsumer != null) {
            htmlConsumer = new HtmlWriter();
            htmlConsumer = null;
        }
    }

    @Override
    public SpannableStringBuilder getResult() {
        // The HTML output comes from getCaption; this builder produces no spannable result.
        return null;
    }

    /**
     * Word links stay allowed on a text block as the engine set them.
     */
    public boolean isSpacingBlock(BaseBlock block) {
        return block.allowLink;
    }

    /**
     * TreeMap keeps the handlers in ascending index order. toString writes only keys 1 (onload)
     * and 2 (onresize) and ignores other keys. Example: {1: "f()", 3: "x"} yields ` onload="f()"`.
     * Values are inserted as they are inside double quotes.
     */
    final private Map<Integer, String> eventHandlers = new TreeMap<Integer, String>() {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<Integer, String>> set = entrySet();
            for (Map.Entry<Integer, String> e : set) {
                String webViewName = null;
                switch (e.getKey()) {
                    case 1:
                        webViewName = "onload";
                        break;
                    case 2:
                        webViewName = "onresize";
                        break;
                }
                if (webViewName != null) {
                    sb.append(' ').append(webViewName).append("=\"").append(e.getValue()).append('"');
                }
            }
            return sb.toString();
        }
    };


    /**
     * Marker comment in the functions script after which writeArticleStyles inserts the SDC
     * script.
     */
    final static String JS_FROM_SDC = "///// JS FROM SDC /////";

}
