// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files kept for a while and handed out by URL. The stand-in keeps them under the folder
 * "tempfiles" of the working directory; the URL is the file's path.
 */
public class TempFileCache {
    static final File FOLDER = new File("tempfiles");

    public String saveAsUrl(String name, InputStream in, int timeout) {
        FOLDER.mkdirs();
        File file = new File(FOLDER, System.nanoTime() + "-" + name);
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
