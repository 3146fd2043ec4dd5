/*
 * Persists one gateway registrationId for a countryCode and state. No unique constraint is
 * declared on that pair, so keeping it unique is left to whatever writes the rows.
 */
package com.dorrerio.licensing.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * The payment gateway's tax registration of a country code and state (empty when the country
 * needs none).
 */
@Entity
public class TaxRegistration {

    /**
     * Generated on save and unrelated to registrationId, which comes from the gateway.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    private String countryCode;

    private String state;

    private String registrationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TaxRegistration{");
        sb.append("id=").append(id);
        sb.append(", countryCode='").append(countryCode).append('\'');
        sb.append(", state='").append(state).append('\'');
        // Prints all fields, registrationId included.
        sb.append(", registrationId='").append(registrationId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
