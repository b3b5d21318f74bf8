package com.evrivo.translation.block;

/**
 * Opens or closes a media container (a box around pictures and text). Colours are RGBA with alpha
 * in the low byte, 0 meaning unset. The walker links an opening container to a closed one right
 * before it, and a closing container to its opener, through parent. bgImage is the picture index
 * of the background (-1 none); widthMode 1 takes the full width, 2 pulls the box 20px left.
 */
public class MediaContainerBlock extends BaseBlock {

    public int kind;
    public int colour;
    public int background;
    public int bgRepeat;
    public int flowMode;
    public String width;
    public String height;
    public int expansion;
    public int zoomToFull;
    public int interactivity;
    public int verticalAlign;
    public int horizontalAlign;
    public String marginTop;
    public String marginRight;
    public String marginBottom;
    public String marginLeft;
    public String paddingTop;
    public String paddingRight;
    public String paddingBottom;
    public String paddingLeft;
    public int gradientStart;
    public int gradientEnd;
    public int gradient;
    public int shadow;
    public int overlaySrc;
    public int overlayPos;
    public int baseline;
    public int borderStyle;
    public String borderSize;
    public int borderColor;
    public int displayMode;
    public int floatMode;
    public int clearMode;
    public int bgImage = -1;
    public int widthMode;
    public MediaContainerBlock parent;

    public MediaContainerBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
