/*
 * Invoice states coded 0 to 2, plus ALL coded 3, each read through getVal.
 */
package com.dorrerio.licensing.enums;

public enum InvoiceStatusEnum {

    CREATED((short) 0),
    PAID((short) 1),
    FAILURE((short) 2),
    ALL((short)3);

    private short val;

    public short getVal() {
        return val;
    }

    InvoiceStatusEnum(short val) {
        this.val = val;
    }
}
