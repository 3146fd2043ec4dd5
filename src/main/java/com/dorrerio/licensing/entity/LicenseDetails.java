/*
 * Describes one license line for a service and parameter, with its model, dates, status, credit
 * and unit counts, and a raw JSON copy of the details, as a JPA entity also serialized with
 * Jackson. The three-argument constructor sets only the license id, service name and parameter;
 * every other field comes from setters or JSON. Validation requires the three identifying strings
 * to be 2–256 characters, requires a non-null license model, and requires units to be at least 1.
 * It runs only when a validator checks the object, so a freshly constructed instance with units 0
 * fails until setUnits is called.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.enums.OverallAggregationTypeEnum;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Only the null String and enum fields are omitted from JSON; every numeric field, including zero
 * ids and zero credits, is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class LicenseDetails {

    /**
     * A primitive id reads 0 until the JPA provider assigns a value on persist, with the strategy
     * left to the provider by AUTO.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;
    /**
     * crLicenseId, serviceName and parameter share the same rule: non-null and 2 to 256 characters
     * when validated.
     */
    @NotNull(message = "crLicenseId must not be null.")
    @Size(min = 2, max = 256, message = "The crLicenseId must be between {min} and {max}")
    private String crLicenseId;
    /**
     * A primitive field, so it defaults to 0 when no template id is supplied.
     */
    @NotNull(message = "Template Id must not be null")
    private long templateId;
    @NotNull(message = "Service name must not be null.")
    @Size(min = 2, max = 256, message = "The Service Name must be between {min} and {max}")
    private String serviceName;
    @NotNull(message = "Parameter type must not be null.")
    @Size(min = 2, max = 256, message = "The Parameter must be between {min} and {max}")
    private String parameter;
    /**
     * Must be non-null, but unlike the identifying strings it has no length bounds, so an empty
     * string passes.
     */
    @NotNull(message = "License model must not be null.")
    private String licenseModel;
    /**
     * licenseStartDate and licenseEndDate are plain longs with no constraints, so no ordering
     * between them is enforced here.
     */
    private long licenseStartDate;
    private long policyId;
    private long priceId;
    private String operationType;
    private long licenseEndDate;
    /**
     * Stored as a short with no constraint; the meaning of each status value is not defined in
     * this class.
     */
    private short licenseStatus;
    /**
     * consumedCredits, totalCredits and consumedUnits are doubles, so fractional amounts are kept,
     * while units and creditsPerUnit are whole-number longs.
     */
    private double consumedCredits;
    private double totalCredits;
    private double consumedUnits;
    /**
     * Defaults to 0, which fails this rule, so any record built without setUnits or a units value
     * in JSON is invalid.
     */
    @Min(value = 1, message = "units is not valid.")
    private long units;
    private long creditsPerUnit;
    private OverallAggregationTypeEnum overallAggregationTypeEnum ;
    // store license details Json
    private String licenseDetailsJson;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCrLicenseId() {
        return crLicenseId;
    }

    public void setCrLicenseId(String crLicenseId) {
        this.crLicenseId = crLicenseId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getLicenseModel() {
        return licenseModel;
    }

    public void setLicenseModel(String licenseModel) {
        this.licenseModel = licenseModel;
    }

    public long getLicenseStartDate() {
        return licenseStartDate;
    }

    public void setLicenseStartDate(long licenseStartDate) {
        this.licenseStartDate = licenseStartDate;
    }

    public long getLicenseEndDate() {
        return licenseEndDate;
    }

    public void setLicenseEndDate(long licenseEndDate) {
        this.licenseEndDate = licenseEndDate;
    }

    public short getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(short licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public double getConsumedCredits() {
        return consumedCredits;
    }

    public void setConsumedCredits(double consumedCredits) {
        this.consumedCredits = consumedCredits;
    }

    public double getTotalCredits() {
        return totalCredits;
    }

    public void setTotalCredits(double totalCredits) {
        this.totalCredits = totalCredits;
    }

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public long getPriceId() {
        return priceId;
    }

    public void setPriceId(long priceId) {
        this.priceId = priceId;
    }

    public double getConsumedUnits() {
        return consumedUnits;
    }

    public void setConsumedUnits(double consumedUnits) {
        this.consumedUnits = consumedUnits;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public long getCreditsPerUnit() {
        return creditsPerUnit;
    }

    public void setCreditsPerUnit(long creditsPerUnit) {
        this.creditsPerUnit = creditsPerUnit;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public OverallAggregationTypeEnum getOverallAggregationTypeEnum() {
        return overallAggregationTypeEnum;
    }

    public void setOverallAggregationTypeEnum(OverallAggregationTypeEnum overallAggregationTypeEnum) {
        this.overallAggregationTypeEnum = overallAggregationTypeEnum;
    }

    public String getLicenseDetailsJson() {
        return licenseDetailsJson;
    }

    public void setLicenseDetailsJson(String licenseDetailsJson) {
        this.licenseDetailsJson = licenseDetailsJson;
    }

    /**
     * The no-argument constructor is needed because JPA instantiates entities through it when
     * loading rows.
     */
    public LicenseDetails() {
    }

    /**
     * As with other parameter constraints, these are checked only under executable validation; a
     * plain new call just assigns the three fields and leaves all others at their defaults.
     */
    public LicenseDetails(
            @NotNull(message = "crLicenseID must not be null.")
            @Size(min = 2, max = 256, message = "The crLicenseID must be between {min} and {max}") String crLicenseId,
            @NotNull(message = "Service Name must not be null.")
            @Size(min = 2, max = 256, message = "The service name must be between {min} and {max}") String serviceName,
            @NotNull(message = "Parameter type must not be null.")
            @Size(min = 2, max = 256, message = "The parameter must be between {min} and {max}") String parameter) {
        this.crLicenseId = crLicenseId;
        this.serviceName = serviceName;
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        // The output includes licenseDetailsJson verbatim, so a large JSON payload makes each log
        // line equally large.
        final StringBuilder sb = new StringBuilder("LicenseDetails{");
        sb.append("id=").append(id);
        sb.append(", crLicenseId='").append(crLicenseId).append('\'');
        sb.append(", templateId=").append(templateId);
        sb.append(", serviceName='").append(serviceName).append('\'');
        sb.append(", parameter='").append(parameter).append('\'');
        sb.append(", licenseModel='").append(licenseModel).append('\'');
        sb.append(", licenseStartDate=").append(licenseStartDate);
        sb.append(", policyId=").append(policyId);
        sb.append(", priceId=").append(priceId);
        sb.append(", operationType='").append(operationType).append('\'');
        sb.append(", licenseEndDate=").append(licenseEndDate);
        sb.append(", licenseStatus=").append(licenseStatus);
        sb.append(", consumedCredits=").append(consumedCredits);
        sb.append(", totalCredits=").append(totalCredits);
        sb.append(", consumedUnits=").append(consumedUnits);
        sb.append(", units=").append(units);
        sb.append(", creditsPerUnit=").append(creditsPerUnit);
        sb.append(", overallAggregationTypeEnum=").append(overallAggregationTypeEnum);
        sb.append(", licenseDetailsJson='").append(licenseDetailsJson).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
