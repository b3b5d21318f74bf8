package com.torvibex.container.navigation;

import com.torvibex.container.layout.ResourceHelper;

import java.util.Locale;

/**
 * Entries of the navigation drawer and the screens they lead to. The title of an entry is the
 * string "drawer_" + its lower-case name; the icon is the drawable named in the constant.
 */
public enum ProductType {
    MY_DICTIONARIES("drawer_manage"),
    MY_DICTIONARIES_PRODUCT,
    MY_DICTIONARIES_MANAGE,
    MY_DICTIONARY_MANAGE("drawer_manage"),
    MY_DICTIONARIES_RESTORE,
    FIND_DICTIONARY("drawer_symbols"),
    FIND_DICTIONARY_STATE,
    FIND_DICTIONARY_SERIAL,
    FIND_DICTIONARY_DESCRIPTION,
    CATALOGUE("drawer_manage"),
    STUDY("drawer_study"),
    FLASHCARD,
    HANGMAN,
    PONS_GAMES,
    SPELLING_GAME,
    SPELLING_GAME_AS_PRODUCT,
    GAMES_WORD_OF_THE_DAY,
    GAMES_WORDQUIZ,
    GAMES_PICTUREQUIZ,
    GAMES_DOAS_QUIZ("drawer_quiz_icon"),
    WISSENSWERTES("drawer_symbols"),
    WISSENSWERTES_WRAPPER("drawer_symbols"),
    IMPRESSUM,
    ABKUZUNGER,
    IRREGULAR_VERBS,
    FAVORITES("drawer_favourites"),
    HISTORY("drawer_history"),
    NOTES,
    INFO("drawer_info"),
    INFO_SOFTWARE,
    INFO_ACKNOWLEDGEMENTS,
    INFO_EULA,
    INFO_DATA_PROTECTION_DECLARATION,
    INFO_OALD8_UPGRADE("drawer_info_exclamation"),
    INFO_NEWS("drawer_news_icon"),
    INFO_REPORT_PROBLEM,
    INFO_RATE_APP,
    INFO_ADDITIONAL_BRAND_WEB,
    INFO_HELP,
    INFO_PRIVACY_POLICY,
    MORE_APPS("drawer_info_more_apps"),
    SETTINGS("drawer_settings"),
    SETTINGS_SECTION("drawer_settings"),
    IVS_LOGIN("drawer_ivs_login"),
    EXTRAS("drawer_study");

    private final String iconName;

    ProductType() {
        this(null);
    }

    ProductType(String iconName) {
        this.iconName = iconName;
    }

    /** Drawable of the entry, 0 for none. */
    public int getIcon() {
        return iconName == null ? 0 : ResourceHelper.getDrawableId(iconName);
    }

    /** Title of the entry, formatted with the arguments; null when the app has no such string. */
    public String getTitle(Object... args) {
        final String key = "drawer_" + name().toLowerCase(Locale.US);
        return ResourceHelper.getStringResId(key) == 0 ? null : ResourceHelper.getFormattedString(key, args);
    }
}
