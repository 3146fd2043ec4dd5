/*
 * Ways to combine hourly values, SUM, AVG or MAX, coded 0 to 2.
 */
package com.dorrerio.licensing.enums;

public enum HourlyAggregationTypeEnum {

    SUM((short) 0),
    AVG((short) 1),
    MAX((short) 2);

    private short val;

    public short getVal() {
        return val;
    }

    HourlyAggregationTypeEnum(short val) {
        this.val = val;
    }
}
