package com.evrivo.morphology;

import java.io.Serializable;

/**
 * One base form found for a searched word, with its grammar tags.
 */
public class MorphologyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String baseForm;
    public String[] grammarTags;
}
