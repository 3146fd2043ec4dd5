/*
 * Time units for durations, coded from 0 for HOUR up to 4 for YEAR.
 */
package com.dorrerio.licensing.enums;

public enum DurationTypeEnum {

    HOUR((short) 0),
    DAY((short) 1),
    WEEK((short) 2),
    MONTH((short) 3),
    YEAR((short)4);

    private short val;

    public short getVal() {
        return val;
    }

    DurationTypeEnum(short val) {
        this.val = val;
    }
}
