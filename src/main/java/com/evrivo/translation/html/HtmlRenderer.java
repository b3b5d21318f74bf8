/*
 * Converts a doubly linked chain of dictionary article blocks into HTML, appending every tag to a
 * shared HtmlBuilder. begin tags search words and records which switch branch holds highlighted
 * text. flush splits or merges text blocks and decides which of them are linkable words. emit
 * resolves titled switch groups into one visible branch each. render walks the chain and
 * dispatches every block by type to a writer method. The switch maps are filled by begin and
 * cleared by flush, so they keep begin's results only when begin runs after flush; blockBranch
 * must be filled by emit before render reads it through switchBranch.
 */
package com.evrivo.translation.html;

import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.CatalogManager;
import com.torvibex.container.layout.ColorUtils;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.BrandSpecs.ListRenderMode;
import com.evrivo.branding.favourites.FavouriteExtras;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.MediaUrlBuilder;
import com.evrivo.core.MetadataSource;
import com.evrivo.core.SearchQuery;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.translation.BlockTagger;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.RenderContext;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.TestSession;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BaseBlock.BlockType;
import com.evrivo.translation.block.DivBlock;
import com.evrivo.translation.block.DividerBlock;
import com.evrivo.translation.block.EmptyBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.HideBlock.HideMode;
import com.evrivo.translation.block.HideBlock.HideType;
import com.evrivo.translation.block.HideControlBlock;
import com.evrivo.translation.block.ImageBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.InputBlock;
import com.evrivo.translation.block.LabelBlock;
import com.evrivo.translation.block.LinkBlock;
import com.evrivo.translation.block.ListItemBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.BlockList;
import com.evrivo.translation.block.NoBrBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.block.PopupArticleBlock;
import com.evrivo.translation.block.PopupImageBlock;
import com.evrivo.translation.block.SeparatorBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.block.SoundBlock2;
import com.evrivo.translation.block.StyleBlock;
import com.evrivo.translation.block.SwitchBlock;
import com.evrivo.translation.block.SwitchControlBlock;
import com.evrivo.translation.block.TableBlock;
import com.evrivo.translation.block.TableCellBlock;
import com.evrivo.translation.block.TableRowBlock;
import com.evrivo.translation.block.TestBlock;
import com.evrivo.translation.block.TestTokenBlock;
import com.evrivo.translation.block.TextBlock;
import com.evrivo.translation.block.UrlBlock;
import com.evrivo.translation.walker.BlockWalker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Relies on the inherited target, which holds the block chain and is also told when flush merges
 * blocks. The writer methods append directly to out in document order, so an opening block's tags
 * must be followed later by its closing block's tags.
 */
public class HtmlRenderer extends BaseRenderer {
    /**
     * Opened on demand and closed again after each lookup in isFavourite, so no connection stays
     * open between renders.
     */
    private final FavoritesStore favouritesStore;

    /**
     * Generated element ids for one styled list, created once per list in listStyleOf. itemId
     * stays null unless the list style is "decimal".
     */
    static class ListStyle {
        String listId;
        String itemId;
    }

    public interface SoundCheck {
        boolean accepts(SoundBlock2 sound);
    }

    /**
     * Every writer appends to this builder. It also supplies the dictionary, the current word
     * item, the Android context and the block sink.
     */
    private HtmlBuilder out;
    /**
     * Created when a test block opens. While it is null, test tokens are ignored and a closing
     * test block writes nothing.
     */
    private TestSession testSession;
    /**
     * Zero-based number of the next checkbox or radio input in the current test. It is used as the
     * span id and, for checkboxes, as the input value.
     */
    private int questionIndex;
    /**
     * Answer string of the last radio input. The next closing text-input block turns it into a
     * hidden tick or cross image and then resets it to null.
     */
    private String pendingAnswer;

    /**
     * One counter per enclosing switch. It is pushed as 0 when a switch opens and raised by one
     * for each switch-state block inside it, so its top value minus one is the zero-based index of
     * the current branch.
     */
    private final Stack<Integer> switchIndexStack = new Stack<Integer>();
    /**
     * Switch-state blocks that are open at the current point of the walk, innermost on top. Both
     * begin and writeSwitchState use it.
     */
    private final Stack<EmptyBlock> switchStateStack = new Stack<EmptyBlock>();
    /**
     * Filled by begin for switches with managedBy 1: it maps the thematic id to the branch that
     * holds the first highlighted block.
     */
    private final Map<Integer, Integer> switchIdIndex = new TreeMap<Integer, Integer>();
    /**
     * Filled by begin: it maps a switch label to the branch that holds highlighted text. A later
     * switch control adopts this value for its whole label group.
     */
    private final Map<String, Integer> switchNameIndex = new TreeMap<String, Integer>();
    /**
     * Filled by begin: it maps a switch control's switchIndex to the branch that holds highlighted
     * text.
     */
    private final Map<Integer, Integer> controlIndex = new TreeMap<Integer, Integer>();
    /**
     * Filled by emit for titled switches only: it maps switchIndex to the zero-based branch to
     * show, and switchBranch reads it during rendering.
     */
    private final Map<Integer, Integer> blockBranch = new TreeMap<Integer, Integer>();
    /**
     * Nesting depth of nobr blocks. While it is above zero, appendEscaped adds no optional break
     * points.
     */
    private int noBrDepth = 0;
    /**
     * Stored switch states from preferences, indexed by thematic id. They are read in switchBranch
     * when no highlight decided the branch.
     */
    private int[] switchCounts;
    /**
     * Only lists whose style is one of these CSS list-style-type keywords get generated ids and
     * CSS rules. Any other style gets the browser default.
     */
    private final Set<String> listStyleTypes = new HashSet<String>();
    /**
     * Caches the generated ids per list block, so the CSS rules are written only once for each
     * list.
     */
    private final Map<BlockList, ListStyle> listStyles = new HashMap<BlockList, ListStyle>();
    private int listCounter = 0;
    /**
     * Set while a checkbox or radio option is open, so the text of the option neither opens nor
     * closes a word-lookup anchor.
     */
    private boolean inputPending = false;
    /**
     * Brand-specific replacement strings per character. appendEscaped checks them before its
     * built-in escapes.
     */
    private final Map<Character, String> charEntities;

    public HtmlRenderer(HtmlBuilder out, RenderContext target) {
        super(target);
        listStyleTypes.add("none");
        listStyleTypes.add("disc");
        listStyleTypes.add("circle");
        listStyleTypes.add("square");
        listStyleTypes.add("decimal");
        listStyleTypes.add("decimal-leading-zero");
        listStyleTypes.add("lower-roman");
        listStyleTypes.add("upper-roman");
        listStyleTypes.add("lower-greek");
        listStyleTypes.add("lower-alpha");
        listStyleTypes.add("upper-alpha");
        listStyleTypes.add("lower-latin");
        listStyleTypes.add("upper-latin");
        // Loaded once per renderer, so a brand can replace any character, including the ones the
        // escape switch would otherwise handle.
        charEntities = BrandSpecs.getInstance().getCharReplacements(this);
        this.out = out;
        // Uses the application context, so the store does not hold on to the builder's own
        // context.
        favouritesStore = new FavoritesStore(out.getContext().getApplicationContext());
    }

    /**
     * URL blocks come as open and close pairs. The open block writes the href and the close block
     * writes only the end tag.
     */
    private void writeAnchor(UrlBlock block) {
        if (block.closeFlag) {
            out.appendString("</a>");
        } else {
            out.appendString("<a href=\"");
            out.appendString(ensureScheme(block.url));
            out.appendString("\">");
        }
    }

    /**
     * Calls the base render first and clears inputPending, so a test option left open by an
     * earlier render cannot suppress links. It then visits each block through nextBlock until
     * null.
     */
    private void writeAll(BaseBlock startBlock) {
        BaseBlock current = startBlock;
        super.render();
        inputPending = false;
        while (current != null) {
            renderBlock(current);
            current = current.nextBlock;
        }
    }

    /**
     * Builds the img tag for an image addressed by an external key. When the dictionary has no
     * metadata for the key, the brand's default external image URL is used instead.
     */
    private StringBuilder buildInlineImage(ImageBlock imageBlock) {
        StringBuilder result = new StringBuilder("<img ");
        result.append(classAttr(imageBlock));
        Uri imageUrl = Uri.parse(imageUrlOrDefault(imageBlock.extKey));
        result.append(" src=\"").append(imageUrl).append("\"");
        return result.append("style='").append(BrandSpecs.getInstance().getImageExtraAttributes()).append("'").append("/>");
    }

    /**
     * Wraps the inner image in an anchor whose href is the extimage URL of the full-size external
     * key.
     */
    private void writeLinkedImage(ImageBlock imageBlock, StringBuilder inner) {
        out.appendString("<a href=\"").appendString(imageUrl(imageBlock.fullExtKey)).appendString("\">");
        out.appendString(inner.toString());
        out.appendString("</a>");
    }

    /**
     * Builds the img tag for an image stored in the dictionary. Explicit size strings win over
     * pixel sizes. Pixel sizes are multiplied by the text scale, so a width of 100 with a scale of
     * 1.5 gives "150px". A negative pixel size leaves that dimension empty.
     */
    private StringBuilder buildImageTag(ImageBlock imageBlock) {
        byte[] bytes = out.getDictionary().getWordPicture(imageBlock.imageIndex, -1);
        float dpHeight = Utils.getTextScale(false);
        String width, height;
        if (TextUtils.isEmpty(imageBlock.showWidthStr) && TextUtils.isEmpty(imageBlock.showHeightStr)) {
            // When the brand takes sizes from the image data, a missing dimension is filled from
            // the picture bytes: null when both are missing, true when only the width is missing,
            // false when only the height is missing.
            if (BrandSpecs.getInstance().isImageSizeFromData()) {
                if (imageBlock.showWidthPx == -1 && imageBlock.showHeightPx == -1){
                    imageBlock.setSizeFromBytes(bytes, null);
                } else if (imageBlock.showWidthPx == -1) {
                    imageBlock.setSizeFromBytes(bytes, true);
                } else if (imageBlock.showHeightPx == -1) {
                    imageBlock.setSizeFromBytes(bytes, false);
                }
            }
            if (imageBlock.showWidthPx >= 0) {
                int widthPx = Math.round(imageBlock.showWidthPx * dpHeight);
                // Markup images can get "auto" instead of a fixed width when the brand enables it,
                // so they scale with the text.
                width = (Utils.isMarkupData(bytes) && BrandSpecs.getInstance().isAutoWidthForMarkupImages()) ? "auto" : Integer.toString(widthPx) + "px";
            } else {
                width = "";
            }
            if (imageBlock.showHeightPx >= 0) {
                int heightPx = Math.round(imageBlock.showHeightPx * dpHeight);
                height = Integer.toString(heightPx) + "px";
            } else {
                height = "";
            }
        } else {
            width = imageBlock.showWidthStr;
            height = imageBlock.showHeightStr;
        }
        StringBuilder result = new StringBuilder();
        result.append("<img ");
        result.append(classAttr(imageBlock));
        // The brand decides how width and height are written. An empty string means that dimension
        // is left out.
        BrandSpecs.getInstance().appendImageSize(imageBlock, result, width, height);
        // The image URL is built with the scaled pixel sizes. It is then rebuilt as http with only
        // authority and path, so any query or fragment from the builder is dropped.
        Uri uri = Uri.parse(formatWord(String.valueOf(imageBlock.imageIndex), Math.round(imageBlock.showWidthPx * dpHeight), Math.round(dpHeight * imageBlock.showHeightPx)));
        Uri imageUri = new Uri.Builder().scheme("http").encodedAuthority(uri.getAuthority()).encodedPath(uri.getPath()).build();
        result.append(" src=\"").append(imageUri).append("\"/>");
        return result;
    }

    /**
     * Links the preview image to the full-size picture through an image: scheme URL built from
     * fullImageIndex.
     */
    private void writeLinkedText(ImageBlock block, StringBuilder inner) {
        String targetUrl = toImageUrl(String.valueOf(block.fullImageIndex));
        out.appendString("<a href=\"").appendString(targetUrl).appendString("\">");
        out.appendString(inner.toString());
        out.appendString("</a>");
    }

