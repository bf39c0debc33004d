package com.ixmedex.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds one loaded language at a time. Keys are stored only as hash codes, so the original key
 * text cannot be recovered from the map.
 */
public final class Localization {

    /**
     * HashMap containing all translations.
     */
    private static HashMap<Integer, String> translations = new HashMap<Integer, String>();

    /**
     * Default language, also used as fallback when a language file cannot be loaded.
     */
    public static String languageCode = "english";

    /**
     * Picks the system language if a language file exists for it, then loads the language.
     */
    static {
        // The English display name is capitalized, e.g. "GERMAN" becomes "German", so it can match
        // the names that getAvailableLanguages builds.
        String language = Localization.capitalize(Locale.getDefault().getDisplayLanguage(Locale.ENGLISH));

        // This is null when no language directory exists, and the default language code is kept.
        List<String> available = getAvailableLanguages();
        if (available != null && available.contains(language)) {
            languageCode = language.toLowerCase();
        }
        // This runs even when the system language has no file, and then loads the default
        // language.
        setLanguage(languageCode);
    }

    /**
     * Private constructor to prevent initialization.
     */
    private Localization() {
        ;
    }

    /**
     * Returns a list of all available languages.
     *
     * @return the language names, or null if no language directory was found.
     */
    public static List<String> getAvailableLanguages() {
        File langDir = AppUtils.getRelativeToHomeOrAppDirectory("res/lang");

        if (!langDir.exists() || !langDir.isDirectory()) {
            // This second lookup is relative to the process working directory.
            langDir = new File("res/lang");
            if (!langDir.exists() || !langDir.isDirectory()) return null;
        }

        List<String> languages = new ArrayList<String>();

        for (File f : langDir.listFiles(new LangFileFilter())) {
            // The name is the text before the first dot, e.g. "english.lang" becomes "English".
            String ln = f.getName().split("\\.")[0].trim();
            ln = Localization.capitalize(ln);

            languages.add(ln);
        }
        return languages;
    }

    /**
     * word must not be empty, because substring(0, 1) throws on "".
     */
    public static String capitalize(final String word) {
        return new StringBuilder(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase()).toString();
    }

    /**
     * Reads a language file and stores its content.
     *
     * @param language - language code, e.g. "english".
     * @return true if file has been successfully loaded.
     */
    private static boolean loadLanguageFile(final String language) {
        // This looks only in the home or app directory, not in the plain "res/lang" fallback.
        File langFile = AppUtils.getRelativeToHomeOrAppDirectory("res/lang" + System.getProperty("file.separator") + language + ".lang");

        if (langFile.exists() && langFile.canRead()) {
            // The map is cleared only once a readable file is found, so a missing file leaves the
            // previous translations in place.
            translations.clear();

            int ixDelimiter = 0;
            int key = 0;
            String value = "";
            String line = "";
            BufferedReader br = null;

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(langFile), "UTF-8"));

                while ((line = br.readLine()) != null) {
                    // Ignore comments
                    if (!line.startsWith("#") && (ixDelimiter = line.indexOf("=")) > 0) {
                        // Only lines that do not start with "#" and have "=" after position 0
                        // reach here. The split is at the first "=", so a value may contain "=".
                        // Keys are hashed in lower case, so lookup ignores case. A later duplicate
                        // key replaces the earlier one.
                        key = line.substring(0, ixDelimiter).trim().toLowerCase().hashCode();
                        value = line.substring(ixDelimiter + 1).trim();
                        // A literal backslash-n in the file becomes a real line break.
                        value = value.replace("\\n", "\n");
                        translations.put(key, value);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        } else if (!language.equals(languageCode)) {
            // If the file is missing or unreadable, fall back to the default language
            loadLanguageFile(Localization.languageCode);
        }

        // This is also reached after the fallback load, whatever the fallback's outcome was.
        return false;
    }

    public static String format(String text, Object... args) {
        // The format placeholders come from the translated text, not from the key.
        return String.format(translate(text), args);
    }

    /**
     * Translates a single word.
     *
     * @param text - string to translate, uses pre-defined language set before (defaults to jvm language).
     * @return Translated string or warning string if source string not found.
     */
    public static String translate(String text) {
        // This must hash exactly as loadLanguageFile does, in lower case and untrimmed.
        final int key = text.toLowerCase().hashCode();
        String translation = translations.get(key);
        if (translation == null) {
            // A missing key is shown wrapped in "!" so it stands out in the interface.
            return "!" + text + "!";
        }
        return translation;
    }

    /**
     * Name of the currently selected language.
     */
    private static String currentLanguage;

    /**
     * Set current language and loads new language file.
     *
     * @param language Name of language (e.g. 'spanish')
     */
    public static void setLanguage(final String language) {
        // The requested name is recorded even when its file fails to load and another language's
        // text is in use.
        Localization.currentLanguage = language;
        loadLanguageFile(language);
    }

    /**
     * Returns currently selected language.
     */
    public static String getCurrentLanguage() {
        return Localization.currentLanguage;
    }

}
