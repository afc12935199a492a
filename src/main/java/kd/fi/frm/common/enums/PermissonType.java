/*
 * Holds permission items by their item id; VIEW is the only one, and its id is "view".
 */
package kd.fi.frm.common.enums;

/**
 * 权限项
 */
public enum PermissonType {
    VIEW("view");

    private final String permItemId;

    PermissonType(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
