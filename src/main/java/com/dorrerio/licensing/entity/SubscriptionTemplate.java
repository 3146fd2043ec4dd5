/*
 * Persistent subscription template holding service, parameter, licensing, aggregation and renewal
 * settings, with Bean Validation rules on the required text fields and Jackson leaving out null
 * fields when the object is serialized. Plan ids live in a separate collection table keyed by the
 * template id, and policies are a one-to-many association loaded eagerly and cascaded with the
 * template's persistence operations. Callers fill the object through plain setters or the
 * four-argument constructor, and no method here checks or derives values, so constraints are
 * enforced only where a validator is run on the instance.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.customValidation.RenewalTypeValidation;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * NON_NULL drops null Strings and lists from JSON output, but primitive fields such as templateId,
 * priority, version and creationDate are always written, using their defaults when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class SubscriptionTemplate {

    /**
     * No generation strategy is declared, so the key is whatever setTemplateId stored before the
     * entity is persisted; an instance never given one keeps 0.
     */
    @Id
    private long templateId;
    private String ppTemplateId;
    /**
     * The initializer runs for both constructors, so every new instance starts at 10 until
     * setPriority replaces it.
     */
    private int priority = 10;
    @NotNull(message = "Version must not be null.")
    private long version;
    /**
     * Stored outside the entity table: each id becomes one row of subscriptionplanids in column
     * planid, joined back through templateid.
     */
    @ElementCollection
    @CollectionTable(name = "subscriptionplanids", joinColumns = @JoinColumn(name = "templateid"))
    @Column(name = "planid")
    private List<Long> planIds;
    /**
     * Null, or a length outside 2 to 256, fails validation; a one-character name, for example,
     * yields the message with min 2 and max 256 filled in.
     */
    @NotNull(message = "Service Name must not be null.")
    @Size(min = 2, max = 256, message = "The Service Name must be between {min} and {max}")
    private String serviceName;
    @NotNull(message = "Parameter type must not be null.")
    @Size(min = 2, max = 256, message = "The Parameter must be between {min} and {max}")
    private String parameter;
    /**
     * Only non-null is required here, so an empty string passes because no size rule is attached.
     */
    @NotNull(message = "License Model must not be null.")
    private String licenseModel;
    private String parameterDescription;
    private String usageDescription;
    /**
     * These three aggregation and operation fields are plain strings, and nothing in this class
     * ties them to the aggregation enums, so any text is stored as given.
     */
    private String operationType;
    private String hourlyAggregationType;
    private String overAllAggregationType;
    private long thresholdPerUnit;
    private String description;
    /**
     * Checked three ways: non-null, length 2 to 256, and the custom RenewalTypeValidation
     * constraint, whose rule lives in that annotation's validator.
     */
    @NotNull(message = "Renewal type must not be null.")
    @Size(min = 2, max = 256, message = "The RenewalType must be between {min} and {max}")
    @RenewalTypeValidation
    private String renewalType;
    private long creationDate;
    /**
     * Policies load with the template on every fetch, and CascadeType.ALL carries persist, merge,
     * remove, refresh and detach through to them, so removing a template also removes its
     * policies.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<Policy> policies;
    /**
     * Kept exactly as set; nothing here builds this text from the other fields or keeps it in step
     * with them.
     */
    private String subscriptionTemplateJson;

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getPpTemplateId() {
        return ppTemplateId;
    }

    public void setPpTemplateId(String ppTemplateId) {
        this.ppTemplateId = ppTemplateId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list alter the entity's
     * collection.
     */
    public List<Long> getPlanIds() {
        return planIds;
    }

    public void setPlanIds(List<Long> planIds) {
        this.planIds = planIds;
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

    public long getThresholdPerUnit() {
        return thresholdPerUnit;
    }

    public void setThresholdPerUnit(long thresholdPerUnit) {
        this.thresholdPerUnit = thresholdPerUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRenewalType() {
        return renewalType;
    }

    public void setRenewalType(String renewalType) {
        this.renewalType = renewalType;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public List<Policy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<Policy> policies) {
        this.policies = policies;
    }

    public String getParameterDescription() {
        return parameterDescription;
    }

    public void setParameterDescription(String parameterDescription) {
        this.parameterDescription = parameterDescription;
    }

    public String getUsageDescription() {
        return usageDescription;
    }

    public void setUsageDescription(String usageDescription) {
        this.usageDescription = usageDescription;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getHourlyAggregationType() {
        return hourlyAggregationType;
    }

    public void setHourlyAggregationType(String hourlyAggregationType) {
        this.hourlyAggregationType = hourlyAggregationType;
    }

    public String getOverAllAggregationType() {
        return overAllAggregationType;
    }

    public void setOverAllAggregationType(String overAllAggregationType) {
        this.overAllAggregationType = overAllAggregationType;
    }

    public String getSubscriptionTemplateJson() {
        return subscriptionTemplateJson;
    }

    public void setSubscriptionTemplateJson(String subscriptionTemplateJson) {
        this.subscriptionTemplateJson = subscriptionTemplateJson;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * JPA needs a no-argument constructor to instantiate entities, and Jackson uses it by default
     * before filling fields through setters.
     */
    public SubscriptionTemplate() {
    }

    /**
     * Sets only four fields; everything else keeps its default (priority 10, numbers 0, references
     * null), so licenseModel stays null and fails its check until it is set.
     */
    public SubscriptionTemplate(@NotNull @Size(min = 2, max = 256, message = "The product type must be between {min} and {max}") String serviceName, @NotNull @Size(min = 2, max = 256, message = "The parameter must be between {min} and {max}") String parameter, String description, @NotNull @Size(min = 2, max = 256, message = "The renewalType must be between {min} and {max}") String renewalType) {
        this.serviceName = serviceName;
        this.parameter = parameter;
        this.description = description;
        this.renewalType = renewalType;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and a null prints as null; lists are appended
        // through their own toString, so policies expands each Policy and the output grows with
        // the collection.
        final StringBuilder sb = new StringBuilder("SubscriptionTemplate{");
        sb.append("templateId=").append(templateId);
        sb.append(", ppTemplateId='").append(ppTemplateId).append('\'');
        sb.append(", priority=").append(priority);
        sb.append(", version=").append(version);
        sb.append(", planIds=").append(planIds);
        sb.append(", serviceName='").append(serviceName).append('\'');
        sb.append(", parameter='").append(parameter).append('\'');
        sb.append(", licenseModel='").append(licenseModel).append('\'');
        sb.append(", parameterDescription='").append(parameterDescription).append('\'');
        sb.append(", usageDescription='").append(usageDescription).append('\'');
        sb.append(", operationType='").append(operationType).append('\'');
        sb.append(", hourlyAggregationType='").append(hourlyAggregationType).append('\'');
        sb.append(", overAllAggregationType='").append(overAllAggregationType).append('\'');
        sb.append(", thresholdPerUnit=").append(thresholdPerUnit);
        sb.append(", description='").append(description).append('\'');
        sb.append(", renewalType='").append(renewalType).append('\'');
        sb.append(", creationDate=").append(creationDate);
        sb.append(", policies=").append(policies);
        sb.append(", subscriptionTemplateJson='").append(subscriptionTemplateJson).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
