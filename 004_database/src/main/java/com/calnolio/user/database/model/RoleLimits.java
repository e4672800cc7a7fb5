package com.calnolio.user.database.model;

import com.calnolio.lisa.license.License;
import com.calnolio.user.server.AbstractServerConfig;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.RoleManagerFactory;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Counts the number of users with a given Role.
 */
final class RoleLimits {

    /**
     * Per-role tally. Certified professionals go into reserved, other effective users into used,
     * and only used is checked against the license.
     */
    private static class RoleCounter {
        private int used = 0;
        private int reserved = 0;
    }

    /**
     * Counters are indexed by enum ordinal, one per constant. The constructor fills every entry
     * before counting, so lookups never meet null.
     */
    private final RoleCounter[] userAdminCounters = new RoleCounter[UserAdministrationRole.values().length];
    private final RoleCounter[] databaseAccessCounters = new RoleCounter[DatabaseAccessRole.values().length];

    private final Set<RoleManagerFactory> factories = new HashSet<>();

    private boolean hasUserAdminFactory;

    private boolean hasDatabaseAccessFactory;

    static RoleLimits create(Iterator<User> iterator) {
        return new RoleLimits(iterator);
    }

    private RoleLimits(Iterator<User> iterator) {
        for (int i = 0; i < userAdminCounters.length; i++) {
            userAdminCounters[i] = new RoleCounter();
        }
        for (int i = 0; i < databaseAccessCounters.length; i++) {
            databaseAccessCounters[i] = new RoleCounter();
        }

        countUsers(iterator);

        License license = AbstractServerConfig.getInstance().getLicense();

        // Spare capacity carries from the higher role to the next, so order matters. Example:
        // masters limit 2, used 1 gives carry 1; administrators limit 3, used 4 pass because 3 + 1
        // >= 4, leaving carry 0 for observers.
        long carry = 0;
        carry = computeUserAdminLimit(UserAdministrationRole.MASTER, license.getMaxUserDomainMasters(), carry);
        carry = computeUserAdminLimit(UserAdministrationRole.ADMINISTRATOR, license.getMaxUserDomainAdministrators(), carry);
        carry = computeUserAdminLimit(UserAdministrationRole.OBSERVER, license.getMaxUserDomainObservers(), carry);
        // don't pass the carry of user administration roles on to database access roles
        carry = 0;
        carry = computeDatabaseAccessLimit(DatabaseAccessRole.EDITOR, license.getMaxDatabaseDomainEditors(), carry);
        // Group report collectors sit between editors and observers in the carry chain.
        carry = computeGroupReportLimit(license, carry);
        carry = computeDatabaseAccessLimit(DatabaseAccessRole.OBSERVER, license.getMaxDatabaseDomainObservers(), carry);
    }

    int getUsed(UserAdministrationRole role) {
        return userAdminCounters[role.ordinal()].used;
    }

    int getUsed(DatabaseAccessRole role) {
        return databaseAccessCounters[role.ordinal()].used;
    }

    int getReserved(UserAdministrationRole role) {
        return userAdminCounters[role.ordinal()].reserved;
    }

    int getReserved(DatabaseAccessRole role) {
        return databaseAccessCounters[role.ordinal()].reserved;
    }

    /**
     * Violations are fixed when the object is built. This only throws if at least one role
     * exceeded its limit plus carry.
     */
    void checkViolations(@Nullable RoleStore roleStores) {
        if (!factories.isEmpty()) {
            // collect RoleManagerFactories on given User (null collects all factories)
            List<RoleManagerFactory> involvedFactories = collectViolations(roleStores);
            throw new LicenseViolationException(involvedFactories);
        }
    }

    private long computeGroupReportLimit(final License _lic, long _carry) {
        if (_lic.isGroupReporting()) {
            _carry = computeDatabaseAccessLimit(DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR,
                    _lic.getMaxDatabaseDomainGroupReportUsers(), _carry);
        } else {
            // Without group reporting, the limit and carry are both 0, so any effective collector
            // is a violation. The incoming carry is returned untouched and passes from editors
            // straight to observers.
            computeDatabaseAccessLimit(DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR, 0, 0);
        }
        return _carry;
    }

    /**
     * If a specific user is provided, the roles of that user that caused the violation are returned.
     */
    private List<RoleManagerFactory> collectViolations(@Nullable RoleStore roleStores) {
        if (roleStores == null) {
            // we can't collect violations on a single user, return all
            return new ArrayList(factories);
        } else {
            // inspect violation on the given user
            List<RoleManagerFactory> usedFactories = new ArrayList<>();
            // Only roles from a family that has a violation are reported. The user's role from
            // that family is added even if that role was not itself exceeded.
            if (hasUserAdminFactory) {
                usedFactories.add(roleStores.getUserAdministrationRole());
            }
            if (hasDatabaseAccessFactory) {
                usedFactories.add(roleStores.getDatabaseAccessRole());
            }
            return usedFactories;
        }
    }

    /**
     * Computes the unused capacity of the given role, taking the unused capacity of the previously computed role
     * into account.
     * @param role The user administration role that is computed.
     * @param limit The role limit for that role from the license.
     * @param carry Unused roles of the previously computed role.
     * @return carry for next level role.
     */
    private long computeUserAdminLimit(final UserAdministrationRole role,
                                       final int limit, final long carry) {
        return computeLimit(role, userAdminCounters[role.ordinal()].used, limit, carry);
    }

    private long computeDatabaseAccessLimit(final DatabaseAccessRole role,
                                            final int limit, final long carry) {
        return computeLimit(role, databaseAccessCounters[role.ordinal()].used, limit, carry);
    }

    private long computeLimit(final RoleManagerFactory role, int used, final int limit, final long carry) {
        /*
         * First check if the number of role users is within the limit. If not then check if it is within the limit
         * plus the carry. If not then the role is recorded as violated.
         */
        if (limit >= used) {
            // Returns a carry that is never negative. Example: limit 5, used 3, carry 2 gives 4.
            return limit - used + (carry > 0 ? carry : 0);
        } else if (limit + carry >= used) {
            // The role borrows from the carry. Example: limit 2, used 3, carry 2 gives 1.
            return limit + carry - used;
        } else {
            // A violated role passes no carry to the next role.
            factories.add(role);
            hasUserAdminFactory    |= role instanceof UserAdministrationRole;
            hasDatabaseAccessFactory |= role instanceof DatabaseAccessRole;
            return 0;
        }
    }

    private void countUsers(Iterator<User> iterator) {
        User user;
        while (iterator.hasNext()) {
            user = iterator.next();
            if (!user.isEffective()) {
                // user is not effective
                continue;
            }
            // Certified professionals only reserve seats. Server administrators are counted
            // nowhere.
            if (user.getUserType() == UserType.CALNOLIO_CERTIFIED_PROFESSIONAL) {
                userAdminCounters[user.getUserAdministrationRole().ordinal()].reserved++;
                databaseAccessCounters[user.getDatabaseAccessRole().ordinal()].reserved++;
            } else if (user.getUserType() != UserType.SERVER_ADMINISTRATOR) {
                userAdminCounters[user.getUserAdministrationRole().ordinal()].used++;
                databaseAccessCounters[user.getDatabaseAccessRole().ordinal()].used++;
            }
        }
    }

}
