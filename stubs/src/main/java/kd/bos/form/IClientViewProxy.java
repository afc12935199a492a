// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void preInvokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);
}
