/*
 * Coupon outcomes, each pairing a numeric code with a readable message for callers.
 */
package com.dorrerio.licensing.enums;

public enum CouponStatusEnum {

    /**
     * Codes beginning 1111 report completed actions, while those beginning 1112 report rejections
     * or failures.
     */
    COUPON_VALIDATED(11111, "Coupon is validated."),
    COUPON_APPLIED(11112, "Coupon is applied."),
    COUPON_UPDATED(11113, "Coupon is updated."),
    COUPON_REMOVED(11114, "Coupon is removed."),
    COUPON_NOT_FOUND(11121, "Coupon not found."),
    COUPON_EXPIRED(11122, "Coupon is expired."),
    COUPON_NOT_APPLICABLE_FOR_THIS_USER(11123, "Coupon is not applicable on this account."),
    COUPON_GLOBAL_USAGE_LIMIT_EXCEEDED(11124, "Coupon global usage limit exceeded."),
    COUPON_USAGE_LIMIT_EXCEEDED(11125, "Coupon usage limit exceeded by this account."),
    MIN_PURCHASE_AMT_NOT_MET(11126, "Minimum purchase amount condition not met."),
    INVALID_FIXED_AMOUNT_DISCOUNT_VALUE(11127, "Fixed amount discount value is invalid."),
    INVALID_PERCENTAGE_DISCOUNT_VALUE(11128, "Percentage discount value is invalid."),
    COUPON_USAGE_NOT_FOUND(11129, "Coupon haven't used before."),
    COUPON_NOT_DELETED(111210, "Unable to delete coupon."),
    COUPON_ID_DOES_NOT_MATCH(111211, "Unable to update coupon as coupon id does not matches with the coupon object.");

    /**
     * No lookup by code exists here, so a code is only read through getCode on a known constant.
     */
    private final int code;
    private final String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    CouponStatusEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
