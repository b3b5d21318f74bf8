/*
 * Represents an article event handler as an interactive block. Its type is fixed to
 * EBlockTypeArticleEventHandler, and the handler's index, name and a flag are all set at
 * construction.
 */
package com.evrivo.translation.block;

/**
 * Информация об обработчике события в статье
 */
public class ArticleEventBlock extends BaseBlock {

    public final int handlerIndex;
    public final String handlerName;
    public final boolean flag;

    public ArticleEventBlock( int styleIndex, String content, boolean flag, int handlerIndex, String handlerName ) {
        super( styleIndex, content, BlockType.EBlockTypeArticleEventHandler );
        this.handlerIndex = handlerIndex;
        this.handlerName = handlerName;
        this.flag = flag;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
