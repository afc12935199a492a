// Stand-in for an outside module, not the real one.
package kd.bos.ext.fi.util;

import kd.bos.form.ShowType;

public class FIMetaDataUtil {
    /** How a form of the finance clouds opens: in a new tab of the main page. */
    public static ShowType getShowType(String formId) {
        return ShowType.MainNewTabPage;
    }
}
