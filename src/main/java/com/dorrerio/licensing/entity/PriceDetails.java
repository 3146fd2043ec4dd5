/*
 * Holds one price entry, with external price ids, unit and add-on prices, currency, subscription
 * type, units and a raw JSON copy, as a JPA entity also serialized with Jackson. The id is not
 * generated, so callers must set it before saving. Validation, when run, bounds unitPrice to
 * 0–100000000, requires a currency, applies a custom subscription-type check, requires at least 1
 * unit and requires a non-negative add-on price.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.customValidation.SubscriptionTypeValidation;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class PriceDetails {

    /**
     * Assigned by the caller; a primitive that stays 0 if never set, so two unsaved entries both
     * carry id 0.
     */
    @Id
    private long priceId;
    private String ppPriceId;
    private String ppAddOnPriceId;
    /**
     * The bounds are inclusive, so 0 and 100000000 both pass, and primitive defaulting means a
     * missing unitPrice reads 0 and is accepted.
     */
    @Range(min = 0, max = 100000000)
    private double unitPrice;
    @NotNull(message = "currency must not be null.")
    private String currency;
    /**
     * The allowed values are decided by the custom SubscriptionTypeValidation constraint, not by
     * this class.
     */
    @SubscriptionTypeValidation
    private short subscriptionType;
    /**
     * Defaults to 0, which this rule rejects, so units must be set explicitly for an entry to
     * validate.
     */
    @Min(value = 1, message = "units is not valid.")
    private long units;
    /**
     * The default of 0 passes, so an entry with no add-on price is valid.
     */
    @Min(value = 0, message = "addonPriceMonthly is not valid.")
    private double addonPrice;
    private String priceJson;

    public long getPriceId() {
        return priceId;
    }

    public void setPriceId(long priceId) {
        this.priceId = priceId;
    }

    public String getPpPriceId() {
        return ppPriceId;
    }

    public void setPpPriceId(String ppPriceId) {
        this.ppPriceId = ppPriceId;
    }

    public String getPpAddOnPriceId() {
        return ppAddOnPriceId;
    }

    public void setPpAddOnPriceId(String ppAddOnPriceId) {
        this.ppAddOnPriceId = ppAddOnPriceId;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public short getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(short subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public double getAddonPrice() {
        return addonPrice;
    }

    public void setAddonPrice(double addonPrice) {
        this.addonPrice = addonPrice;
    }

    public String getPriceJson() {
        return priceJson;
    }

    public void setPriceJson(String priceJson) {
        this.priceJson = priceJson;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PriceDetails{");
        sb.append("priceId=").append(priceId);
        sb.append(", ppPriceId='").append(ppPriceId).append('\'');
        sb.append(", ppAddOnPriceId='").append(ppAddOnPriceId).append('\'');
        sb.append(", unitPrice=").append(unitPrice);
        sb.append(", currency='").append(currency).append('\'');
        sb.append(", subscriptionType=").append(subscriptionType);
        sb.append(", units=").append(units);
        sb.append(", addonPrice=").append(addonPrice);
        sb.append(", priceJson='").append(priceJson).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
