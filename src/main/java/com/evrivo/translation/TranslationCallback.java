package com.evrivo.translation;

import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.SoundBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * What the rendering of one article collected besides its page: the info blocks, the UI elements
 * shown, the flash cards and the running heads. The lists are live.
 */
public class TranslationCallback {

    private List<InfoBlock> infoBlocks = new ArrayList<InfoBlock>();
    private List<SoundBlock> uiElements = new ArrayList<SoundBlock>();
    private List<FlashCardLinkBlock> flashCardLinks = new ArrayList<FlashCardLinkBlock>();
    private RunningHeads runningHeads;

    public List<InfoBlock> getInfoBlocks() {
        return infoBlocks;
    }

    public void setInfoBlocks(List<InfoBlock> infoBlocks) {
        this.infoBlocks = infoBlocks;
    }

    public List<SoundBlock> getUiElements() {
        return uiElements;
    }

    public void setUiElements(List<SoundBlock> uiElements) {
        this.uiElements = uiElements;
    }

    public List<FlashCardLinkBlock> getFlashCardLinks() {
        return flashCardLinks;
    }

    public void setFlashCardLinks(List<FlashCardLinkBlock> flashCardLinks) {
        this.flashCardLinks = flashCardLinks;
    }

    /**
     * Null while the article shows no running heads.
     */
    public RunningHeads getRunningHeads() {
        return runningHeads;
    }

    public void setRunningHeads(RunningHeads runningHeads) {
        this.runningHeads = runningHeads;
    }
}
