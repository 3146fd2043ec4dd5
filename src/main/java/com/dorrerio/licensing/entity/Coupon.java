/*
 * Persists a discount coupon and carries it as JSON: who may use it, when it runs out, how often
 * it may be used and how large the discount is. Because applicableAccounts is fetched eagerly, a
 * coupon read from the database already holds its accounts. NON_NULL leaves a null name,
 * applicableAccounts or discountType out of the JSON. The numeric and boolean fields always
 * appear, with 0 or false when unset.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.deserializer.DiscountTypeEnumDeserializer;
import com.dorrerio.licensing.enums.DiscountTypeEnum;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * A discount coupon, fixed or percentage, for all accounts or for the accounts listed in
 * applicableAccounts, with global and per-account usage limits.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class Coupon {

    /**
     * The persistence provider assigns this on the first save, and a new coupon keeps 0 until
     * then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    private String name;

    private long expiryTime;

    /**
     * As a primitive it defaults to false, so a coupon built without this field, in code or from
     * JSON, does not count as open to all accounts.
     */
    private boolean applicableToAll;

    /**
     * The join table and its columns are the ones the native SQL names.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "applicableAccounts", joinColumns = @JoinColumn(name = "couponId"), inverseJoinColumns = @JoinColumn(name = "accountId"))
    private List<Account> applicableAccounts;

    /**
     * A negative limit means no limit.
     */
    private long maxGlobalUsage;

    private long maxUsagePerUser;

    private double minimumAmountCondition;

    /**
     * Read from its short code: 0 fixed, 1 percentage.
     */
    @JsonDeserialize(using = DiscountTypeEnumDeserializer.class)
    private DiscountTypeEnum discountType;

    private double discountValue;

    private double maxDiscount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean isApplicableToAll() {
        return applicableToAll;
    }

    public void setApplicableToAll(boolean applicableToAll) {
        this.applicableToAll = applicableToAll;
    }

    /**
     * Returns the held list itself, not a copy. Since this is the owning side of the join table,
     * changes to the list reach the applicableAccounts rows when the coupon is saved.
     */
    public List<Account> getApplicableAccounts() {
        return applicableAccounts;
    }

    /**
     * Replaces the whole list reference, and the join rows follow the new list when the coupon is
     * saved.
     */
    public void setApplicableAccounts(List<Account> applicableAccounts) {
        this.applicableAccounts = applicableAccounts;
    }

    public long getMaxGlobalUsage() {
        return maxGlobalUsage;
    }

    public void setMaxGlobalUsage(long maxGlobalUsage) {
        this.maxGlobalUsage = maxGlobalUsage;
    }

    public long getMaxUsagePerUser() {
        return maxUsagePerUser;
    }

    public void setMaxUsagePerUser(long maxUsagePerUser) {
        this.maxUsagePerUser = maxUsagePerUser;
    }

    public double getMinimumAmountCondition() {
        return minimumAmountCondition;
    }

    public void setMinimumAmountCondition(double minimumAmountCondition) {
        this.minimumAmountCondition = minimumAmountCondition;
    }

    public DiscountTypeEnum getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountTypeEnum discountType) {
        this.discountType = discountType;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public double getMaxDiscount() {
        return maxDiscount;
    }

    public void setMaxDiscount(double maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Coupon{");
        sb.append("id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", expiryTime=").append(expiryTime);
        sb.append(", applicableToAll=").append(applicableToAll);
        // Prints every linked Account through that Account's own toString, so the output grows
        // with the list, and a null list prints as null.
        sb.append(", applicableAccounts=").append(applicableAccounts);
        sb.append(", maxGlobalUsage=").append(maxGlobalUsage);
        sb.append(", maxUsagePerUser=").append(maxUsagePerUser);
        sb.append(", minimumAmountCondition=").append(minimumAmountCondition);
        sb.append(", discountType=").append(discountType);
        sb.append(", discountValue=").append(discountValue);
        sb.append(", maxDiscount=").append(maxDiscount);
        sb.append('}');
        return sb.toString();
    }
}
