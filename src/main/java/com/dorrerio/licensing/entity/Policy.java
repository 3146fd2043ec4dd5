/*
 * Persists a pricing policy with an id chosen by the caller, a name and a list of PaymentMode
 * entries, and serves it as JSON. CascadeType.ALL makes saving, merging or deleting a policy do
 * the same to its payment modes, so they need no separate save.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A pricing policy of a subscription template, with its payment modes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class Policy {

    /**
     * There is no generator, so the caller assigns the id.
     */
    @Id
    private long policyId;

    private String policyName;

    /**
     * Loaded and cascaded like PaymentMode.pricing, by its own select, so that Hibernate never
     * fetches two eager lists in one join.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL})
    @Fetch(FetchMode.SELECT)
    private List<PaymentMode> paymentModes;

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public List<PaymentMode> getPaymentModes() {
        return paymentModes;
    }

    /**
     * Modes dropped from the list lose their link but are not deleted, since orphanRemoval is not
     * set.
     */
    public void setPaymentModes(List<PaymentMode> paymentModes) {
        this.paymentModes = paymentModes;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Policy{");
        sb.append("policyId=").append(policyId);
        sb.append(", policyName='").append(policyName).append('\'');
        // Prints each PaymentMode through its own toString.
        sb.append(", paymentModes=").append(paymentModes);
        sb.append('}');
        return sb.toString();
    }
}
