// Stand-in for the maker's com.calnolio.lisa.license.License, the host's licence. It grants no seat: every maximum is
// 0 and group reporting is off. Only a test's own call of withSeats makes one with seats.
package com.calnolio.lisa.license;

public final class License {
    public static final License NO_SEATS = new License(0, 0, 0, 0, 0, 0, false);

    private final int maxUserDomainMasters;
    private final int maxUserDomainAdministrators;
    private final int maxUserDomainObservers;
    private final int maxDatabaseDomainEditors;
    private final int maxDatabaseDomainGroupReportUsers;
    private final int maxDatabaseDomainObservers;
    private final boolean groupReporting;

    private License(int maxUserDomainMasters, int maxUserDomainAdministrators, int maxUserDomainObservers,
            int maxDatabaseDomainEditors, int maxDatabaseDomainGroupReportUsers, int maxDatabaseDomainObservers,
            boolean groupReporting) {
        this.maxUserDomainMasters = maxUserDomainMasters;
        this.maxUserDomainAdministrators = maxUserDomainAdministrators;
        this.maxUserDomainObservers = maxUserDomainObservers;
        this.maxDatabaseDomainEditors = maxDatabaseDomainEditors;
        this.maxDatabaseDomainGroupReportUsers = maxDatabaseDomainGroupReportUsers;
        this.maxDatabaseDomainObservers = maxDatabaseDomainObservers;
        this.groupReporting = groupReporting;
    }

    /**
     * For tests only: a licence with the given seats.
     */
    public static License withSeats(int maxUserDomainMasters, int maxUserDomainAdministrators,
            int maxUserDomainObservers, int maxDatabaseDomainEditors, int maxDatabaseDomainGroupReportUsers,
            int maxDatabaseDomainObservers, boolean groupReporting) {
        return new License(maxUserDomainMasters, maxUserDomainAdministrators, maxUserDomainObservers,
                maxDatabaseDomainEditors, maxDatabaseDomainGroupReportUsers, maxDatabaseDomainObservers, groupReporting);
    }

    public int getMaxUserDomainMasters() {
        return maxUserDomainMasters;
    }

    public int getMaxUserDomainAdministrators() {
        return maxUserDomainAdministrators;
    }

    public int getMaxUserDomainObservers() {
        return maxUserDomainObservers;
    }

    public int getMaxDatabaseDomainEditors() {
        return maxDatabaseDomainEditors;
    }

    public int getMaxDatabaseDomainGroupReportUsers() {
        return maxDatabaseDomainGroupReportUsers;
    }

    public int getMaxDatabaseDomainObservers() {
        return maxDatabaseDomainObservers;
    }

    public boolean isGroupReporting() {
        return groupReporting;
    }
}
