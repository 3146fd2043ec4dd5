/*
 * Stores a labelled payment mode with a short code and its list of price entries, in a JPA entity.
 * The id is assigned by the caller, and the price list is loaded and saved together with the mode.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class PaymentMode {

    @Id
    private long paymentModeId;
    private String label;
    private short value;
    /**
     * With no mappedBy or join column given, JPA maps this one-to-many through a join table. EAGER
     * loads every price with the mode, and CascadeType.ALL saves and deletes the prices along with
     * it; a null list is left out of JSON.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL})
    private List<PriceDetails> pricing;

    public long getPaymentModeId() {
        return paymentModeId;
    }

    public void setPaymentModeId(long paymentModeId) {
        this.paymentModeId = paymentModeId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

    public List<PriceDetails> getPricing() {
        return pricing;
    }

    public void setPricing(List<PriceDetails> pricing) {
        this.pricing = pricing;
    }
}
