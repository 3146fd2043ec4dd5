/*
 * Discount kinds mapped to short codes, with fromCode turning a stored code back into a constant.
 */
package com.dorrerio.licensing.enums;

public enum DiscountTypeEnum {
    FIXED((short)0),
    PERCENTAGE((short)1);

    private short val;

    public short getVal() {
        return val;
    }

    DiscountTypeEnum(short val) {
        this.val = val;
    }

    /**
     * Scans values() in order; 1 returns PERCENTAGE, while an unknown code such as 2 throws
     * IllegalArgumentException rather than returning null.
     */
    public static DiscountTypeEnum fromCode(short val) {
        for (DiscountTypeEnum discountTypeEnum : DiscountTypeEnum.values()) {
            if (discountTypeEnum.val == val) {
                return discountTypeEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code for DiscountTypeEnum: " + val);
    }
}
