/*
 * Plan kinds, PAY_AS_YOU_GO coded 0 and CREATE_YOUR_OWN_PLAN coded 1, through getVal.
 */
package com.dorrerio.licensing.enums;

public enum PlanTypeEnum {

    PAY_AS_YOU_GO((short) 0),
    CREATE_YOUR_OWN_PLAN((short)1);

    private short val;

    public short getVal() {
        return val;
    }

    PlanTypeEnum(short val) {
        this.val = val;
    }
}
