package com.evrivo.translation.block;

/**
 * Opens or closes a sound of the article: the sound's index in the dictionary, its language, the
 * icon file name, and the list and word it belongs to. A sound of another dictionary is given by
 * that dictionary's id (extDictId). autoPlay sounds play when the article opens.
 */
public class SoundBlock2 extends BaseBlock {

    public int soundIndex;
    public String language;
    public String fileName;
    public int listIndex;
    public String key;
    public String extDictId;
    public boolean autoPlay;

    public SoundBlock2(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
