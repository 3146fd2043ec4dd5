/*
 * Processing state, UNPROCESSED coded 0 and PROCESSED coded 1, read through getVal.
 */
package com.dorrerio.licensing.enums;

public enum ProcessedStatusEnum {

    UNPROCESSED((short) 0),
    PROCESSED((short) 1);

    private short val;

    public short getVal() {
        return val;
    }

    ProcessedStatusEnum(short val) {
        this.val = val;
    }
}
