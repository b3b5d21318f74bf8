/*
 * Image block that names the picture to show, and its full-size version, by index or by metadata
 * key, and holds the size to display it at. setSizeFromBytes derives that size from the raw image.
 * Markup data is parsed as SVG and kept in svgDocument; any other data is measured with
 * BitmapFactory without decoding pixels.
 */
package com.evrivo.translation.block;

import android.graphics.BitmapFactory;

import com.torvibex.container.Utils;
import com.torvibex.container.layout.ListFormatter;
import com.evrivo.jni.engine.TMetadataExtKey;

public class ImageBlock extends BaseBlock
{

    /**
     * -1 means no index is set; usesExtKey then relies on extKey instead.
     */
    public int imageIndex = -1;
    public int fullImageIndex = -1;
    public int showWidthPx;
    public int showHeightPx;
    public String showWidthStr;
    public String showHeightStr;
    public TMetadataExtKey extKey;
    public TMetadataExtKey fullExtKey;

    // parsed image, in case of markup image data
    private com.larvalabs.svgandroid.SVG svgDocument;

    public ImageBlock( int styleIndex, String content, BlockType type )
    {
        super( styleIndex, content, type );
    }

    /**
     * fixedWidth picks the mode. Null stores the natural size; true keeps showHeightPx and derives
     * showWidthPx; false keeps showWidthPx and derives showHeightPx, so the kept side must be set
     * first. The math is integer and truncates: a 400x200 image with showHeightPx 100 gives
     * showWidthPx 400*100/200 = 200. Null bytes change nothing.
     */
    public void setSizeFromBytes( byte[] imageBytes, Boolean fixedWidth ) {

        if (imageBytes != null) {
            if (Utils.isMarkupData(imageBytes) ) {

                try {
                    String data = ListFormatter.bytesToString(imageBytes);
                    com.larvalabs.svgandroid.SVGBuilder ls = new com.larvalabs.svgandroid.SVGBuilder();
                    svgDocument = ls.readFromString(data).build();
                } catch ( com.larvalabs.svgandroid.SVGParseException e ) {
                    // A parse failure leaves both sizes and svgDocument as they were.
                    e.printStackTrace();
                    return;
                }

                if (fixedWidth == null) {
                    showWidthPx = svgDocument.getPicture().getWidth();
                    showHeightPx = svgDocument.getPicture().getHeight();
                } else if (fixedWidth) {
                   showWidthPx = svgDocument.getPicture().getWidth() * showHeightPx / svgDocument.getPicture().getHeight();
                } else {
                   showHeightPx = svgDocument.getPicture().getHeight() * showWidthPx / svgDocument.getPicture().getWidth();
                }

            } else {

                BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                // Only the bounds are read, so no bitmap is allocated and the out fields carry the
                // size.
                imageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length, imageOptions );
                if ( fixedWidth == null ) {
                    showWidthPx = imageOptions.outWidth;
                    showHeightPx = imageOptions.outHeight;
                } else if ( fixedWidth ) {
                    showWidthPx = imageOptions.outWidth * showHeightPx / imageOptions.outHeight;
                } else {
                    showHeightPx = imageOptions.outHeight * showWidthPx / imageOptions.outWidth;
                }
            }

        }

    }
    @Override
    public boolean isLinkable()
    {
        // A closing block is never linkable, even with a CSS entry.
        return hasCssEntry() && !closeFlag;
    }

    /**
     * True when the image is addressed by extKey because no index is set.
     */
    public boolean usesExtKey()
    {
        return imageIndex < 0 && extKey != null;
    }

    public boolean hasDistinctFullImage()
    {
        // An unset full index (-1), or one equal to imageIndex, counts as the same image.
        return fullImageIndex != -1 && imageIndex != fullImageIndex;
    }

    public boolean hasDifferentFullKey()
    {
        // A null fullExtKey counts as not different, while a non-null one differs from a null
        // extKey.
        return fullExtKey != null && !fullExtKey.equals( extKey );
    }

    @Override
    public String toString()
    {
        return "ImageBlock { " +
                "closeFlag : " + closeFlag +
                " imageIndex : " + imageIndex +
                " fullImageIndex : " + fullImageIndex +
                " showWidthPx : " + showWidthPx +
                " showHeightPx : " + showHeightPx +
                " showWidthStr : " + showWidthStr +
                " showHeightStr : " + showHeightStr +
                " extKey : " + extKey +
                " fullExtKey : " + fullExtKey +
        " }";
    }
}
