/*
 * Translates text through an HTTP endpoint under baseUrl. execute stores the callback and starts a
 * new thread, where requestTranslation builds a query URL from the source and target codes and the
 * URL-encoded text. It reads the whole response body, or returns null on any exception, and
 * parseResponse then extracts the translated text from the JSON. The result goes to the callback
 * on that worker thread, not the caller's thread. LanguageCodes supplies the codes for the sl and
 * tl parameters, and TextTranslator reuses its ENGLISH constant.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

public class TranslationTask {
    /**
     * These codes go into the query string exactly as written. CHINESE_SIMPLIFIED and
     * CHINESE_SIMPLIFIED_ALT hold the same value.
     */
    public static class LanguageCodes{
        public static final String
                AUTO_DETECT = "auto",
                AFRIKAANS = "af",
                ALBANIAN = "sq",
                ARABIC = "ar",
                ARMENIAN = "hy",
                AZERBAIJANI = "az",
                BASQUE = "eu",
                BELARUSIAN = "be",
                BENGALI = "bn",
                BULGARIAN = "bg",
                CATALAN = "ca",
                CHINESE_SIMPLIFIED = "zh-CN",
                CHINESE_SIMPLIFIED_ALT = "zh-CN",
                CHINESE_TRADITIONAL = "zh-TW",
                CROATIAN = "hr",
                CZECH = "cs",
                DANISH = "da",
                DUTCH = "nl",
                ENGLISH = "en",
                ESTONIAN = "et",
                FILIPINO = "tl",
                FINNISH = "fi",
                FRENCH = "fr",
                GALICIAN = "gl",
                GEORGIAN = "ka",
                GERMAN = "de",
                GREEK = "el",
                GUJARATI = "gu",
                HAITIAN_CREOLE = "ht",
                HEBREW = "iw",
                HINDI = "hi",
                HUNGARIAN = "hu",
                ICELANDIC = "is",
                INDONESIAN = "id",
                IRISH = "ga",
                ITALIAN = "it",
                JAPANESE = "ja",
                KANNADA = "kn",
                KOREAN = "ko",
                LATIN = "la",
                LATVIAN = "lv",
                LITHUANIAN = "lt",
                MACEDONIAN = "mk",
                MALAY = "ms",
                MALTESE = "mt",
                NORWEGIAN = "no",
                PERSIAN = "fa",
                POLISH = "pl",
                PORTUGUESE = "pt",
                ROMANIAN = "ro",
                RUSSIAN = "ru",
                SERBIAN = "sr",
                SLOVAK = "sk",
                SLOVENIAN = "sl",
                SPANISH = "es",
                SWAHILI = "sw",
                SWEDISH = "sv",
                TAMIL = "ta",
                TELUGU = "te",
                THAI = "th",
                TURKISH = "tr",
                UKRAINIAN = "uk",
                URDU = "ur",
                VIETNAMESE = "vi",
                WELSH = "cy",
                YIDDISH = "yi";

    }

    public interface TranslationCallback {
        void onFailure(String message);
        void onSuccess(String translation);
    }
    /**
     * Package-private fields, read by requestTranslation when it builds the URL.
     */
    String sourceLanguage;
    String targetLanguage;
    String text;
    private TranslationCallback callback;

    /**
     * Base URL of the web translation service; a setting, so runs can point it at another host.
     */
    public static String baseUrl = "https://translate.googleapis.com/";

    public TranslationTask(final String sourceLanguage, final String targetLanguage, final String text) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.text = text;
    }

    /**
     * Sets the callback, then starts the request on its own thread.
     */
    public void execute(TranslationCallback callback) {
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
               // The callback runs on this background thread, so a UI update made from it must be
               // posted to the main thread.
               parseResponse(requestTranslation());
            }
        }).start();
    }

    /**
     * Expects a top-level array whose first element is an array of segments, where element 0 of
     * each segment is a piece of translated text. For example, [[["Hola ",...],["mundo",...]],...]
     * becomes "Hola mundo". Any other shape fails a cast and is reported through the catch.
     */
    protected void parseResponse(String inputLine){
        if(inputLine == null) {
            callback.onFailure("Network Error");
            return;
        }


        JSONArray array = null;
        try {
            JSONArray arrayInput = new JSONArray(inputLine);
            array = (JSONArray) arrayInput.get(0);
            String translation = "";
            for(int i = 0; i < array.length(); i++) {
                JSONArray childArray = (JSONArray) array.get(i);
                translation += childArray.get(0).toString();
            }
            // A result of two characters or fewer is treated as a failure; for example, "ok" is
            // reported as "Invalid Input String".
            if(translation.length() > 2)
                callback.onSuccess(translation);
            else callback.onFailure("Invalid Input String");
        } catch (Exception e) {
            // getLocalizedMessage can return null, so onFailure may receive a null message.
            callback.onFailure(e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * execute also sets the callback, so calling this is needed only when parseResponse is driven
     * directly.
     */
    public void setCallback(TranslationCallback callback) {
        this.callback = callback;
    }

    protected String requestTranslation() {

        URL url;
        try {
            // Only the text is URL-encoded, so the language codes must already be safe to place in
            // a URL, as the LanguageCodes values are.
            String link = baseUrl + "translate_a/single?client=gtx&sl="
                    + sourceLanguage + "&tl=" + targetLanguage
                    + "&dt=t&q=" + URLEncoder.encode(text, "UTF-8");

            url = new URL(link);
            // Opening the connection.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Input from the source.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            try {
                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops the line breaks, so the lines are joined with no separator, which
                // leaves the JSON unchanged.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                return response.toString();
            } finally {
                // The reader is closed even when reading fails partway.
                in.close();
            }

        } catch(Exception ex){
            // Any failure, including an HTTP error status that makes getInputStream throw, ends up
            // as null, which parseResponse reports as "Network Error".
            ex.printStackTrace();
            return null;
        }
    }
}
