package com.evrivo.core;

import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.List;

/**
 * Навигация между словарями
 */
public class DictionaryNavigator {

    /**
     * Словари
     */
    protected List<Integer> indexes;

    /**
     * Позиция текущего словаря
     */
    private int currentPosition;

    /**
     * Диспечер словарей
     */
    protected final DictionaryManager owner;

    /**
     * Фабрика
     *
     * @param activity          Активити
     * @param dictionaryManager Диспечер словарей
     * @return Навигатор
     */
    public static DictionaryNavigator create(final ActionBarActivity activity,
                                             final DictionaryManager dictionaryManager) {
        // A brand navigator takes precedence. Otherwise a DICTIONARY navigator is built, else a
        // catalog one. With neither kind of list, the result is null.
        DictionaryNavigator result = BrandSpecs.getInstance().createNavigator(activity, dictionaryManager);
        if (result == null) {
            // по умолчанию
            if (!dictionaryManager.getDictionaryIndexes().isEmpty()) {
                result = new DictionaryNavigator(dictionaryManager);
            } else if (!dictionaryManager.getCatalogIndexes().isEmpty()) {
                result = new CatalogNavigator(dictionaryManager);
            }
        }
        return result;
    }

    public DictionaryNavigator(final DictionaryManager owner) {
        // loadIndexes can be overridden and runs from this constructor before restorePosition
        // reads the indexes. Overrides must not rely on fields of their own class.
        this.owner = owner;
        this.loadIndexes();
        this.restorePosition();
    }

    /**
     * Переключаемся на выбранный словарь
     *
     * @param index Индекс
     */
    private void switchTo(final int index) {
        // With the optional flag off, choosing the first CATALOG index is not persisted. With no
        // CATALOG list, every index is persisted.
        if (BrandSpecs.getInstance().isOptionalFlagOn()
                || owner.getCatalogIndexes().isEmpty()
                || index != owner.getCatalogIndexes().get(0)) {
            CorePreferences.setCurrentFirstLang(index);
        }
        this.owner.getMainDictionary().selectList(index);
    }

    /**
     * Восстанавливаем позицию текущего выбранного словаря
     */
    private void restorePosition() {
        final int currentIndex = CorePreferences.getCurrentFirstLang();
        // A saved index missing from this navigator's set falls back to position 0.
        this.currentPosition = this.indexes.indexOf(currentIndex);
        if (this.currentPosition == -1) {
            this.currentPosition = 0;
        }
    }

    /**
     * Загрузка индексов словарей
     */
    protected void loadIndexes() {
        this.indexes = this.owner.getList(JNIEngine.eWordListType.DICTIONARY);
    }

    /**
     * Выбор индекса
     *
     * @param index индекс словаря
     * @return статус выполнения
     */
    public boolean selectIndex(final int index) {
        final int position = this.indexes.indexOf(index);
        if (position != -1) {
            this.currentPosition = position;
            this.applySelection();
            return true;
        }
        return false;
    }

    /**
     * Получение текущего выбранного словаря
     *
     * @return текущий словарь
     */
    public Dictionary getCurrentDictionary() {
        // Re-applies the stored position on every call, which also writes it to preferences.
        this.applySelection();
        return this.owner.getMainDictionary();
    }

    /**
     * Выбираем словарь
     *
     * @param index индекс словаря
     * @return Текущий словарь
     */
    public Dictionary selectDictionary(final int index) {
        // Switches without moving currentPosition, so the next applySelection goes back to the
        // stored position.
        this.switchTo(index);
        return this.owner.getMainDictionary();
    }

    public boolean isReady() {
        // Goes through getCurrentDictionary, so it also re-applies the selection.
        return this.getCurrentDictionary().isReady();
    }

    /**
     * Применяет текущий выбор словаря
     */
    public void applySelection() {
        // Requires a non-empty index list. create builds a default navigator only when its list
        // has entries.
        this.switchTo(this.indexes.get(this.currentPosition));
    }

    /**
     * Каталог
     */
    public static class CatalogNavigator extends DictionaryNavigator {

        public CatalogNavigator(final DictionaryManager owner) {
            super(owner);
        }

        @Override
        protected void loadIndexes() {
            // Same navigation, but over CATALOG lists instead of DICTIONARY lists.
            this.indexes = this.owner.getList(JNIEngine.eWordListType.CATALOG);
        }
    }

}
