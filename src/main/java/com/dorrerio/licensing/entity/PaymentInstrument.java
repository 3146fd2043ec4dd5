/*
 * Links an externally supplied payment instrument id to an Account and keeps the instrument's data
 * as a raw JSON string, in a JPA entity. The id has no generator, so callers must set it before
 * saving.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class PaymentInstrument {

    @Id
    private String paymentInstrumentId;
    /**
     * EAGER loads the Account with every instrument. CascadeType.ALL carries persist, merge,
     * remove and refresh from the instrument to that Account, so removing an instrument also
     * removes its account.
     */
    @ManyToOne(fetch = FetchType.EAGER,cascade = CascadeType.ALL)
    @JoinColumn
    private Account account;
    private String paymentInstrumentJson;

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    public void setPaymentInstrumentId(String paymentInstrumentId) {
        this.paymentInstrumentId = paymentInstrumentId;
    }

    /**
     * The accessors are named accountDetails while the field is account, so Jackson exposes the
     * property as accountDetails, while JPA maps the field itself.
     */
    public Account getAccountDetails() {
        return account;
    }

    public void setAccountDetails(Account accountDetails) {
        this.account = accountDetails;
    }

    public String getPaymentInstrumentJson() {
        return paymentInstrumentJson;
    }

    public void setPaymentInstrumentJson(String paymentInstrumentJson) {
        this.paymentInstrumentJson = paymentInstrumentJson;
    }
}
