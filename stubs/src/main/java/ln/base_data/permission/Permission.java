// Stand-in for the maker's ln.base_data.permission.Permission: a permission value, equal by category, value and
// object ID; one created with others implies them.
package ln.base_data.permission;

import java.util.Arrays;
import java.util.Objects;

import ln.base_data.Data;

public final class Permission implements Data {
    public static final Permission NIL = new Permission(false, "", "", 0L, false, true);

    private final boolean writePermission;
    private final String value;
    private final String permissionCategory;
    private final long objectID;
    private final boolean addedOnReadOnlyDatabase;
    private final boolean childrenIncluded;
    private final Permission[] impliedPermissions;

    private Permission(boolean writePermission, String value, String permissionCategory, long objectID,
            boolean addedOnReadOnlyDatabase, boolean childrenIncluded, Permission... impliedPermissions) {
        this.writePermission = writePermission;
        this.value = value;
        this.permissionCategory = permissionCategory;
        this.objectID = objectID;
        this.addedOnReadOnlyDatabase = addedOnReadOnlyDatabase;
        this.childrenIncluded = childrenIncluded;
        this.impliedPermissions = impliedPermissions;
    }

    public static Permission createPermission(boolean writePermission, String value, String permissionCategory,
            Permission... impliedPermissions) {
        return new Permission(writePermission, value, permissionCategory, 0L, false, true, impliedPermissions);
    }

    public static Permission createPermission(boolean writePermission, String value, String permissionCategory,
            boolean addedOnReadOnlyDatabase) {
        return new Permission(writePermission, value, permissionCategory, 0L, addedOnReadOnlyDatabase, true);
    }

    public boolean isWritePermission() {
        return writePermission;
    }

    public boolean isAddedOnReadOnlyDatabase() {
        return addedOnReadOnlyDatabase;
    }

    public String getValue() {
        return value;
    }

    public String getPermissionCategory() {
        return permissionCategory;
    }

    public long getObjectID() {
        return objectID;
    }

    public boolean isChildrenIncluded() {
        return childrenIncluded;
    }

    /**
     * @return this permission as one that only reads
     */
    public Permission toReadPermission() {
        return new Permission(false, value, permissionCategory, objectID, addedOnReadOnlyDatabase, childrenIncluded,
                impliedPermissions);
    }

    /**
     * @return true if this permission is the given one or implies it, directly or through the permissions it implies
     */
    public boolean implies(Permission permission) {
        return equals(permission) || Arrays.stream(impliedPermissions).anyMatch(p -> p.implies(permission));
    }

    @Override
    public boolean isNIL() {
        return this == NIL;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Permission)) {
            return false;
        }
        Permission permission = (Permission) other;
        return permissionCategory.equals(permission.permissionCategory) && value.equals(permission.value)
                && objectID == permission.objectID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(permissionCategory, value, objectID);
    }

    @Override
    public String toString() {
        return permissionCategory + ":" + value + (objectID != 0 ? "#" + objectID : "");
    }
}
