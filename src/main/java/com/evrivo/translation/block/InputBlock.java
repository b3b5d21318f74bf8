/*
 * Input block that adds an input type, initial value, group and answer list to the base fields.
 * The constructor leaves these unset, so creators assign them afterwards.
 */
package com.evrivo.translation.block;

public class InputBlock extends BaseBlock
{

    public int    inputType;
    public String initValue;
    public String group;
    public String answerList;

    public InputBlock( int styleIndex, String content, BlockType type )
    {
        super( styleIndex, content, type );
    }

    /**
     * Lists the input fields and closeFlag only, without the base content or style.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("inputType = ").append(inputType)
                .append(", group = ").append(group)
                .append(",answerList.len = ").append(answerList)
                .append(", initValue = ").append(initValue)
                .append(", closeFlag = ").append(closeFlag);
        return sb.toString();
    }
}
