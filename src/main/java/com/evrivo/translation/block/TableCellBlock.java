package com.evrivo.translation.block;

/**
 * Opens or closes a table cell. width is a number in the unit of widthUnits (0 none, 1 pixels,
 * 2 percent); borderSize is in pixels; the colours and border strings are CSS values.
 * textAlign 0..2 is left, center, right; verticalAlign 0..2 is middle, top, bottom.
 */
public class TableCellBlock extends BaseBlock {

    public int rowSpan;
    public int columnSpan;
    public int width;
    public int widthUnits;
    public String backgroundColor;
    public int borderSize;
    public String borderColor;
    public int textAlign;
    public int verticalAlign;
    public String borderStyle;
    public String topBorder;
    public String bottomBorder;
    public String sideBorder;

    public TableCellBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
