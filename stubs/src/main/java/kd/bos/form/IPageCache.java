// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
