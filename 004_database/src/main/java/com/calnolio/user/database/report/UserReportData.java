package com.calnolio.user.database.report;

/**
 * Interface for user report data.
 */
public interface UserReportData {

    /**
     * Stores the user OID.
     * @param oid the user OID
     */
    void setUserOID(long oid);

    /**
     * Deletes the description.
     */
    void deleteDescription();
}
