/*
 * Persists one tally row for a coupon and an account. couponId and accountId are plain ids rather
 * than entity links, so the row is read and written without loading a Coupon or an Account.
 * usageCount counts the uses and lastUsedAt marks the latest one.
 */
package com.dorrerio.licensing.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * How often an account has used a coupon, and when last.
 */
@Entity
public class CouponUsage {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    private long couponId;

    private long accountId;

    private long usageCount;

    private long lastUsedAt;

    /**
     * JPA needs this no-argument constructor to build the rows it reads.
     */
    public CouponUsage() {
    }

    /**
     * Starts a tally with usageCount 0. The caller raises the count through setUsageCount, and id
     * stays 0 until the row is saved.
     */
    public CouponUsage(long couponId, long accountId, long lastUsedAt) {
        this.couponId = couponId;
        this.accountId = accountId;
        this.lastUsedAt = lastUsedAt;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCouponId() {
        return couponId;
    }

    public void setCouponId(long couponId) {
        this.couponId = couponId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(long usageCount) {
        this.usageCount = usageCount;
    }

    public long getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(long lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CouponUsage{");
        sb.append("id=").append(id);
        sb.append(", couponId=").append(couponId);
        sb.append(", accountId=").append(accountId);
        sb.append(", usageCount=").append(usageCount);
        sb.append(", lastUsedAt=").append(lastUsedAt);
        sb.append('}');
        return sb.toString();
    }
}
