// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper.permission;

import java.util.Collections;

/** The stand-in's user holds every permission, so every org is permitted. */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }
}
