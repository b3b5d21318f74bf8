/*
 * Groups two enums: publishers, resolved from brand strings, and stores, with one fixed default
 * store. Neither enum keeps any state beyond its constants and the store titles.
 */
package com.evrivo.core;

import java.util.Locale;

/**
 * Разбиение на категории магазинов и издательств.
 */
public final class PublisherCatalog {
    /**
     * Издательства
     */
    public static enum Publisher {
        _DEFAULT,

        CAMBRIDGE,
        CAMBRIDGE_RU_PL_TR,
        DUDEN,
        HARRAP,
        PONS,
        LANGENSCHEIDT,
        BERLITZ,
        MONDADORI,
        WAHRIG,
        REDHOUSE,
        OLDAE,
        OLT,
        VAN_DALE,
        OXFORD_GRAMMAR,

        DROFA,
        KUZNETSOV,
        EVRIVO,
        EVRIVO_PHRASEBOOK,

        MYJMK,
        OALD9,

        KOSCIUSZKO,
        PONS_PICTURE_DICTIONARY,
        ECOVIT_KIADO,
        VAN_DALE_GROTE,
        LANGENSCHEIDT_PICTURE_TALK,
        LANGENSCHEIDT_PHRASEBOOKS,
        SLOVARI_XXI_VEKA,
        COLLOCATIONS,
        ZORKO_CANESTRI,

        INSIGHT_GUIDES,

        MALAYIN,
        LIBRAIRIE_ORIENTALE,
        KDICTIONARIES,

        PONS_ST,
        BERLITZ_PHRASEBOOKS,
        PONS_GE,
        VAN_DALE_PD,
        ZANICHELLI,
        OXFORD_BILINGUAL,

        PEU,

        ROUGH_GUIDES,
        ;

        /**
         * Turns spaces and hyphens into underscores and upper-cases with the English locale, so
         * the result does not depend on the device locale; e.g. "ab-cd x" becomes AB_CD_X and,
         * with no such constant, falls back to _DEFAULT, as does a null brand.
         */
        public static Publisher fromName(final String brand) {
            try {
                return Publisher.valueOf(brand.replace(" ", "_").replace("-", "_").toUpperCase(Locale.ENGLISH));
            } catch (final Exception ignored) {
            }
            return _DEFAULT;
        }
    }

    /**
     * Магазин.
     */
    public enum Store {
        GOOGLE("Google Play"),
        SAMSUNG("Samsung Apps"),
        ;

        /**
         * Resolved once at class initialization by upper-casing a name, which yields the first
         * constant.
         */
        public static final Store DEFAULT = Store.valueOf("google".toUpperCase());
        final String title;

        private Store(final String title) {
            this.title = title;
        }

        /**
         * True when any argument is the default store; with no arguments, or passing only the
         * second constant, it gives false.
         */
        public static boolean isOneOf(final Store... stores) {
            for (Store store : stores) {
                if (store == DEFAULT) return true;
            }
            return false;
        }
    }
}
