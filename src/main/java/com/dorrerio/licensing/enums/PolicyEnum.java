/*
 * Retention policy choices of 7, 15 or 30 days, each carrying a display label rather than a
 * numeric code.
 */
package com.dorrerio.licensing.enums;

public enum PolicyEnum {

    SEVEN_DAY_RETENTION_POLICY("7 Day retention policy"),
    FIFTEEN_DAY_RETENTION_POLICY("15 Day retention policy"),
    THIRTY_DAY_RETENTION_POLICY("30 Day retention policy");

    private String val;

    public String getVal() {
        return val;
    }

    PolicyEnum(String val) {
        this.val = val;
    }
}
