/*
 * Subscription tiers, FREETRIAL 0, PRO 1 and ENTERPRISE 2, exposed as short codes.
 */
package com.dorrerio.licensing.enums;

public enum SubscriptionTypeEnum {

    FREETRIAL((short) 0),
    PRO((short) 1),
    ENTERPRISE((short) 2);

    private short val;

    public short getVal() {
        return val;
    }

    SubscriptionTypeEnum(short val) {
        this.val = val;
    }
}
