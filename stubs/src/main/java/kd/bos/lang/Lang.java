// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.lang;

import kd.bos.dataentity.entity.LocaleString;

/** The languages of multi-language texts; toString gives the key used in a LocaleString. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request: the one the stand-in reads texts in. */
    public static Lang get() {
        return valueOf(LocaleString.LANG);
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