    /**
     * Builds an shdd-onclick attribute that navigates to a link: URI. Its path holds listIndex,
     * its query holds id, type and self, and its fragment holds the URL-encoded target. self is
     * "true" only when selfFlag is exactly 1.
     */
    private String linkAttr(LinkBlock block) {
        StringBuilder result = new StringBuilder();
        Uri target = new Uri.Builder().scheme("link").appendPath(String.valueOf(block.listIndex)).appendQueryParameter("id", String.valueOf(block.entryIndex)).appendQueryParameter("type", String.valueOf(block.linkType)).appendQueryParameter("self", String.valueOf(block.selfFlag == 1)).fragment(URLEncoder.encode(block.linkTarget)).build();
        result.append(" shdd-onclick=\"");
        result.append("window.location='").append(target);
        result.append("'\"");
        return result.toString();
    }

    /**
     * Appends the info block to the sink's list and stores the list back. Info text containing
     * "inapp" in any case also triggers the demo header, which is written only once per item.
     */
    private void writeInfoBlock(InfoBlock infoflag) {
        List<InfoBlock> blockList = out.getBlockSink().getInfoBlocks();
        blockList.add(infoflag);
        out.getBlockSink().setInfoBlocks(blockList);
        if (isInApp(infoflag.infoText)) {
            writeDemoHeader();
        }
    }

    private void writeSeparator(SeparatorBlock block) {
        out.appendString("<span class=\"fs\"> </span>");
    }

    /**
     * A closing label only ends its anchor. Label type 1 opens a highlight-coloured div before the
     * anchor and label type 2 closes a div, so a highlighted stretch runs from a type-1 label to
     * the next type-2 label.
     */
    private void writeLabel(LabelBlock block) {
        if (block.closeFlag) {
            out.appendString("</a>");
            return;
        }
        if (block.labelType == 1) {
            out.appendString("<div style=\"background-color:").appendString(BrandSpecs.getInstance().getHighlightColorHex()).appendString("\">");
        } else if (block.labelType == 2) {
            out.appendString("</div>");
        }
        // The anchor name is URL-encoded, so names with spaces or quotes still form a valid id
        // attribute.
        out.appendString("<a id=\"").appendString(URLEncoder.encode(block.anchorName)).appendString("\">");
    }

    private void writePopupImage(PopupImageBlock block) {
        if (block.closeFlag) {
            out.appendString("</a>");
            return;
        }
        // The image: scheme URL lets a tap on the wrapped content point at the full picture rather
        // than inline it.
        String targetUrl = toImageUrl(String.valueOf(block.imageIndex));
        out.appendString("<a href=\"");
        out.appendString(targetUrl);
        out.appendString("\">");
    }

    /**
     * Falls back to a regular link when the platform cannot show popups and the brand asks for
     * links. Otherwise it writes an anchor that calls Android.showPopup with the list and entry
     * index. Both open paths append the brand's popup marker after the opening tag.
     */
    private void writePopupArticle(PopupArticleBlock block) {
        if (!DictionaryUtils.isPopupSupported() && BrandSpecs.getInstance().isPopupArticleAsLink()) {
            writeLinkBlock(block);
            if (!block.closeFlag) {
                out.appendString(BrandSpecs.getInstance().getPopupArticleMarker());
            }
        } else if (!block.closeFlag) {
            out.appendString("<a shdd-onclick=\"").appendString("Android").appendString(".showPopup(")
                    .appendInt(block.listIndex).appendString(",").appendInt(block.entryIndex).appendString(")\">");
            out.appendString(BrandSpecs.getInstance().getPopupArticleMarker());
        } else {
            out.appendString("</a>");
        }
    }

    /**
     * Writes a list item as one table row. With a marker, the row has a bullet cell styled by the
     * list's bullet style and a content cell. Without one, a single cell spans both columns so the
     * rows still line up. shade 1 gives the row the brand highlight colour.
     */
    private void writeListItemTable(ListItemBlock block) {
        String marker = "";
        if (block.list != null) {
            marker = BlockWalker.listMarker(block.list, block.counter, block.index);
        }
        if (!block.closeFlag) {
            if (!TextUtils.isEmpty(marker)) {
                if (block.shade == 1) {
                    out.appendString("<tr style=\"background-color:" + BrandSpecs.getInstance().getHighlightColorHex() + "\">");
                } else {
                    out.appendString("<tr>");
                }
                out.appendString("<td class=\"bullet\">");
                out.appendString("<span class=\"S");
                out.appendInt(block.list.bulletStyleIndex);
                out.appendString("\">");
                out.appendString(marker);
                out.appendString("</span></td><td class=\"listitem\">");
            } else {
                out.appendString("<tr><td class=\"listitem\" colspan=\"2\">");
            }
        } else {
            out.appendString("</td></tr>");
        }
    }

