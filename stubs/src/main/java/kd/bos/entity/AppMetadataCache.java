// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Apps by number, from bos_devportal_bizapp. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : new AppInfo(app.getString("id"));
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
