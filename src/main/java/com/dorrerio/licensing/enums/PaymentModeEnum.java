/*
 * Billing frequencies, MONTHLY coded 0 and ANNUALLY coded 1, exposed by getVal.
 */
package com.dorrerio.licensing.enums;

public enum PaymentModeEnum {

    MONTHLY((short) 0),
    ANNUALLY((short) 1);

    private short val;

    public short getVal() {
        return val;
    }

    PaymentModeEnum(short val) {
        this.val = val;
    }
}