    /**
     * The list block and its items are both dispatched on the brand's current render mode, so they
     * agree as long as the mode does not change during a render. Any mode other than table or HTML
     * list throws.
     */
    private void writeListBlock(BlockList listBlock) {
        if (ListRenderMode.AsHtmlTable.equals(BrandSpecs.getInstance().getListRenderMode())) {
            writeTableList(listBlock);
        } else if (ListRenderMode.AsHtmlList.equals(BrandSpecs.getInstance().getListRenderMode())) {
            writeListOpen(listBlock);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void writeListItemBlock(ListItemBlock block) {
        if (ListRenderMode.AsHtmlTable.equals(BrandSpecs.getInstance().getListRenderMode())) {
            writeListItemTable(block);
        } else if (ListRenderMode.AsHtmlList.equals(BrandSpecs.getInstance().getListRenderMode())) {
            writeListItem(block);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private void writeTableList(BlockList block) {
        if (!block.closeFlag) {
            out.appendString("<table class=\"list\">");
        } else {
            out.appendString("</table>");
        }
    }

    /**
     * Lazily assigns ids and writes the CSS rules for a list. For example, the third styled list
     * (counter 2), with style "decimal" and listType 1, gets list_ol_ul_2 and item_li_2 and rules
     * for "ol#list_ol_ul_2". It returns null when the style is not a known keyword.
     */
    private ListStyle listStyleOf(BlockList block) {
        ListStyle style = listStyles.get(block);
        if (style == null && listStyleTypes.contains(block.style)) {
            style = new ListStyle();
            style.listId = "list_ol_ul_" + listCounter;
            style.itemId = "item_li_" + listCounter;
            listCounter++;
            if ("decimal".equals(block.style)) {
                // For decimal lists, each item is shifted 2em right and a 2em :before box is
                // pulled back into that space. For ordered lists, the box prints the CSS counter
                // "item" and increments it.
                final String taglStyle = "TAG_TYPE#TAG_ID{list-style-type: LIST_STYLE_TYPE; margin-left: 0; padding-left: 0; margin-top:0em;}\n";
                final String litStyle = "TAG_TYPE li#TAG_ID{display: block; margin-left: 2em;margin-top:0.5em;}\n";
                final String liBeforeStyle = "TAG_TYPE li#TAG_ID:before {display: inline-block; width: 2em; height: 2em; margin-left: -2em; CONTENT_AND_COUNTERINCREMENT}\n";
                // Only listType 0 maps to ul in these rules. Types 1 and 2, reversed lists
                // included, are styled as ol.
                String taglStR = taglStyle.replace("TAG_TYPE", ((block.listType == 0) ? "ul" : "ol")).replace("LIST_STYLE_TYPE", block.style).replace("TAG_ID", style.listId);
                String litStR = litStyle.replace("TAG_TYPE", ((block.listType == 0) ? "ul" : "ol")).replace("TAG_ID", style.itemId);
                String liBeforeStr = liBeforeStyle.replace("TAG_TYPE", ((block.listType == 0) ? "ul" : "ol")).replace("CONTENT_AND_COUNTERINCREMENT", ((block.listType == 0) ? ("") : (" content: counter(item) \" \"; counter-increment: item;"))).replace("TAG_ID", style.itemId);
                out.appendHtml(taglStR);
                out.appendHtml(litStR);
                out.appendHtml(liBeforeStr);
                listStyles.put(block, style);
            } else {
                String tagStyle = "TAG_TYPE#TAG_ID{list-style-type: LIST_STYLE_TYPE; margin-left: 1em;}\n";
                String tagStyleStr = tagStyle.replace("TAG_TYPE", ((block.listType == 0) ? "ul" : "ol")).replace("LIST_STYLE_TYPE", block.style).replace("TAG_ID", style.listId);
                out.appendHtml(tagStyleStr);
                // Non-decimal lists use the browser's own markers, so only the list rule is
                // written and the items get no id.
                style.itemId = null;
                listStyles.put(block, style);
            }
        }
        return style;
    }

    /**
     * Writes an li with the bullet style class. For decimal lists it adds the item id, and the
     * inner div is pulled up 2em and left 0.5em so the text sits beside the :before number box.
     */
    private void writeListItem(ListItemBlock block) {
        if (!block.closeFlag) {
            out.appendString("<li class=\"S");
            out.appendInt(block.list.bulletStyleIndex);
            out.appendString("\"");
            ListStyle style = listStyleOf(block.list);
            if (style != null && style.itemId != null) {
                out.appendString(" id=\"");
                out.appendString(style.itemId);
                out.appendString("\"");
            }
            out.appendString(">");
            out.appendString("<div");
            if (style != null && style.itemId != null) {
                out.appendString(" style=\"margin-top: -2em; margin-left: -0.5em;\"");
            }
            out.appendString(">");
        } else {
            out.appendString("</div>");
            out.appendString("</li>");
        }
    }

    /**
     * listType 0 writes ul, 1 writes ol, 2 writes ol reversed, and any other value writes ul. The
     * closing branch uses the same mapping, so the end tag matches the start tag.
     */
    private void writeListOpen(BlockList listBlock) {
        if (!listBlock.closeFlag) {
            if (listBlock.listType == 0) {
                out.appendString("<ul");
            } else if (1 == listBlock.listType) {
                out.appendString("<ol");
            } else if (2 == listBlock.listType) {
                out.appendString("<ol reversed");
            } else {
                out.appendString("<ul");
            }
            ListStyle style = listStyleOf(listBlock);
            if (style != null) {
                out.appendString(" id=\"");
                out.appendString(style.listId);
                out.appendString("\"");
            }
            // Decimal lists number through the CSS counter, which is raised before display. A
            // start of 5 therefore resets the counter to 4, so the first item shows 5. Other lists
            // use the start attribute.
            if (listBlock.start > 0) {
                if (style != null && style.itemId != null) {
                    out.appendString(" style=\"counter-reset: item " + (listBlock.start - 1) + ";\"");
                } else {
                    out.appendString(" start=\"");
                    out.appendString(String.valueOf(listBlock.start));
                    out.appendString("\"");
                }
            }
            out.appendString(">");
        } else if (listBlock.listType == 0) {
            out.appendString("</ul>");
        } else if (1 != listBlock.listType && 2 != listBlock.listType) {
            out.appendString("</ul>");
        } else {
            out.appendString("</ol>");
        }
    }

    /**
     * A closing link block always writes </a>. This also ends the anchor that writeWordForms
     * opened.
     */
    private void writeLinkBlock(LinkBlock block) {
        if (!block.closeFlag) {
            if (!writeWordForms(block)) {
                writeLinkOpen(block);
            }
        } else {
            out.appendString("</a>");
        }
    }

    /**
     * Handles an empty link, one whose very next block is its own close, labelled with one of the
     * two fixed section names. It renders as a bordered box and returns true, so the caller skips
     * the regular anchor.
     */
    private boolean writeWordForms(LinkBlock block) {
        if ((block.nextBlock instanceof LinkBlock) && ((LinkBlock) block.nextBlock).closeFlag && Arrays.asList(new String[]{"DUBBELGANGERS", "WOORDVORMEN"}).contains(block.label)) {
            // The line break goes before only the first of consecutive boxes, so adjacent boxes
            // stay on one line.
            if (!(block.previousBlock instanceof LinkBlock)) {
                out.appendString("<br />");
            }
            // The font-size percentage scales the user's font size against the brand base. A size
            // of 18 with a base of 15 gives 120%. A custom font family is added only when custom
            // fonts are enabled.
            String dwfLinkStyle = String.format(Locale.US, " style=\"color: black;" + "border: solid black 1px;" + "text-decoration: none;" + " padding: 0px 5px 0px 5px;" + " margin: 15px 5px 15px 0px;" + " font-size: %d%%; %s\"", AppPreferences.getFontSize() * 100 / BrandSpecs.getInstance().getBaseFontSize(), !FontProvider.isCustomFontEnabled() ? "" : "font-family:'" + BrandSpecs.getInstance().getFontForStyle(SldStyleInfo.FontName.eFontName_Lyon_Text, false, false, true).family + "';");
            out.appendString("<wbr/><a").appendString(dwfLinkStyle).appendString(linkAttr(block)).appendString(">");
            out.appendString("<table border='1' bordercolor='black' cellpadding='5' cellspacing='0' style='border-collapse: collapse; margin: 7px 10px 0px 0px;'><tr><td>");
            // The label uses 60% of the font-size preference, so the brand's base size gives 60.
            out.appendString(
                    String.format(Locale.US, "<span style=\"color: black; text-decoration: none;" + " display: inline-block; margin-top: 5px;" + "font-size: %d%%; %s\">",
                            Math.round(AppPreferences.getFontSize() * 60F / BrandSpecs.getInstance().getBaseFontSize()),
                            !FontProvider.isCustomFontEnabled() ? "" : "font-family:'" + (BrandSpecs.getInstance().getFontSettings(false, false) == null ? "inherit" : BrandSpecs.getInstance().getFontSettings(false, false).family) + "';"));
            out.appendString(block.label);
            return true;
        }
        return false;
    }

    /**
     * Adds the shdd-hl marker when the text right after the link is highlighted, so the whole link
     * is shown as a match.
     */
    private void writeLinkOpen(LinkBlock block) {
        out.appendString("<a");
        if (block.nextBlock instanceof TextBlock && block.nextBlock.highlighted) {
            out.appendString(" shdd-hl");
        }
        out.appendString(linkAttr(block));
        out.appendString(">");
    }

    /**
     * Non-word text goes through renderText with escaping, so markup characters and special spaces
     * are converted.
     */
    private void writeTextSpan(TextBlock block) {
        out.appendString("<span class=\"S");
        out.appendInt(block.styleIndex);
        out.appendString("\">");
        out.appendString(renderText(block, true, false));
        out.appendString("</span>");
    }

    /**
     * Phonetic words are written as raw text from getText, without the escaping applied to other
     * spans.
     */
    private void writePhoneticBlock(TextBlock block) {
        out.appendString("<span class=\"S");
        out.appendInt(block.styleIndex);
        out.appendString("\">");
        out.appendString(renderText(block, false, true));
        out.appendString("</span>");
    }

    /**
     * Cuts the block at index and links the remainder in right after it. "cat," split at 3 becomes
     * "cat" followed by ",". flush visits the new block next, sets its isWord and may split it
     * again. An index at or past the length changes nothing.
     */
    private void splitBlock(TextBlock block, int index) {
        if (index < block.length) {
            TextBlock newBlock = new TextBlock(block, index);
            block.length = index;
            block.content = block.content.substring(0, index);
            if (block.nextBlock != null) {
                block.nextBlock.previousBlock = newBlock;
            }
            newBlock.nextBlock = block.nextBlock;
            block.nextBlock = newBlock;
            newBlock.previousBlock = block;
            // Only the first part is reclassified here. The remainder is classified when flush
            // reaches it.
            if (block.length > 0) {
                block.isWord = out.isSeparator(block.content.charAt(0)) ? false : true;
            }
        }
    }

    // joins a text block with the text block before it
    private BaseBlock mergeBlocks(BaseBlock block, BaseBlock previous) {
        // Only these fields carry over. Style, type and link flags come from the later block, and
        // the target is told that the merged block replaces both originals.
        TextBlock newBlock = new TextBlock();
        // The text of the earlier block comes first, so "co" followed by "op" gives "coop" with
        // length 4.
        newBlock.length = previous.length + block.length;
        newBlock.content = previous.content.concat(block.content);
        newBlock.type = block.type;
        newBlock.allowLink = block.allowLink;
        newBlock.wwwLink = block.wwwLink;
        newBlock.styleIndex = block.styleIndex;
        newBlock.previousBlock = previous.previousBlock;
        newBlock.nextBlock = block.nextBlock;
        BaseBlock tmpBlock = newBlock.previousBlock;
        if (tmpBlock != null) {
            tmpBlock.nextBlock = newBlock;
        }
        tmpBlock = newBlock.nextBlock;
        if (tmpBlock != null) {
            tmpBlock.previousBlock = newBlock;
        }
        target.replace(previous, newBlock);
        target.replace(block, newBlock);
        return newBlock;
    }

    /**
     * Walks the run of consecutive word text blocks from first and marks each one highlighted when
     * showHL is set. It returns the first block after the run, or null at the end of the chain, so
     * a caller can continue from there.
     */
    public BaseBlock markBlocks(BaseBlock first, boolean showHL) {
        BaseBlock current = first;
        while (true) {
            if (current == null)
                break;
            if ((current.type != BlockType.BlockTypeText) || !current.isWord)
                break;
            if (showHL)
                current.highlighted = true;
            current = current.nextBlock;
        }
        return current;
    }

    /**
     * Joins the text of consecutive word text blocks starting at text. With withLinkOnly, it
     * returns null when the first block is not linkable and stops at the first block that is not.
     * Adjacent word blocks "co" and "op" give "coop".
     */
    public String collectText(TextBlock text, boolean withLinkOnly) {
        if (!withLinkOnly || text.allowLink) {
            StringBuilder sb = new StringBuilder();
            BaseBlock current = text;
            while (current != null) {
                if ((current.type != BlockType.BlockTypeText) || !current.isWord)
                    break;
                if (withLinkOnly && !current.allowLink)
                    break;
                sb.append(current.getText());
                current = current.nextBlock;
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Decides whether this word opens, continues or closes a word-lookup anchor. A run of adjacent
     * linkable word blocks shares one anchor. The first block opens it with the joined phrase and
     * the block that ends the run closes it.
     */
    private void writeTextBlock(TextBlock block) {
        // The previous block is a linkable word, so the anchor for this run is already open. This
        // block must neither open another nor compute the phrase.
        boolean partLinked = block.previousBlock != null && block.previousBlock.type == BlockType.BlockTypeText &&
                block.previousBlock.allowLink && block.previousBlock.isWord;
        boolean styleLinked = true;
        if (!block.allowLink || partLinked || block.wwwLink || inputPending) {
            styleLinked = false;
        } else {
            BaseBlock current = block;
            while (current != null) {
                if ((current.type != BlockType.BlockTypeText) || !current.allowLink || !current.isWord)
                    break;
                // When every block of the run has the same style, the style class goes on the
                // anchor and the inner span is left out.
                styleLinked &= current.matchesStyle(block);
                current = current.nextBlock;
            }
            String phrase = collectText(block, true);
            if (phrase != null) {
                // The anchor calls g with the URL-encoded phrase and the block's language. With
                // "coop" and language 3, the handler text is g('coop',3);.
                String link = new StringBuilder(200).append("g('").append(URLEncoder.encode(phrase)).append("',").append(block.language).append(");").toString();
                out.appendString("<a shdd-onclick=\"");
                out.appendString(link);
                out.appendString("\"");
                if (styleLinked) {
                    out.appendString(" class=\"S");
                    out.appendInt(block.styleIndex);
                    out.appendString("\"");
                }
                out.appendString("/>");
            }
        }
        if (block.wwwLink) {
            out.appendString("<a shdd-onclick=\"window.location='");
            String phrase = block.getText().trim();
            if (phrase.contains("@")) {
                out.appendString("mailto:");
            } else {
                if (phrase.startsWith("http://"))
                    phrase = phrase.substring("http://".length());
                out.appendString("http://");
            }
            out.appendString(URLEncoder.encode(phrase));
            out.appendString("'\">");
        }
        if (!styleLinked) {
            out.appendString("<span class=\"S");
            out.appendInt(block.styleIndex);
            out.appendString("\">");
        }
        if (block.highlighted) {
            out.appendString("<span shdd-hl>");
        }
        out.appendString(renderText(block, false, false));
        if (block.highlighted) {
            out.appendString("</span>");
        }
        if (!styleLinked) {
            out.appendString("</span>");
        }
        // The run ends when there is no next block or the next block is not a linkable word text
        // block. Only then is the shared anchor closed.
        boolean nextSep = block.nextBlock != null ? (block.nextBlock.type != BlockType.BlockTypeText || !block.nextBlock.allowLink || !block.nextBlock.isWord) : true;
        // While a test option is open, no anchor was opened, so none is closed.
        if ((block.allowLink && nextSep) && !inputPending) {
            out.appendString("</a>");
        }
    }

    /**
     * With html set, the stored content is escaped character by character. Otherwise getText is
     * returned unchanged.
     */
    private String renderText(TextBlock block, boolean html, boolean hideText) {
        if (html) {
            return renderEscaped(block);
        }
        return block.getText();
    }

    private String renderEscaped(TextBlock block) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < block.content.length(); i++) {
            appendEscaped(sb, block.content.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Brand replacements take precedence. After that, markup characters become entities, wide
     * spaces become runs of non-breaking spaces, and newlines become <br/>. Optional <wbr/> break
     * points are added after slashes and some punctuation unless inside a nobr block.
     */
    private void appendEscaped(StringBuffer sb, char ch) {
        if (charEntities.containsKey(ch)) {
            sb.append(charEntities.get(ch));
            return;
        }
        switch (ch) {
            case '/':
                sb.append("/");
                if (!hasNoBr()) {
                    sb.append("<wbr/>");
                }
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '\u2000':
            case '\u2002':
                // en quad, en space
                sb.append("&nbsp;&nbsp;&nbsp;");
                break;
            case '\u2001':
            case '\u2003':
                // em quad, em space
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                break;
            case '\u2005':
                sb.append("&nbsp;");
                break;
            // The three-per-em space becomes a non-breaking space only on devices without hardware
            // keys. Elsewhere it is kept as is.
            case '\u2004':
                if (DeviceUtils.hasNoHardwareKeys()) {
                    sb.append("&nbsp;");
                } else {
                    sb.append(ch);
                }
                break;
            case '\n':
            case '\r':
                sb.append("<br/>");
                break;
            case '\u200b':
                // zero-width space
                sb.append('\u200b').append("<wbr/>");
                break;
            // allow a line break after these punctuation marks unless inside a nobr block
            case '\u061b':
            case '\u061f':
            case '\u061e':
            case '\u060c':
            case '\ue001':
                sb.append(ch);
                if (!hasNoBr()) {
                    sb.append("<wbr/>");
                }
                break;
            // A thin space becomes a narrow no-break space, so the line cannot wrap at it.
            case '\u2009':
                sb.append('\u202f');
                break;

            default:
                sb.append(ch);
        }
    }

    boolean hasNoBr() {
        return noBrDepth > 0;
    }

    /**
     * Builds the image URL for a picture id at the given pixel size through the dictionary's image
     * provider. A size of 0 by 0 is passed when only a link target is needed.
     */
    private String formatWord(String word, int width, int height) {
        return MediaUrlBuilder.forSource(out.getDictionary().getImageProvider()).buildImageUrl(new SpannableStringBuilder(word), width, height).toString();
    }

    private String toImageUrl(String picId) {
        return formatWord(picId, 0, 0).replaceFirst("http", "image");
    }

    private String imageUrl(TMetadataExtKey key) {
        String result;

        MetadataSource ms = out.getDictionary().getMetadata(key);
        if (ms == null) {
            result = "extimage://localhost/" + key.getKey();
        } else {
            result = MediaUrlBuilder.forSource(ms).buildUrl(key).toString().replaceFirst("http", "extimage");
        }

        return result;
    }

    /**
     * Same lookup as imageUrl, but it keeps the http URL for use as an inline src. Without
     * metadata it uses the brand's default external image.
     */
    private String imageUrlOrDefault(TMetadataExtKey key) {
        String result;

        MetadataSource ms = out.getDictionary().getMetadata(key);
        if (ms == null) {
            result = BrandSpecs.getInstance().getDefaultExternalImageUrl();
        } else {
            result = MediaUrlBuilder.forSource(ms).buildUrl(key).toString();
        }

        return result;
    }

    /**
     * A closing image block writes nothing. The tag comes from the external-key path or the
     * dictionary path. A distinct full image wraps it in a link by index. A different full
     * external key wraps it in an extimage link. Otherwise it is written bare.
     */
    private void writeImageBlock(ImageBlock imageBlock) {
        if (imageBlock.closeFlag) {
            return;
        }
        StringBuilder inner;
        if (imageBlock.usesExtKey()) {
            inner = buildInlineImage(imageBlock);
        } else {
            inner = buildImageTag(imageBlock);
        }
        if (imageBlock.hasDistinctFullImage()) {
            writeLinkedText(imageBlock, inner);
        } else if (imageBlock.hasDifferentFullKey()) {
            writeLinkedImage(imageBlock, inner);
        } else {
            out.appendString(inner.toString());
        }
    }

    /**
     * Writes a UI control only when the block has a name, is an opening block, the item is not a
     * preview and the brand shows it. Each written control is recorded in the block sink, and
     * soundName decides what is drawn.
     */
    private void writeUiElement(SoundBlock block) {
        if (TextUtils.isEmpty(block.soundName) || block.closeFlag || out.getCurrentItem().isPreview() ||
                !BrandSpecs.getInstance().isUiElementVisible(block, out.getCurrentItem(), out.getAppState())) {
            return;
        }
        List<SoundBlock> soundList = out.getBlockSink().getUiElements();
        soundList.add(block);
        out.getBlockSink().setUiElements(soundList);
        if (isInApp(block.soundName)) {
            writeDemoHeader();
        } else if ("sound_button".equals(block.soundName)) {
            WordItem item = out.getCurrentItem();
            // The article now carries its own pronounce icon, so the item's separate sound icon is
            // switched off.
            item.setSoundIconAllowed(false);
            final int scaledSoundSizePx = computeImageSize();
            out.appendString("<img src='")
                    .appendString(BrandSpecs.getInstance().getSoundIconUrl(null, scaledSoundSizePx, out.getContext()))
                    .appendString("'");
            out.appendString(" style='vertical-align:text-bottom;margin-left:6px;'")
                    .appendString(" width='")
                    .appendInt(scaledSoundSizePx)
                    .appendString("'")
                    .appendString(" height='")
                    .appendInt(scaledSoundSizePx)
                    .appendString("'")
                    .appendString(" shdd-onclick='arguments[0].stopPropagation(); ")
                    .appendString("Android").appendString(".pronounce();'")
                    .appendString("/>");
        } else if (block.soundName.startsWith("wordforms")) {
            WordItem item = out.getCurrentItem();
            item.setWordFormsIconAllowed(false);
            final int scaledSoundSizePx = computeImageSize();
            out.appendString("<img src='")
                    .appendString(BrandSpecs.getInstance().getMorphoIcon())
                    .appendString("'");
            out.appendString(" style='vertical-align:text-bottom;margin-left:6px;'")
                    .appendString(" width='")
                    .appendInt(scaledSoundSizePx)
                    .appendString("'")
                    .appendString(" height='")
                    .appendInt(scaledSoundSizePx)
                    .appendString("'")
                    .appendString(" shdd-onclick='arguments[0].stopPropagation(); ")
                    .appendString("Android").appendString(".morpho();'")
                    .appendString("/>");
        } else if (SoundBlock.isPronunciationControl(block.soundName)) {
            WordItem item = out.getCurrentItem();
            int wordId = item.getWordId();
            int articleId = item.getArticleId();
            // The uid joins article id, word id and block id, so article 12, word 4 and block 7
            // give "12_4_7". It makes the four recorder link ids unique for each control.
            String uid = String.format(Locale.US, "%d_%d_%d",
                    articleId, wordId, block.id);
            boolean record = BrandSpecs.getInstance().isRecordingEnabled();
            int pronounceSize = (int)Math.floor(Utils.getDensity() * BrandSpecs.getInstance().getIconSize());
            // The record link is visible only when recording is enabled. The play and stop links
            // start hidden.
            writeRecordLink(uid, pronounceSize, !record, "startrecord", "record", "img/rec.png");
            writeRecordLink(uid, pronounceSize, true, "startplay", "play", "img/play.png");
            writeRecordLink(uid, pronounceSize, true, "stopplay", "stopplay", "img/stop_playback.png");
            writeRecordLink(uid, pronounceSize, true, "stoprecord", "stoprecord", "img/stop_rec.png");
        } else if ("add_to_favourites".equals(block.soundName)) {
            final int scaledStarSizePx = computeImageSize();
            writeFavouriteButtons(scaledStarSizePx);
        }
    }

    /**
     * Opens the store only when needed and closes it after every lookup, so each call costs one
     * open and close.
     */
    private boolean isFavourite(WordItem item) {
        if (!favouritesStore.isOpen()) {
            favouritesStore.open();
        }
        boolean isFavourite = favouritesStore.containsWord(item);
        favouritesStore.close();
        return isFavourite;
    }

    /**
     * Writes both buttons with fixed ids, and only the one matching the current favourite state is
     * displayed. The remove button shows when the word is already a favourite.
     */
    private void writeFavouriteButtons(int scaledStarSizePx) {
        WordItem item = out.getCurrentItem();
        boolean isFavourite = isFavourite(item);
        writeActionImage("delete_from_favourites_btn", BrandSpecs.getInstance().getFavouritesMinusIcon(),
                isFavourite ? "inline" : "none", "deleteFromFavourites()", scaledStarSizePx);
        writeActionImage("add_to_favourites_btn", BrandSpecs.getInstance().getFavouritesPlusIcon(),
                isFavourite ? "none" : "inline", "addToFavourites()", scaledStarSizePx);
    }

    /**
     * Writes an icon with the given id and CSS display value that calls Android.<action> on tap,
     * after stopping event propagation.
     */
    private void writeActionImage(String id, String src, String visibility, String action, int scaledPx) {
        out.appendString("<img id='"+id+"' src='")
                .appendString(src)
                .appendString("'");
        out.appendString(" style='vertical-align:top; margin-left:6px; display:"+visibility+";'")
           .appendString(" width='")
           .appendInt(scaledPx)
           .appendString("'")
           .appendString(" height='")
           .appendInt(scaledPx)
           .appendString("'")
           .appendString(" shdd-onclick='arguments[0].stopPropagation(); ")
           .appendString("Android").appendString("." + action + ";'")
           .appendString("/>");
    }

    /**
     * Icon size in pixels is density times the brand's icon size, rounded down. A density of 2.0
     * and an icon size of 24 give 48.
     */
    private int computeImageSize() {
        return (int)Math.floor(Utils.getDensity() * BrandSpecs.getInstance().getIconSize());
    }

    /**
     * Kind 8 containers become a right-floated one-cell table inside an absolutely positioned
     * 40px-wide div. Other kinds become a div with optional alignment and the style from
     * mediaStyle.
     */
    private void writeMediaContainer(final MediaContainerBlock block) {
        if (!block.closeFlag) {
            if (block.kind == 8) {
                // side image: floated table, wrapped in a positioned div unless the linked containers already provide it
                boolean needOpenDiv = true;
                MediaContainerBlock parent = block.parent;
                // When the parent link is a closed block whose own parent is kind 8, the
                // surrounding div is already open, so only the table is started.
                if (parent != null && parent.closeFlag) {
                    MediaContainerBlock grandparent = parent.parent;
                    if (grandparent != null && grandparent.kind == 8) {
                        needOpenDiv = false;
                    }
                }
                if( needOpenDiv ) {
                    out.appendString("<div style=\"position: absolute; right: 0; width: 40px; max-width: 40px; margin-bottom:40px;\">");
                } else {
                    out.appendLength(6);
                }
                out.appendString("<table align=\"right\" ");
                out.appendString(" cellspacing=\"0\" ");
                out.appendString(" style=\" float: right; ");
                out.appendString(mediaStyle(block));
                out.appendString("\"");
                out.appendString(">\n");
                out.appendString("<tr max-width=\"40px\">\n");
                out.appendString("<td max-height=\"40px\" max-width=\"40px\">\n");
            } else {
                StringBuilder divOpenS = new StringBuilder("<div");
                String alignRM = "";
                // horizontalAlign 1 gives left, 2 center and 3 right. Any other value leaves out
                // the align attribute.
                if (block.horizontalAlign == 1) {
                    alignRM = "left";
                } else if (block.horizontalAlign == 3) {
                    alignRM = "right";
                } else if (block.horizontalAlign == 2) {
                    alignRM = "center";
                }
                if (!TextUtils.isEmpty(alignRM)) {
                    divOpenS.append(" align=\"").append(alignRM).append("\"");
                }
                String mediaStyle = mediaStyle(block);
                if (!TextUtils.isEmpty(mediaStyle)) {
                    divOpenS.append(" style=\"").append(mediaStyle).append("\"");
                }
                divOpenS.append(">");
                out.appendString(divOpenS.toString());
            }
        } else {
            // A closing block whose parent is an open kind-8 container ends the cell, row, table
            // and wrapping div together. Any other closing block ends one div.
            boolean closeTable = false;
            MediaContainerBlock parent = block.parent;
            if(parent != null && parent.kind == 8 && !parent.closeFlag ) {
                closeTable = true;
            }
            if( closeTable ) {
                out.appendString("</td>\n");
                out.appendString("</tr>\n");
                out.appendString("</table></div>");
            } else {
                out.appendString("</div>");
            }
        }
    }

    /**
     * Builds the inline CSS for a media container. Kind 7 leaves out vertical alignment, padding
     * and margin. Float, flow, clear, width and height are always written, so the result is never
     * empty.
     */
    private String mediaStyle(MediaContainerBlock block) {
        StringBuilder styleBuilder = new StringBuilder();
        if (block.kind != 7) {
            // vertical-align
            String verticalAlign = "";
            if (block.verticalAlign == 1) {
                verticalAlign = "top";
            } else if (block.verticalAlign == 2) {
                verticalAlign = "middle";
            } else if (block.verticalAlign == 3) {
                verticalAlign = "bottom";
            }
            if( !TextUtils.isEmpty( verticalAlign ) ) {
                styleBuilder.append(" vertical-align: ").append(verticalAlign).append(";");
            }
            // padding
            if(!TextUtils.isEmpty(block.paddingTop)
                    || !TextUtils.isEmpty(block.paddingRight)
                    || !TextUtils.isEmpty(block.paddingBottom)
                    || !TextUtils.isEmpty(block.paddingLeft)) {
                // Values are written in top, right, bottom, left order and empty sides are
                // skipped. With only top "2px" and left "4px" the result is "padding: 2px 4px;",
                // which CSS reads as vertical and horizontal.
                styleBuilder.append(" padding:");
                if (!TextUtils.isEmpty(block.paddingTop)) {
                    styleBuilder.append(" ").append(block.paddingTop);
                }
                if (!TextUtils.isEmpty(block.paddingRight)) {
                    styleBuilder.append(" ").append(block.paddingRight);
                }
                if (!TextUtils.isEmpty(block.paddingBottom)) {
                    styleBuilder.append(" ").append(block.paddingBottom);
                }
                if (!TextUtils.isEmpty(block.paddingLeft)) {
                    styleBuilder.append(" ").append(block.paddingLeft);
                }
                styleBuilder.append(";");
            }
            // margin
            if(!TextUtils.isEmpty(block.marginTop)
                    || !TextUtils.isEmpty(block.marginRight)
                    || !TextUtils.isEmpty(block.marginBottom)
                    || !TextUtils.isEmpty(block.marginLeft)) {
                styleBuilder.append(" margin:");
                if (!TextUtils.isEmpty(block.marginTop)) {
                    styleBuilder.append(" ").append(block.marginTop);
                }
                if (!TextUtils.isEmpty(block.marginRight)) {
                    styleBuilder.append(" ").append(block.marginRight);
                }
                if (!TextUtils.isEmpty(block.marginBottom)) {
                    styleBuilder.append(" ").append(block.marginBottom);
                }
                if (!TextUtils.isEmpty(block.marginLeft)) {
                    styleBuilder.append(" ").append(block.marginLeft);
                }
                styleBuilder.append(";");
            }
        }
        // background
        if (block.background != 0) {
            styleBuilder.append(" background-color: ").append(
                    rgbaColor(block.background)).append(";");
        }
        // gradient
        if (block.gradient != 0) {
            styleBuilder.append(" background: linear-gradient(");
            String direction = "";
            switch (block.gradient) {
                case 1:
                    direction = "to top";
                    break;
                case 2:
                    direction = "to left";
                    break;
                case 3:
                    direction = "to bottom";
                    break;
                case 4:
                    direction = "to right";
                    break;
                case 5:
                    direction = "to top left";
                    break;
                case 6:
                    direction = "to top right";
                    break;
                case 7:
                    direction = "to bottom left";
                    break;
                case 8:
                    direction = "to bottom right";
                    break;
            }
            styleBuilder.append(direction);
            if (block.gradientStart != 0) {
                styleBuilder.append(", ").append(rgbaColor(block.gradientStart));
            }
            if (block.gradientEnd != 0) {
                styleBuilder.append(", ").append(rgbaColor(block.gradientEnd));
            }
            styleBuilder.append(");");
        }
        // float
        String floatValue = "none";
        if (block.floatMode == 2) {
            floatValue = "right";
        } else if (block.floatMode == 1) {
            floatValue = "left";
        }
        styleBuilder.append(" float: ").append(floatValue).append(";");
        // flow
        String flowValue = "none";
        if (block.flowMode == 7) {
            flowValue = "right";
        } else if (block.flowMode == 8) {
            flowValue = "left";
        }
        styleBuilder.append(" flow: ").append(flowValue).append(";");
        // clear
        String clearValue = "none";
        if (block.clearMode == 1) {
            clearValue = "left";
        } else if (block.clearMode == 2) {
            clearValue = "right";
        } else if (block.clearMode == 3) {
            clearValue = "both";
        }
        styleBuilder.append(" clear: ").append(clearValue).append(";");

        // widthMode 1 forces full width, and widthMode 2 also adds a negative left margin further
        // down. Otherwise an explicit width is used, or auto.
        if (block.widthMode == 1) {
            styleBuilder.append(" width: 100%;");
        } else if (!TextUtils.isEmpty(block.width)) {
            styleBuilder.append(" width: ").append(block.width).append(";");
        } else {
            styleBuilder.append(" width: auto;");
        }
        if (!TextUtils.isEmpty(block.height)) {
            styleBuilder.append(" height: ").append(block.height).append(";");
        } else {
            styleBuilder.append(" height: auto;");
        }
        // The background image is addressed by picture index. Its URL is rebuilt as http with only
        // authority and path. bgRepeat 1 gives repeat-x, 2 repeat-y, 3 repeat and anything else
        // no-repeat.
        if (block.bgImage != -1) {
            Uri bgImageUri = Uri.parse(toImageUrl(String.valueOf(block.bgImage)));
            Uri newUri = new Uri.Builder().scheme("http")
                    .encodedAuthority(bgImageUri.getAuthority())
                    .encodedPath(bgImageUri.getPath()).build();
            styleBuilder.append(" background-image: url(")
                        .append(newUri.toString()).append(");");
            String bgRepeat = "no-repeat";
            if (block.bgRepeat == 1) {
                bgRepeat = "repeat-x";
            } else if (block.bgRepeat == 2) {
                bgRepeat = "repeat-y";
            } else if (block.bgRepeat == 3) {
                bgRepeat = "repeat";
            }
            styleBuilder.append(" background-repeat: ").append(bgRepeat).append(";");
        }
        if (block.widthMode == 2) {
            styleBuilder.append(" margin-left: -20;");
        }
        // displayMode 0 gives inline and 1 gives block. Other values add no display rule.
        if (block.displayMode == 0) {
            styleBuilder.append(" display: inline;");
        } else if (block.displayMode == 1) {
            styleBuilder.append(" display: block;");
        }
        // Every fragment starts with a space, so deleting the first character removes only the
        // leading space.
        styleBuilder.delete(0, 1);
        return styleBuilder.toString();
    }

    /**
     * Opens the body span of a hide block. A closing block always writes </span>. An opening block
     * without a label, or one marked suppressed, writes nothing.
     */
    private void writeHideBlock(HideBlock block) {
        if (block.closeFlag) {
            out.appendString("</span>");
            if (!BrandSpecs.getInstance().isHideControlManaged()) {
                out.getCurrentItem().setHasHideBlocks(true);
            }
        } else {
            if (TextUtils.isEmpty(block.label) || block.suppressed) {
                return;
            }
            if (BrandSpecs.getInstance().usesLabeledHideBlocks(out.getDictionary().getDictId())) {
                // Labels in the product catalog are always shown on the main item, without the
                // collapsible attributes.
                if (CatalogManager.getInstance(LaunchApplication.getCurrentProduct()).contains(block.label) && !out.getCurrentItem().isSubItem) {
                    out.appendString("<span>");
                } else {
                    // Labeled blocks start hidden only on a full-article item that is not a sub
                    // item, and only when the user's hide mode is Close.
                    boolean hide = !out.getCurrentItem().isInListView() && !out.getCurrentItem().isSubItem && HideMode.Close.equals(
                            AppPreferences.getHideMode());
                    out.appendString(
                            "<span shdd-label='").appendString(block.label).appendString("' id='hide-body-").appendString(
                            block.blockId + "' name='hideblock' ").appendString(
                            hide ? " style='display:none'>" : ">");
                    out.getCurrentItem().setHasHideBlocks(true);
                }
            } else {
                writeHideSpan(block.label, block.blockId, HideType.SimpleHblock);
                out.getCurrentItem().setHasHideBlocks(true);
            }
        }
    }

    /**
     * The opening block writes a clickable head span that calls MyShowHide with the head id, the
     * body id and the brand's animation speed. The closing block ends the head and opens the body
     * span.
     */
    private void writeHideControl(HideControlBlock block) {
        if (!block.closeFlag) {
            // This marker comment is written before the head, and the closing block passes the
            // same marker string to the builder's appendTemplate.
            out.appendString("<!-- BEGIN-HIDE-HEAD -->");
            String hideSpeed = String.valueOf(BrandSpecs.getInstance().getHideAnimationSpeed());
            out.appendString("<span id='hide-head-").appendInt(block.headId).appendString("'")
                    .appendString(" style='cursor:pointer;'")
                    .appendString(" onclick=\"arguments[0].stopPropagation(); ")
                    .appendString("MyShowHide('hide-head-").appendInt(block.headId).appendString("', 'hide-body-").appendInt(block.bodyId).appendString("',")
                    .appendString(hideSpeed)
                    .appendString(");\">");
        } else {
            WordItem wi = out.getCurrentItem();
            boolean isFirstEntryInListView = wi.isInListView();
            isFirstEntryInListView &= !SearchQuery.Type.WILDCARD.equals(wi.getSearchQuery().getType());
            // Only in list view for non-wildcard queries, and only when the brand enables it, are
            // the brand's list replacements applied from the marker. A second template call then
            // maps the marker to an empty string.
            if(isFirstEntryInListView && BrandSpecs.getInstance().isListHideReplacementEnabled()) {
                Map<String, String> replaceForList =  BrandSpecs.getInstance().getListHideReplacements();
                out.appendTemplate(replaceForList, "<!-- BEGIN-HIDE-HEAD -->");
                HashMap<String, String> scriptReplacer = new HashMap<String, String>();
                scriptReplacer.put("<!-- BEGIN-HIDE-HEAD -->", "");
                out.appendTemplate(scriptReplacer, null);
            }
            out.appendString("</span>");
            writeHideSpan(block.label, block.bodyId, HideType.ControllableHblock);
        }
    }

    /**
     * Opens a hide body span and decides whether it starts hidden. In list view for non-wildcard
     * queries, and in sub items, only abbreviation labels are hidden. Elsewhere the preference
     * (collapsible) or the brand mode (other types) decides: Open hides only abbreviations and any
     * other mode hides everything else.
     */
    private void writeHideSpan(String label, int blockId, HideType type) {
        boolean isCollapsible = isCollapsibleType(type);
        out.appendString("<span");
        if (!TextUtils.isEmpty(label)) {
            out.appendString(" shdd-label='").appendString(label).appendString("'");
        }
        out.appendString(" id='hide-body-").appendInt(blockId).appendString("'");
        if (isCollapsible) {
            out.appendString(" name='hideblock'");
        }
        WordItem wi = out.getCurrentItem();
        boolean isFirstEntryInListView = wi.isInListView();
        isFirstEntryInListView &= !SearchQuery.Type.WILDCARD.equals(wi.getSearchQuery().getType());
        if (!isFirstEntryInListView && !out.getCurrentItem().isSubItem) {
            if (isCollapsible) {
                if (AppPreferences.getHideMode().equals(HideMode.Open)) {
                    hideIfAbbr(out, label);
                } else {
                    hideUnlessAbbr(out, label);
                }
            } else if (BrandSpecs.getInstance().getHideBlockMode().equals(HideMode.Open)) {
                hideIfAbbr(out, label);
            } else {
                hideUnlessAbbr(out, label);
            }
        } else {
            hideIfAbbr(out, label);
        }
        out.appendString(">");
    }

    /**
     * Right-to-left paragraphs also get unicode-bidi embed, and their start margin becomes
     * margin-right, so the indent stays on the reading-start side.
     */
    private void writeParagraph(ParagraphBlock paragraphBlock) {
        if (paragraphBlock.closeFlag) {
            out.appendString("</DIV>");
        } else {
            out.appendString("<DIV style=\"direction: ").appendString(
                    paragraphBlock.direction == SldStyleInfo.TextDirection.eTextDirection_RTL ? "rtl; unicode-bidi: embed;" : "ltr;");
            if (!TextUtils.isEmpty(paragraphBlock.marginLeft)) {
                out.appendString(
                        paragraphBlock.direction == SldStyleInfo.TextDirection.eTextDirection_RTL ? " margin-right: " : " margin-left: ").appendString(paragraphBlock.marginLeft).appendChar(';');
            }
            if (!TextUtils.isEmpty(paragraphBlock.textIndent)) {
                out.appendString(" text-indent: ").appendString(paragraphBlock.textIndent).appendChar(';');
            }
            if (!TextUtils.isEmpty(paragraphBlock.marginTop)) {
                out.appendString(" margin-top: ").appendString(paragraphBlock.marginTop).appendChar(';');
            }
            if (!TextUtils.isEmpty(paragraphBlock.marginBottom)) {
                out.appendString(" margin-bottom: ").appendString(paragraphBlock.marginBottom).appendChar(';');
            }
            // Alignment ordinals 0 to 3 map to left, center, right and justify. A null alignment
            // or any other ordinal adds no text-align.
            switch (paragraphBlock.alignment == null ? -1 : paragraphBlock.alignment.ordinal()) {
                case 0:
                    out.appendString(" text-align:left;");
                    break;
                case 1:
                    out.appendString(" text-align:center;");
                    break;
                case 2:
                    out.appendString(" text-align:right;");
                    break;
                case 3:
                    out.appendString(" text-align:justify;");
                    break;
            }
            out.appendString("\">");
        }
    }

    private void writeTable(TableBlock block) {
        if (block.closeFlag) {
            out.appendString("</table>");
        } else {
            // Tables always collapse borders. The padding defaults to 2% when the block gives
            // none.
            out.appendString("<table").appendString(classAttr(block)).appendString(" style=\"border-collapse: collapse;");
            if (!TextUtils.isEmpty(block.width)) {
                out.appendString(" width: ").appendString(block.width).appendString(";");
            }
            out.appendString(" padding: ");
            if (!TextUtils.isEmpty(block.padding)) {
                out.appendString(block.padding);
            } else {
                out.appendString("2%");
            }
            out.appendString(";");
            if (!TextUtils.isEmpty(block.borderSpacing)) {
                out.appendString(" border-spacing: ").appendString(block.borderSpacing).appendString(";");
            }
            out.appendString("\">");
        }
    }

    private void writeTableRow(TableRowBlock block) {
        if (block.closeFlag) {
            out.appendString("</tr>");
        } else {
            out.appendString("<tr").appendString(classAttr(block)).appendString(">");
        }
    }

    /**
     * Span and size attributes are written only when positive. Border widths go through
     * SldStyleInfo.parseSize, and any value it cannot parse is left out.
     */
    private void writeTableCell(TableCellBlock block) {
        if (block.closeFlag) {
            out.appendString("</td>");
        } else {
            out.appendString("<td").appendString(classAttr(block));
            if (block.rowSpan > 0) {
                out.appendString(" rowspan=\"").appendString(String.valueOf(block.rowSpan)).appendString("\"");
            }
            if (block.columnSpan > 0) {
                out.appendString(" colspan=\"").appendString(String.valueOf(block.columnSpan)).appendString("\"");
            }
            out.appendString(" style=\"");
            // widthUnits 2 gives percent, any other unit pixels.
            if (block.width > 0) {
                out.appendString(" width: ").appendInt(block.width).appendString(block.widthUnits == 2 ? "%;" : "px;");
            }
            if (!TextUtils.isEmpty(block.borderStyle)) {
                out.appendString(" border-style: ").appendString(block.borderStyle).appendString(";");
            }
            if (block.borderSize > 0) {
                out.appendString(" border-width: ").appendInt(block.borderSize).appendString("px;");
            }
            if (!TextUtils.isEmpty(block.borderColor)) {
                out.appendString(" border-color: ").appendString(block.borderColor).appendString(";");
            }
            if (!TextUtils.isEmpty(block.backgroundColor)) {
                out.appendString(" background: ").appendString(block.backgroundColor).appendString(";");
            }

            if (!TextUtils.isEmpty(block.topBorder)) {
                Pair<Float, String> spec = SldStyleInfo.parseSize(block.topBorder, -1, false);
                if (spec != null) {
                    out.appendString(" border-top-width: ").appendString(
                            SldStyleInfo.formatSize(spec)).appendString(";");
                }
            }
            if (!TextUtils.isEmpty(block.bottomBorder)) {
                Pair<Float, String> spec = SldStyleInfo.parseSize(block.bottomBorder, -1, false);
                if (spec != null) {
                    out.appendString(" border-bottom-width: ").appendString(
                            SldStyleInfo.formatSize(spec)).appendString(";");
                }
            }
            // A side border applies to both the left and the right edge.
            if (!TextUtils.isEmpty(block.sideBorder)) {
                Pair<Float, String> spec = SldStyleInfo.parseSize(block.sideBorder, -1, false);
                if (spec != null) {
                    out.appendString(" border-left-width: ").appendString(
                            SldStyleInfo.formatSize(spec)).appendString(";");
                }
            }
            if (!TextUtils.isEmpty(block.sideBorder)) {
                Pair<Float, String> spec = SldStyleInfo.parseSize(block.sideBorder, -1, false);
                if (spec != null) {
                    out.appendString(" border-right-width: ").appendString(
                            SldStyleInfo.formatSize(spec)).appendString(";");
                }
            }

            // textAlign 0 to 2 gives left, center and right. verticalAlign 0 gives middle, 1 top
            // and 2 bottom. Other values add nothing.
            if (block.textAlign == 0) {
                out.appendString(" text-align:left;");
            } else if (block.textAlign == 1) {
                out.appendString(" text-align:center;");
            } else if (block.textAlign == 2) {
                out.appendString(" text-align:right;");
            }
            if (block.verticalAlign == 0) {
                out.appendString(" vertical-align:middle;");
            } else if (block.verticalAlign == 1) {
                out.appendString(" vertical-align:top;");
            } else if (block.verticalAlign == 2) {
                out.appendString(" vertical-align:bottom;");
            }
            out.appendString("\">");
        }
    }

    /**
     * Maps the hint values 1 to 9 to CSS border-style keywords. Any other value gives an empty
     * string.
     */
    private String borderStyleName(int borderStyleHint) {
        switch (borderStyleHint) {
            case 1:
                return "hidden";
            case 2:
                return "dotted";
            case 3:
                return "dashed";
            case 4:
                return "solid";
            case 5:
                return "double";
            case 6:
                return "groove";
            case 7:
                return "ridge";
            case 8:
                return "inset";
            case 9:
                return "outset";
        }
        return "";
    }

    private void writeDivider(DividerBlock block) {
        out.appendString("<hr>");
    }

    /**
     * A hidden div block writes the closing tag "</div>". Otherwise it writes "<div" with its
     * class, if linkable, and then ">".
     */
    private void writeDiv(DivBlock block) {
        out.appendString("<");
        if (block.hidden) {
            out.appendString("/");
        }
        out.appendString("div");
        if (!block.hidden) {
            out.appendString(classAttr(block));
        }
        out.appendString(">");
    }

    /**
     * Nothing is written for preview items. The opening block writes the sound icon and then opens
     * an HTML comment, and the closing block ends it. Everything rendered between the two blocks
     * is therefore commented out of the page.
     */
    private void writeSound(SoundBlock2 block) {
        WordItem wi = out.getCurrentItem();
        if (wi.isPreview())
            return;

        if (block.closeFlag) {
            out.appendString("-->");
        } else {
            if (out.getCurrentItem() != null) {
                out.getCurrentItem().setSoundIconAllowed(false);
            }
            float dpHeight = Utils.getDensity();
            int scaledSoundSizePx = (int)Math.floor(BrandSpecs.getInstance().getIconSize() * dpHeight);
            int dpScaledSmallSoundSizePx = (int)Math.floor(dpHeight * BrandSpecs.getInstance().getLargeIconSize());
            // a sound taken from another dictionary is addressed by that dictionary's id and the word
            String soundUrl;
            // Sounds from another dictionary use the extsnd scheme with that dictionary's id and
            // the URL-encoded key. Local sounds use the sound scheme, so list 2, sound 31 and
            // language "en" give "sound:/2?id=31&lang=en".
            if(!TextUtils.isEmpty(block.extDictId) && block.key != null) {
                soundUrl = buildExtLink("extsnd", block.listIndex,
                        block.extDictId, block.key, block.language);
            } else {
                soundUrl = buildLink("sound", block.listIndex, block.soundIndex, block.language);
            }
            // The brand writes the image tag from both sizes, the small and the large icon size
            // each scaled by density.
            BrandSpecs.getInstance().appendSoundImage(out, block, soundUrl, scaledSoundSizePx, dpScaledSmallSoundSizePx);
            out.appendString("<!--");
        }
    }

    /**
     * Plain concatenation: none of the parts is URL-encoded.
     */
    private String buildLink(String type, int dicId, int soundId, String word) {
        return type + ":/" + dicId + "?id=" + soundId + "&lang=" + word;
    }

    private Uri buildUri(String scheme, String path) {
        return new Uri.Builder().scheme(scheme).authority(path).build();
    }

    private String buildExtLink(String type, int dicId, String dicUId, String soundId, String word) {
        return type + ":/" + dicId + "?extDixtId=" + dicUId + "&lang=" + word + "#" + URLEncoder.encode(soundId);
    }

    /**
     * Writes one recorder control as an anchor around an asset icon. The anchor id is idName
     * followed by uid, for example "play12_4_7". gone starts it hidden.
     */
    private void writeRecordLink(String uid, int pronounceSize, boolean gone, String type, String idName, String image) {
        out.appendString("<a href=\"")
                .appendString(buildUri(type, uid).toString());
        out.appendString("\" id=\"")  // for javascript
                .appendString(idName);
        out.appendString(uid);
        out.appendString("\" ");
        if (gone) {
            out.appendString(" style='display:none;'>");
        } else {
            out.appendString(" style='display:inline;'>");
        }
        out.appendString("<img style=\"vertical-align:middle; margin:3px;\" src=\"file:///android_asset/");
        out.appendString(image);
        out.appendString("\" border=\"0\" ");
        out.appendString("width=\"");
        out.appendInt(pronounceSize);
        out.appendString("\" ");
        out.appendString("height=\"");
        out.appendInt(pronounceSize);
        out.appendString("\" ");
        out.appendString(" />");
        out.appendString("</a>");
    }

    /**
     * Writes a fixed-style button that uses a plain onclick handler and the given CSS display
     * value.
     */
    private void writeButton(String id, String shdd_onclick_method, String display_text, String visibility) {
        out.appendString("<button id='"+ id +"' type=\"button\"");
        out.appendString(" onclick = '")
                .appendString(shdd_onclick_method)
                .appendString("'");
        out.appendString(" style=' margin-right:6pt;width:75pt; height:25pt; color:#303880; font-size: 115%;border:1.5pt solid #303880; background: none; border-radius: 5pt; display:"+visibility+";'>");
        out.appendString(display_text);
        out.appendString("</button>");
    }

    /**
     * Writes an icon from the quiz assets folder with the given id, display value and square size
     * in pixels.
     */
    private void writeQuizImage(String id, String image, String visibility, int size) {
        out.appendString("<img id='"+id+"' src='")
                .appendString("file:///android_asset/quiz/")
                .appendString(image)
                .appendString("'");
        out.appendString(" style='vertical-align:center; margin-left:6px; display:"+visibility+";'");
        out.appendString(" width='")
                .appendInt(size)
                .appendString("'");
        out.appendString(" height='")
                .appendInt(size)
                .appendString("'");
        out.appendString("/>");
    }

    /**
     * The opening block starts a new session and restarts question numbering. On close, state 3
     * writes nothing. State 1 writes the result, finishes the session and writes three hidden
     * buttons, then closes the button div and the test div.
     */
    private void writeTestBlock(TestBlock block) {
        if (block.closeFlag) {
            if (testSession != null && testSession.getState() == 3) {
                // ignore
            } else if (testSession != null && testSession.getState() == 1) {
                testSession.writeResult(out);
                testSession.finish();
                out.appendString("<DIV style='text-align: right; margin-top:18px;'>");
                writeButton("button_quit", "Android.quit()", "Quit", "none");
                writeButton("button_next", "Android.next()", "Next", "none");
                writeButton("button_score", "Android.score()", "Score", "none");
                out.appendString("</DIV>");
                out.appendString("</DIV>");
            }
        } else {
            out.appendString("<DIV id=\"test_1\" style=' margin-bottom:18px;'>");
            testSession = new TestSession();
            testSession.setSessionType(block.testType);
            questionIndex = 0;
        }
    }

    /**
     * Writes one test input. Checkbox and radio inputs are numbered with questionIndex and set
     * inputPending, so their label text gets no word links until the closing block clears it.
     */
    private void writeTestInput(InputBlock block) {
        if (block.closeFlag) {
            // After a radio option, the closing text-input block writes the hidden feedback image
            // for the previous question. After the second radio, questionIndex is 2, so the id is
            // checkImg1. The answer "1" selects the tick image.
            if (pendingAnswer != null && block.inputType == 0) {
                writeQuizImage("checkImg"+(questionIndex-1), pendingAnswer.equals("1") ? "Green_Tick.png" : "Red_Cross.png", "none", 15);
                pendingAnswer = null;
            }
            inputPending = false;
            out.appendString("</span>");
        } else {
            switch (block.inputType) {
                case 0:
                    out.appendString("<span>");
                    out.appendString("<input type=\"text\" name=\"");
                    out.appendString(block.group);
                    out.appendString("\" id=\"input_text_id\" value=\"");
                    out.appendString(block.initValue);
                    out.appendString("\"");
                    // Input text scales with the user's font preference relative to the brand base
                    // size, for example 18 against 15 gives 120%.
                    int fontSize = AppPreferences.getFontSize() * 100 / BrandSpecs.getInstance().getBaseFontSize();
                    out.appendString(" style = 'font-size:");
                    out.appendInt(fontSize);
                    out.appendString("%;'>");
                    break;
                case 1:
                    out.appendString("<span id=\"").appendInt(questionIndex).appendString("\" shdd-onclick=\"toggleInput()\">");
                    out.appendString("<input type=\"checkbox\" name=\"");
                    out.appendString(block.group);
                    out.appendString("\" id=\"input_checkbox_id\" value=\"");
                    out.appendInt(questionIndex);
                    out.appendString("\"");
                    classAttribute(block.answerList);
                    out.appendString(">");
                    ++questionIndex;
                    inputPending = true;
                    break;
                case 2:
                    out.appendString("<span id=\"").appendInt(questionIndex).appendString("\" onclick=\"VerifyTest(this)\">");
                    out.appendString("<input type=\"radio\" name=\"");
                    out.appendString(block.group);
                    out.appendString("\" id=\"input_radio_id\" value=\"");
                    out.appendString(block.answerList);
                    out.appendString("\"");
                    out.appendString(">");
                    ++questionIndex;
                    inputPending = true;
                    pendingAnswer = block.answerList;
                    break;
            }
        }
    }

    /**
     * Tokens are only collected into the active session. Nothing is written, and hidden tokens or
     * tokens outside a test are dropped.
     */
    private void writeTestToken(TestTokenBlock block) {
        if (testSession == null || block.hidden) {
            return;
        }
        testSession.addToken(block);
    }

    /**
     * The depth counter supports nested nobr blocks. The break point after each closing tag lets
     * the line wrap right after the unbreakable stretch.
     */
    private void writeNoBr(NoBrBlock block) {
        if (block.closeFlag) {
            out.appendString("</nobr>");
            out.appendString("<wbr/>");
            noBrDepth--;
        } else {
            out.appendString("<nobr>");
            noBrDepth++;
        }
    }

    /**
     * Writes the class attribute directly into the output and writes nothing for null.
     */
    private void classAttribute(String css) {
        if (css != null) {
            out.appendString(" class=\"");
            out.appendString(css);
            out.appendString("\"");
        }
    }

    /**
     * Only linkable blocks get a class, taken from the builder's CSS name for their cssId. The
     * trailing space keeps the next attribute separate.
     */
    private String classAttr(BaseBlock baseBlock) {
        return baseBlock.isLinkable() ? " class=\"" + out.cssClassName(baseBlock.cssId) + "\" " : "";
    }

    /**
     * Lower-cases with the English locale, so the check does not depend on the device language's
     * case rules.
     */
    public static boolean isInApp(String source) {
        return !TextUtils.isEmpty(source) && source.toLowerCase(Locale.ENGLISH).contains("inapp");
    }

    private String ensureScheme(String urlStr) {
        if (!urlStr.contains(":")) {
            Log.e("Evrivo", "Missed URI Scheme in url [" + urlStr + "]. Probably database error.");
            if (urlStr.contains("@")) {
                urlStr = String.format("mailto:%s", urlStr);
            } else {
                urlStr = String.format("http://%s", urlStr);
            }
        }
        return urlStr;
    }

    /**
     * Writes the demo banner at most once per item. The flag is set before the config check, so it
     * is also set when nothing is written.
     */
    private void writeDemoHeader() {
        if (out.getCurrentItem().hasDemoHeader()) {
            return;
        }
        Resources resources = out.getContext().getResources();
        out.getCurrentItem().setHasDemoHeader(true);
        if (out.isDefaultConfig()) {
            // Masking to 24 bits drops the alpha byte, so a colour 0xFF3366CC is written as
            // "3366CC".
            out.appendString("<div style='background:#").appendString(String.format("%06X", 0xFFFFFF & resources.getColor(R.color.header_demo_bg_color))).appendString(
                    "; text-align:center; padding-top:6px;padding-bottom:6px;padding-left:10px;padding-right:10px; border:1px solid #").appendString(String.format("%06X",
                    0xFFFFFF & resources.getColor(R.color.header_demo_border_color))).appendString("; border-radius:10px;'>").appendString(
                    out.getContext().getString(R.string.demo_entry_buy_info_part1)).appendString("<br/>").appendString(
                    out.getContext().getString(R.string.demo_entry_buy_info_part2))
                    .appendString("</div>");
        }
    }

    /**
     * Dispatches one block to its writer by type. Word text goes through the link logic and
     * non-word text becomes a plain styled span. Unlisted types write nothing.
     */
    public void renderBlock(BaseBlock target) {
        switch (target.type) {
            case BlockTypeText:
                if (target.isWord) {
                    writeTextBlock((TextBlock) target);
                } else {
                    writeTextSpan((TextBlock) target);
                }
                break;
            case BlockTypePhonetic:
                if (target.isWord) {
                    writePhoneticBlock((TextBlock) target);
                } else {
                    writeTextSpan((TextBlock) target);
                }
                break;
            case EBlockTypeLink:
                writeLinkBlock((LinkBlock) target);
                break;
            case EBlockTypeImage:
                writeImageBlock((ImageBlock) target);
                break;
            case EBlockTypeSound:
                writeSound((SoundBlock2) target);
                break;
            case EBlockTypeTable:
                writeTable((TableBlock) target);
                break;
            case EBlockTypeTableRow:
                writeTableRow((TableRowBlock) target);
                break;
            case EBlockTypeTableColumn:
                writeTableCell((TableCellBlock) target);
                break;
            case EBlockTypeParagraph:
                writeParagraph((ParagraphBlock) target);
                break;
            case EBlockTypeDividerHorizontal:
                writeDivider((DividerBlock) target);
                break;
            case EBlockTypeLabel:
                writeLabel((LabelBlock) target);
                break;
            case EBlockTypeHide:
                writeHideBlock((HideBlock) target);
                break;
            case EBlockTypeHideControl:
                writeHideControl((HideControlBlock) target);
                break;
            case EBlockTypeInvisibleSeparator:
                writeSeparator((SeparatorBlock) target);
                break;
            case EBlockTypeTest:
                writeTestBlock((TestBlock) target);
                break;
            case EBlockTypeTestInput:
                writeTestInput((InputBlock) target);
                break;
            case EBlockTypeTestToken:
                writeTestToken((TestTokenBlock) target);
                break;
            case EBlockPopupImage:
                writePopupImage((PopupImageBlock) target);
                break;
            case EBlockUrl:
                writeAnchor((UrlBlock) target);
                break;
            case EUiElement:
                writeUiElement((SoundBlock) target);
                break;
            case EBlockPopupArticle:
                writePopupArticle((PopupArticleBlock) target);
                break;
            case EBlockNoBr:
                writeNoBr((NoBrBlock) target);
                break;
            case EBlockList:
                writeListBlock((BlockList) target);
                break;
            case EBlockLi:
                writeListItemBlock((ListItemBlock) target);
                break;
            case EBlockMediaContainer:
                writeMediaContainer((MediaContainerBlock) target);
                break;
            case EInfoBlock:
                writeInfoBlock((InfoBlock) target);
                break;
            case EBlockTypeSwitch:
                writeSwitch((StyleBlock) target);
                break;
            case EBlockTypeSwitchState:
                writeSwitchState((EmptyBlock) target);
                break;
            case EBlockTypeSwitchControl:
                writeSwitchControl((SwitchControlBlock) target);
                break;
            case EBlockTypeDiv:
                writeDiv((DivBlock) target);
                break;
            default:
                break;
        }
    }

    /**
     * An opening switch, with defaultChecked false, pushes a new branch counter and writes a
     * labelled div. The closing block ends the div and pops the counter. The item is marked as
     * having switches when managedBy is 1, or 0 with a brand-managed thematic.
     */
    private void writeSwitch(StyleBlock target) {
        if (!target.defaultChecked) {
            switchIndexStack.push(0);
            out.appendString("<div name='switchblock'").appendString(" style='display: ").appendString(target.readOnly ? "inline" : "block").appendString(
                    ";'");
            if (!TextUtils.isEmpty(target.label)) {
                out.appendString(" shdd-label='").appendString(target.label).appendString("'");
            }
            out.appendString(" shdd-thematic='").appendInt(target.thematic).appendString("'").appendString(" shdd-managed-by='").appendInt(
                    target.managedBy).appendString("'>");
            if ((target.managedBy == 1) || (target.managedBy == 0 && BrandSpecs.getInstance().isSwitchManagedByThematic(target.thematic))) {
                out.getCurrentItem().setHasSwitches(true);
            }
        } else {
            out.appendString("</div>");
            if (switchIndexStack.size() > 0) {
                switchIndexStack.pop();
            }
        }
    }

    /**
     * A control without a title toggles through OnSwitchControlPressed. A titled radio group
     * passes the current and next variant, so a default state of 4 with 3 variants gives 1 and 2.
     * The labels are HTML-encoded into empty marker spans.
     */
    private void writeSwitchControl(SwitchControlBlock block) {
        if (!block.defaultChecked) {
            switchIndexStack.push(0);
            out.appendString("<div name=\"switchcontrol\"");
            out.appendString(" style='display: ").appendString(block.readOnly ? "inline" : "block").appendString(
                    ";'");
            if (block.title != null) {
                out.appendString(" shdd-radio-group=\"").appendString(block.title).appendString("\"");
            }
            out.appendString(" shdd-thematic=\"");
            out.appendInt(block.thematic);
            out.appendString("\"");
            out.appendString(" onclick=\"arguments[0].stopPropagation(); ");
            if (block.title == null) {
                out.appendString("OnSwitchControlPressed(this)");
            } else {
                final int selectedIndex = BrandSpecs.getInstance().getDefaultSwitchState(block.thematic) % block.variant;
                final int nextIndex = (selectedIndex + 1) % block.variant;
                out.appendString("OnRadioButtonPressed(this");
                out.appendString(",").appendInt(selectedIndex);
                out.appendString(",").appendInt(nextIndex);
                out.appendString(")");
            }
            out.appendString("\">");
            for (String label : block.labels) {
                out.appendString("<span name=\"managedswitch\" shdd-label=\"");
                out.appendString(TextUtils.htmlEncode(label));
                out.appendString("\"></span>");
            }
        } else {
            out.appendString("</div>");
            if (switchIndexStack.size() > 0) {
                switchIndexStack.pop();
            }
        }
    }

    /**
     * Each state raises the innermost switch's counter, so the first state inside a switch gets
     * variant 0. Only the state whose variant equals switchBranch is visible. States with no
     * managing switch become plain spans.
     */
    private void writeSwitchState(EmptyBlock target) {
        if (!target.closeFlag) {
            switchStateStack.push(target);
            SwitchBlock managedBy = target.switchBlock;
            int variant = 0;
            if (switchIndexStack.size() > 0) {
                variant = switchIndexStack.pop().intValue();
                switchIndexStack.push(variant + 1);
            }
            if (managedBy == null) {
                out.appendString("<span>");
            } else {
                out.appendString("<span name='switchstate'");
                if (variant != switchBranch(managedBy)) {
                    out.appendString(" style='display:none;'");
                }
                out.appendString(">");
            }
        } else {
            out.appendString("</span>");
            if (switchStateStack.size() > 0) {
                switchStateStack.pop();
            }
        }
    }

    /**
     * Prepares text blocks before rendering. With merging enabled, adjacent same-style text blocks
     * are joined and only web-link blocks count as words. Otherwise each block is split wherever
     * separator and non-separator characters meet, so every piece is a whole word or separator
     * run.
     */
    @Override
    public void flush() {
        BaseBlock current;
        switchIdIndex.clear();
        switchNameIndex.clear();
        controlIndex.clear();
        current = target.getFirstBlock();
        final boolean keepAlike = out.getCurrentItem().isMergeTextBlocks();
        while (current != null) {
            // Empty blocks are skipped here, so charAt(0) below always has a character.
            if ((current.length > 0) && ((current.type == BlockType.BlockTypeText) || (current.type == BlockType.BlockTypePhonetic))) {
                if (keepAlike && (current.type == BlockType.BlockTypeText)) {
                    if (current.previousBlock != null && current.previousBlock.length > 0 && current.matchesStyle(
                            current.previousBlock)) {
                        current = mergeBlocks(current, current.previousBlock);
                    }
                    // continue skips the allowLink step, so merged blocks keep the allowLink
                    // copied from the later block.
                    current.isWord = current.wwwLink;
                    current = current.nextBlock;
                    continue;
                } else {
                    boolean outcome = out.isSeparator(current.content.charAt(0));
                    current.isWord = !outcome;
                    for (int i2 = 0; i2 < current.content.length(); i2++) {
                        if ((outcome != out.isSeparator(current.content.charAt(i2)))) {
                            splitBlock((TextBlock) current, i2);
                            break;
                        }
                    }
                }
            }
            // allowLink is set for every text block, empty ones included, from the builder's
            // spacing test.
            if (current instanceof TextBlock) {
                current.allowLink = out.isSpacingBlock(current);
            }
            current = current.nextBlock;
        }
    }

    /**
     * Resolves one visible branch for each titled switch group and stores it in blockBranch. A
     * group follows the highlighted text when begin recorded it. Otherwise it follows the brand's
     * selected count and default state.
     */
    @Override
    public void emit() {
        switchCounts = AppPreferences.getSwitchStates();
        switchIndexStack.clear();
        switchStateStack.clear();
        blockBranch.clear();
        BaseBlock current;
        // for every titled switch group find the control that holds the selected label
        current = target.getFirstBlock();
        final Map<String, Pair<String, Integer>> titleToSelectedAndIndex = new TreeMap<String, Pair<String, Integer>>();
        final Map<String, Pair<SwitchControlBlock, Integer>> titlesWithBlockOfSelected = new TreeMap<String, Pair<SwitchControlBlock, Integer>>();
        List<SwitchBlock> switches = new ArrayList<SwitchBlock>();
        while (current != null) {
            if ((current.type == BlockType.EBlockTypeSwitch) || (current.type == BlockType.EBlockTypeSwitchControl)) {
                final SwitchBlock switchBlock = (SwitchBlock) current;
                final String title = switchBlock.title;
                if ((title != null) && !switchBlock.defaultChecked) {
                    switches.add(switchBlock);
                    // Only the first switch of each title with a recorded highlight branch decides
                    // the label and index for that title.
                    if (!titleToSelectedAndIndex.containsKey(title)) {
                        final Integer index = findSwitchIndex(switchBlock);
                        if (index != null) {
                            // find label for it
                            String label = null;
                            if (switchBlock.type == BlockType.EBlockTypeSwitch) {
                                label = ((StyleBlock) switchBlock).label;
                            } else if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                                final SwitchControlBlock switchControlBlock = ((SwitchControlBlock) switchBlock);
                                if (!switchControlBlock.labels.isEmpty()) {
                                    label = switchControlBlock.labels.iterator().next();
                                } else {
                                    label = null;
                                }
                            }
                            if (label != null) {
                                final Pair<String, Integer> pair = new Pair<String, Integer>(label, index);
                                titleToSelectedAndIndex.put(title, pair);
                            }
                        }
                    }
                }
            }
            current = current.nextBlock;
        }
        // Finds the first control of each resolved title that carries the chosen label. That
        // control becomes the reference for the group.
        for (SwitchBlock switchBlock : switches) {
            if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                final SwitchControlBlock switchControlBlock = (SwitchControlBlock) switchBlock;
                final String title = switchControlBlock.title;
                if (titleToSelectedAndIndex.containsKey(title) && !titlesWithBlockOfSelected.containsKey(title)) {
                    final String label = titleToSelectedAndIndex.get(title).first;
                    if (switchControlBlock.labels.contains(label)) {
                        titlesWithBlockOfSelected.put(title, new Pair<SwitchControlBlock, Integer>(
                                switchControlBlock, titleToSelectedAndIndex.get(title).second));
                    }
                }
            }
        }
        // pick a selected control for the remaining groups
        final Map<String, Integer> selectedCounter = new TreeMap<String, Integer>();
        // The first pass counts controls per title and picks the one at position totalSelected,
        // zero-based, so a count of 1 picks the second control. The second pass gives any title
        // still unresolved its first control with the default state.
        for (int i = 0; i < 2; i++) { // two iterations
            for (SwitchBlock switchBlock : switches) {
                if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                    final SwitchControlBlock switchControlBlock = (SwitchControlBlock) switchBlock;
                    final String title = switchControlBlock.title;
                    if (!titlesWithBlockOfSelected.containsKey(title)) {
                        boolean needSelectInNextIteration = i > 0;
                        if (i == 0) {
                            // in the first pass select the control whose position in the group matches the configured count
                            final int totalSelected = BrandSpecs.getInstance().getSelectedSwitchCount(title, out.getCurrentItem());
                            final int selected = selectedCounter.containsKey(title) ? selectedCounter.get(title) : 0;
                            if (selected == totalSelected) {
                                needSelectInNextIteration = true;
                            } else {
                                selectedCounter.put(title, selected + 1);
                            }
                        }
                        if (needSelectInNextIteration) {
                            titlesWithBlockOfSelected.put(title, new Pair<SwitchControlBlock, Integer>(
                                    switchControlBlock, BrandSpecs.getInstance().getDefaultSwitchState(switchControlBlock.thematic)));
                        }
                    }
                }
            }
        }
        // compute the visible branch of every titled switch
        for (SwitchBlock switchBlock : switches) {
            final String title = switchBlock.title;
            final int windex = switchBlock.switchIndex;
            final Pair<SwitchControlBlock, Integer> ctrlInfo = titlesWithBlockOfSelected.get(title);
            // The reference control and switches with a label it carries show the chosen index.
            // Every other switch in the group shows the next one. With index 0 and 2 variants,
            // they get branches 0 and 1.
            int selectedVal = ctrlInfo.second;
            if (switchBlock.type == BlockType.EBlockTypeSwitch) {
                final StyleBlock styleBlock = (StyleBlock) switchBlock;
                if (!ctrlInfo.first.labels.contains(styleBlock.label)) {
                    selectedVal++;
                }
            } else if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                if ((SwitchControlBlock) switchBlock != ctrlInfo.first) {
                    ++selectedVal;
                }
            }
            int branch = selectedVal % switchBlock.variant;
            blockBranch.put(windex, branch);
        }
    }

    @Override
    public void render() {
        // Renders the whole chain from the target's first block.
        writeAll(target.getFirstBlock());
    }

    private HtmlBuilder hideIfAbbr(HtmlBuilder sb, String partOfSpeech) {
        return isAbbrev(partOfSpeech) ? sb.appendString(" style='display:none;'") : sb;
    }

    private HtmlBuilder hideUnlessAbbr(HtmlBuilder sb, String partOfSpeech) {
        return !isAbbrev(partOfSpeech) ? sb.appendString(" style='display:none;'") : sb;
    }

    private static boolean isAbbrev(String partOfSpeech) {
        return "abbr".equals(partOfSpeech) || "gram_skeleton".equals(partOfSpeech);
    }

    /**
     * && binds tighter than ||, so simple hide blocks are always collapsible and controllable ones
     * only when the brand does not manage hide controls.
     */
    private boolean isCollapsibleType(HideType type) {
        return type.equals(HideType.ControllableHblock)
                && !BrandSpecs.getInstance().isHideControlManaged() || type.equals(
                HideType.SimpleHblock);
    }

    /**
     * Titled switches read the branch resolved by emit. Untitled ones use the highlight branch
     * from begin, then the stored preference for managed thematics, then the brand default, taken
     * modulo the variant count. A default of 5 with 2 variants gives 1.
     */
    private int switchBranch(SwitchBlock managedBy) {
        int result = 0;
        if (managedBy.title != null) {
            // titled switches were resolved in emit()
            result = blockBranch.get(managedBy.switchIndex);
        } else {
            Integer someId = findSwitchIndex(managedBy);
            if (someId == null) {
                if (managedBy.type == BlockType.EBlockTypeSwitch
                        && (((StyleBlock) managedBy).managedBy == 1
                        || (((StyleBlock) managedBy).managedBy == 0
                        && BrandSpecs.getInstance().isSwitchManagedByThematic(((StyleBlock) managedBy).thematic))
                )) {
                    someId = (switchCounts[((StyleBlock) managedBy).thematic]);
                } else if (managedBy.type == BlockType.EBlockTypeSwitchControl && BrandSpecs.getInstance().isSwitchManagedByThematic(managedBy.thematic)) {
                    someId = (switchCounts[managedBy.thematic]);
                }
            }
            if (someId == null) {
                someId = BrandSpecs.getInstance().getDefaultSwitchState(managedBy.thematic);
            }
            result = someId % managedBy.variant;
        }
        return result;
    }

    /**
     * Looks up the highlight branch recorded by begin. Style switches use the thematic id when
     * managedBy is 1 and the label when it is 0. Controls use their switchIndex and then their
     * first label. It returns null when nothing was recorded.
     */
    private Integer findSwitchIndex(SwitchBlock sb) {
        Integer someId = null;
        if (sb.type == BlockType.EBlockTypeSwitch) {
            StyleBlock styleBlock = (StyleBlock) sb;
            if (styleBlock.managedBy == 1) {
                final int themeId = styleBlock.thematic;
                someId = switchIdIndex.get(themeId);
            } else if (styleBlock.managedBy == 0) {
                final String label = styleBlock.label;
                someId = switchNameIndex.get(label);
            }
        } else if (sb.type == BlockType.EBlockTypeSwitchControl) {
            SwitchControlBlock switchControlBlock = (SwitchControlBlock) sb;
            int windex = switchControlBlock.switchIndex;
            someId = controlIndex.get(windex);
            if (someId == null && switchControlBlock.labels.size() > 0) {
                final String first = switchControlBlock.labels.iterator().next();
                someId = switchNameIndex.get(first);
            }
        }
        return someId;
    }

    /**
     * Tags the search words, expands hidden blocks named in the item's favourite extras, and then
     * replays the switch nesting to record which branch holds highlighted text. The stacks are
     * cleared at the end, so rendering starts with empty ones.
     */
    @Override
    public void begin(List<String> list) {
        BaseBlock current;
        current = target.getFirstBlock();
        BlockTagger tagger = new BlockTagger(out, this);
        tagger.tagWords(list, current);
        WordItem wi = out.getCurrentItem();
        if (!TextUtils.isEmpty(wi.getExtras())) {
            FavouriteExtras extras = FavouriteExtras.fromJson(wi.getExtras());
            if (extras != null && !extras.getHighlightLabels().isEmpty()) {
                tagger.expandHiddenBlocks(extras.getHighlightLabels(), current);
            }
        }
        inputPending = false;
        switchIdIndex.clear();
        switchNameIndex.clear();
        controlIndex.clear();
        // walk through all switches and remember the branch that contains highlighted text
        switchStateStack.clear();
        switchIndexStack.clear();
        while (current != null) {
            if (current.type == BlockType.EBlockTypeSwitch || current.type == BlockType.EBlockTypeSwitchControl) {
                final SwitchBlock switchBlock = (SwitchBlock) current;
                if (!switchBlock.defaultChecked) {
                    switchIndexStack.push(0);
                } else if (switchIndexStack.size() > 0) {
                    switchIndexStack.pop();
                }
            } else if (current.type == BlockType.EBlockTypeSwitchState) {
                EmptyBlock emptyBlock = (EmptyBlock) current;
                if (!emptyBlock.closeFlag) {
                    switchStateStack.push(emptyBlock);
                    if (switchIndexStack.size() > 0) {
                        switchIndexStack.push(switchIndexStack.pop() + 1);
                    }
                } else if (switchStateStack.size() > 0) {
                    switchStateStack.pop();
                }
            }
            // For a highlighted block, every enclosing switch records its current zero-based
            // branch. The containsKey checks keep the first highlighted block that reaches a key.
            if (current.highlighted) {
                // record the current branch of every enclosing switch
                Stack<EmptyBlock> tmpSwitchState = new Stack<EmptyBlock>();
                Stack<Integer> tmpSwitchIndex = new Stack<Integer>();
                // The stacks are popped pairwise into temporaries and pushed back afterwards in
                // the same order. The walk stops when either stack is empty.
                while (switchStateStack.size() > 0 && switchIndexStack.size() > 0) {
                    tmpSwitchState.push(switchStateStack.pop());
                    tmpSwitchIndex.push(switchIndexStack.pop());
                    final EmptyBlock emptyBlock = tmpSwitchState.peek();
                    final SwitchBlock switchBlock = emptyBlock.switchBlock;
                    final int selectedId = tmpSwitchIndex.peek() - 1;
                    if (switchBlock.type == BlockType.EBlockTypeSwitch) {
                        final StyleBlock styleBlock = (StyleBlock) switchBlock;
                        if (styleBlock.managedBy == 1) {
                            final int themeId = styleBlock.thematic;
                            if (!switchIdIndex.containsKey(themeId)) {
                                switchIdIndex.put(themeId, selectedId);
                            }
                        } else if (styleBlock.managedBy == 0) {
                            final String label = styleBlock.label;
                            if (!switchNameIndex.containsKey(label)) {
                                switchNameIndex.put(label, selectedId);
                            }
                        }
                    } else if (switchBlock.type == BlockType.EBlockTypeSwitchControl) {
                        final SwitchControlBlock switchControlBlock = (SwitchControlBlock) switchBlock;
                        final int windex = switchControlBlock.switchIndex;
                        if (!controlIndex.containsKey(windex)) {
                            controlIndex.put(windex, selectedId);
                        }
                        for (String label : switchControlBlock.labels) {
                            if (!switchNameIndex.containsKey(label)) {
                                switchNameIndex.put(label, selectedId);
                            }
                        }
                    }
                }
                // restore the stacks
                while (tmpSwitchState.size() > 0) {
                    switchStateStack.push(tmpSwitchState.pop());
                }
                while (tmpSwitchIndex.size() > 0) {
                    switchIndexStack.push(tmpSwitchIndex.pop());
                }
            }
            // A control whose label already has a recorded branch applies it to its whole group.
            // The scan does not stop at the first match, so the last matching label in sorted
            // order wins.
            if (current.type == BlockType.EBlockTypeSwitchControl) {
                final SwitchControlBlock switchControlBlock = (SwitchControlBlock) current;
                Integer selectedIndex = null;
                // search for any label from the group among the tracked labels
                for (Map.Entry<String, Integer> entry : switchNameIndex.entrySet()) {
                    final String label = entry.getKey();
                    for (String test : switchControlBlock.labels) {
                        if (test.equals(label)) {
                            selectedIndex = entry.getValue();
                            break;
                        }
                    }
                }
                if (selectedIndex != null) {
                    // use the found index for the whole group
                    final int windex = switchControlBlock.switchIndex;
                    controlIndex.put(windex, selectedIndex);
                    for (String label : switchControlBlock.labels) {
                        switchNameIndex.put(label, selectedIndex);
                    }
                }
            }
            current = current.nextBlock;
        }
        switchStateStack.clear();
        switchIndexStack.clear();
    }

    /**
     * Formats the converted ARGB value as CSS rgba with alpha between 0 and 1 to two decimals, so
     * 0x80FF0000 gives "rgba(255, 0, 0, 0.50)".
     */
    private static String rgbaColor(int color) {
        int argb = ColorUtils.toArgb(color);
        return String.format(Locale.ENGLISH, "rgba(%d, %d, %d, %.2f)", Color.red(argb), Color.green(argb), Color.blue(
                argb), Color.alpha(argb) / 255.0);
    }
}
