// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Texts per language; the stand-in reads them in zh_CN. */
public class LocaleString extends HashMap<String, String> {
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue() {
        String value = get(LANG);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
