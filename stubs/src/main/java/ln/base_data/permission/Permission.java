// Stand-in for the maker's ln.base_data.permission.Permission: a permission value, equal by category, value and
// object ID; one created with others implies them.
package ln.base_data.permission;

import java.util.Arrays;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_encode.DecodingException;
import ln.base_encode.TokenEncodings;

public final class Permission implements Data {
    public static final Permission NIL = new Permission(false, "", "", 0L, false, true);

    /**
     * Encodes every field as a token, the implied permissions last, each encoded by this type.
     */
    public static final DataType<Permission> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Permission value) {
            String[] tokens = new String[6 + value.impliedPermissions.length];
            tokens[0] = Boolean.toString(value.writePermission);
            tokens[1] = value.value;
            tokens[2] = value.permissionCategory;
            tokens[3] = Long.toString(value.objectID);
            tokens[4] = Boolean.toString(value.addedOnReadOnlyDatabase);
            tokens[5] = Boolean.toString(value.childrenIncluded);
            for (int index = 0; index < value.impliedPermissions.length; index++) {
                tokens[6 + index] = encode(value.impliedPermissions[index]);
            }
            return TokenEncodings.encodeTokens(tokens);
        }

        @Override
        protected Permission decodeNotNIL(String encoded) throws DecodingException {
            String[] tokens = TokenEncodings.decodeTokens(encoded);
            if (tokens.length < 6) {
                throw new DecodingException("No permission: '" + encoded + "'");
            }
            Permission[] implied = new Permission[tokens.length - 6];
            for (int index = 0; index < implied.length; index++) {
                implied[index] = decode(tokens[6 + index]);
            }
            try {
                return new Permission(Boolean.parseBoolean(tokens[0]), tokens[1], tokens[2], Long.parseLong(tokens[3]),
                        Boolean.parseBoolean(tokens[4]), Boolean.parseBoolean(tokens[5]), implied);
            } catch (NumberFormatException e) {
                throw new DecodingException("No permission: '" + encoded + "'", e);
            }
        }
    };

    /**
     * The value of a permission for every object of its category.
     */
    private static final String ALL_OBJECTS = "AllObjects";
    /**
     * The value of a permission for one object.
     */
    private static final String OBJECT = "Object";
    /**
     * The value of a permission for one object of a hierarchy, with or without the objects below it.
     */
    private static final String HIERARCHY = "Hierarchy";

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

    /**
     * @return a permission for the whole category
     */
    public static Permission createCategoryPermission(boolean writePermission, String permissionCategory) {
        return new Permission(writePermission, "", permissionCategory, 0L, false, true);
    }

    /**
     * @return a permission for every object of the category
     */
    public static Permission createAllObjectsPermission(boolean writePermission, String permissionCategory) {
        return new Permission(writePermission, ALL_OBJECTS, permissionCategory, 0L, false, true);
    }

    /**
     * @return a permission for the one object with the given object ID
     */
    public static Permission createObjectPermission(long objectID, boolean writePermission, String permissionCategory) {
        return new Permission(writePermission, OBJECT, permissionCategory, objectID, false, false);
    }

    /**
     * @return a permission for the object of a hierarchy with the given object ID, and the objects below it if
     *         childrenIncluded
     */
    public static Permission createHierarchyAccessPermission(long objectID, boolean writePermission,
            String permissionCategory, boolean childrenIncluded) {
        return new Permission(writePermission, HIERARCHY, permissionCategory, objectID, false, childrenIncluded);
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
