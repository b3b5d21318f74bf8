package com.evrivo.core;

import java.io.Serializable;

/**
 * Extra arguments of a word lookup (message 13, Bundle key "translateArgs"), handed on to the
 * found item.
 */
public class TranslateArgs implements Serializable {
    private static final long serialVersionUID = 1L;
}
