/*
 * Sound block with a per-instance sequence id and a helper that spots pronunciation controls by
 * style selector.
 */
package com.evrivo.translation.block;

public class SoundBlock extends BaseBlock
{

    private static int INSTANCE_COUNT = 0;

    /**
     * Takes the next value of a static counter, so ids follow creation order starting at 0.
     */
    public final int id = INSTANCE_COUNT++;
    public String soundName;
    public boolean enabled;

    public SoundBlock( int styleIndex, String content, BlockType type )
    {
        super( styleIndex, content, type );
    }

    /**
     * A null selector yields false, since the literals are the receivers of equals.
     */
    public static boolean isPronunciationControl( String styleSelector ) {
        return "practical_pronunciation".equals(styleSelector) || "sound_record_button".equals(styleSelector);
    }
}
