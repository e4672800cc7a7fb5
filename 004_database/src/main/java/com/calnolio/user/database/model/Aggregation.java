/*
 * Five aggregate functions: sum, count, minimum, maximum and average.
 */
package com.calnolio.user.database.model;

public enum Aggregation {

    SUM,

    COUNT,

    MIN,

    MAX,

    AVG

}
