/*
 * Offers text to the user as a download: the text is stored as UTF-8 bytes in the temporary file
 * cache, and the view is sent the resulting URL.
 */
package kd.fi.frm.common.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;

/**
 * 对账页面的公共操作
 */
public class FrmCommonUtil {

    /** Hands the text to the user as a downloaded file. */
    public static void downloadLog(IFormView view, String fileName, String content) {
        // Null content produces an empty file rather than an exception.
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        String url = CacheHelper.getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(bytes), 10000);
        view.download(url);
    }
}
