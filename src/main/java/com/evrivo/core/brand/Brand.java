package com.evrivo.core.brand;

/**
 * Brand of the app package, as named by the brand setting of the catalogue that ships with it.
 */
public enum Brand {
    DUDEN,
    WAHRIG,
    LANGENSCHEIDT,
    BERLITZ,
    MONDADORI,
    PONS,
    PONS_ST,
    PONS_GE,
    CAMBRIDGE,
    CAMBRIDGE_RU_PL_TR,
    REDHOUSE,
    OLDAE,
    DROFA,
    ZORKO_CANESTRI,
    OLT,
    VAN_DALE,
    OXFORD_GRAMMAR,
    KUZNETSOV,
    EVRIVO,
    EVRIVO_PHRASEBOOK,
    INSIGHT_GUIDES,
    MYJMK,
    OALD9,
    KOSCIUSZKO,
    PONS_PICTURE_DICTIONARY,
    ECOVIT_KIADO,
    LANGENSCHEIDT_PICTURE_TALK,
    LANGENSCHEIDT_PHRASEBOOKS,
    VAN_DALE_GROTE,
    SLOVARI_XXI_VEKA,
    COLLOCATIONS,
    MALAYIN,
    LIBRAIRIE_ORIENTALE,
    KDICTIONARIES,
    BERLITZ_PHRASEBOOKS,
    VAN_DALE_PD,
    OXFORD_BILINGUAL,
    PEU,
    ZANICHELLI,
    ROUGH_GUIDES,
    UNKNOWN;

    /**
     * A missing or unknown name gives UNKNOWN, never null.
     */
    public static Brand fromName(String name) {
        for (Brand brand : values()) {
            if (brand.name().equals(name)) {
                return brand;
            }
        }
        return UNKNOWN;
    }
}
