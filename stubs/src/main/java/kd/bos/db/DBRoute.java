// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.db;

/** Which database a statement runs on; the stand-in has one store. */
public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
