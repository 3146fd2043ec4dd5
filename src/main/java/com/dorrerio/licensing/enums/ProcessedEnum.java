/*
 * Two-state flag where YES is coded 0 and NO is coded 1.
 */
package com.dorrerio.licensing.enums;

public enum ProcessedEnum {

    YES((short) 0),
    NO((short) 1);

    private short val;

    public short getVal() {
        return val;
    }

    ProcessedEnum(short val) {
        this.val = val;
    }
}
