/*
 * Account lifecycle states, each tied to a fixed short code from CANCELLED 0 to EXPIRED 3.
 */
package com.dorrerio.licensing.enums;

public enum AccountStatusEnum {

    CANCELLED((short) 0),
    ACTIVE((short) 1),
    CANCELLATION_IN_PROGRESS ((short)2),
    EXPIRED ((short)3);

    private short val;

    public short getVal() {
        return val;
    }

    AccountStatusEnum(short val) {
        this.val = val;
    }
}
