package com.calnolio.user.example;

import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * Builds what the job tests share, through the example's host.
 */
final class ExampleFixture {
    static final String PASSWORD = "Winter#2026";

    private ExampleFixture() {
    }

    /**
     * A certified professional takes no seat of the licence, so the no-seat licence lets any of its roles through.
     */
    static User professional(String name, UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole) {
        return user(name, UserType.CALNOLIO_CERTIFIED_PROFESSIONAL, administrationRole, databaseAccessRole);
    }

    static User user(String name, UserType type, UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole) {
        User user = new User(Name.valueOf(name), type, administrationRole, databaseAccessRole,
                PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()));
        user.setParent(rootUserFolder());
        user.getContactDetailsDelegate().setEMail(name + "@example.org");
        return user;
    }

    static UserGroup group(String name) {
        UserGroup group = new UserGroup(Name.valueOf(name));
        group.setParent(rootGroupFolder());
        return group;
    }

    static UserFolder rootUserFolder() {
        return com.calnolio.user.database.model.UserModelRoot.current().getUserModel().getUserRootFolder();
    }

    static UserGroupFolder rootGroupFolder() {
        return com.calnolio.user.database.model.UserModelRoot.current().getUserModel().getUserGroupRootFolder();
    }

    static UTC hoursFromNow(long hours) {
        return UTC.valueOf(java.time.Instant.now().plusSeconds(hours * 3600));
    }

    static List<UTC_Interval> from(UTC start, UTC end) {
        return List.of(UTC_Interval.valueOf(start, end));
    }

    static List<UTC_Interval> fromNowOn() {
        return from(UTC.now(), UTC.NIL);
    }
}
