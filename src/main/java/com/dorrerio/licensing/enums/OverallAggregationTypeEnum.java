/*
 * Overall aggregation modes, INCREMENTAL coded 0 and CUMULATIVE coded 1, read through getVal.
 */
package com.dorrerio.licensing.enums;

public enum OverallAggregationTypeEnum {
    INCREMENTAL((short) 0),
    CUMULATIVE((short) 1);

    private short val;

    public short getVal() {
        return val;
    }

    OverallAggregationTypeEnum(short val) {
        this.val = val;
    }
}
