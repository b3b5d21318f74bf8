/*
 * Callback receiving the view holder and word item of a selected word.
 */
package com.evrivo.core;

import com.evrivo.core.adapter.ItemViewHolder;

/**
 * Обработчик выбора слова.
 */
public interface WordItemListener {
    void onItemSelected(ItemViewHolder holder, WordItem word);
}
