/*
 * Mutable holder pairing a string with a long timestamp, used as the value type of
 * TokenManagement.tokenMemory; the setters let a stored entry be updated in place without
 * replacing it in the map.
 */
package com.dorrerio.licensing.util;

public class TokenString {
    private String randomString;
    private long updatedTimeStamp;

    public TokenString(String randomString, long updatedTimeStamp) {
        this.randomString = randomString;
        this.updatedTimeStamp = updatedTimeStamp;
    }

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }

    public long getUpdatedTimeStamp() {
        return updatedTimeStamp;
    }

    public void setUpdatedTimeStamp(long updatedTimeStamp) {
        this.updatedTimeStamp = updatedTimeStamp;
    }
}
