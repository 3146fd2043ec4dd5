/*
 * JPA entity recording usage for one account, project, service and parameter over one time slot.
 * It holds units and credits with their overage counterparts, a cost, a billing month and a
 * processed flag. When Bean Validation runs, it requires the four name strings to be 2 to 256
 * characters and the three slot timestamps to be at least 1. A Version field gives optimistic
 * locking, so two concurrent updates to the same row conflict instead of one quietly overwriting
 * the other.
 */
package com.dorrerio.licensing.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Version;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * <p/>
 * AggregatedConsumption class contains the consumption units record.
 * Consumption units represent the individual slot consumption for each
 * product/parameter.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class AggregatedConsumption {

	/**
	 * The persistence provider assigns this on persist; it reads 0 before then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long aggConsumptionId;

	@NotNull
	@Size(min = 2, max = 256, message = "The licenseID must be between {min} and {max}")
	private String accountName;

	@NotNull
	@Size(min = 2, max = 256, message = "The licenseID must be between {min} and {max}")
	private String projectName;

	/**
	 * The usage and cost figures are unconstrained doubles, so negative values pass validation.
	 */
	private double usageCredits;

	private double overUsageCredits;

	private double usageUnits;

	private double overUsageUnits;

	private double consumptionCost;

	/**
	 * JPA raises this on each update and compares it with the stored row, so saving a stale copy
	 * fails with an optimistic lock exception instead of overwriting.
	 */
	@Version
	private long version;

	@NotNull
	@Size(min = 2, max = 256, message = "The service name must be between {min} and {max}")
	private String serviceName;

	@NotNull
	@Size(min = 2, max = 256, message = "The parameter must be between {min} and {max}")
	private String parameter;

	/**
	 * creationDate and billingMonth carry no constraints, so an unset 0 passes validation.
	 */
	private long creationDate;

	/**
	 * Value of 0 Unprocessed record. Value of 1 indicates processed.
	 */
	private int processed;

	private int billingMonth;

	/**
	 * Unlike the name fields, licenseId has no constraints, so null or a short string passes.
	 */
	private String licenseId;

	/**
	 * Min(1) rejects 0, which is the default of an unset long, so a record passes validation only
	 * after its slot times are set. No constraint orders slotStartTime against slotEndTime.
	 */
	@Min(message = "slotStartTime (UTC) must be equals and greater than 1", value = 1)
	private long slotStartTime;

	@Min(message = "slotEndTime (UTC) must be equals and greater than 1", value = 1)
	private long slotEndTime;

	/**
	 * Same Min(1) rule: a record built without setting lastUpdatedTime fails validation.
	 */
	@Min(message = "lastUpdatedTime (UTC) must be equals and greater than 1", value = 1)
	private long lastUpdatedTime;

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getAggConsumptionId() {
		return aggConsumptionId;
	}

	public void setAggConsumptionId(long aggConsumptionId) {
		this.aggConsumptionId = aggConsumptionId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public double getUsageCredits() {
		return usageCredits;
	}

	public void setUsageCredits(double usageCredits) {
		this.usageCredits = usageCredits;
	}

	public double getOverUsageCredits() {
		return overUsageCredits;
	}

	public void setOverUsageCredits(double overUsageCredits) {
		this.overUsageCredits = overUsageCredits;
	}

	public double getUsageUnits() {
		return usageUnits;
	}

	public void setUsageUnits(double usageUnits) {
		this.usageUnits = usageUnits;
	}

	public double getOverUsageUnits() {
		return overUsageUnits;
	}

	public void setOverUsageUnits(double overUsageUnits) {
		this.overUsageUnits = overUsageUnits;
	}

	public double getConsumptionCost() {
		return consumptionCost;
	}

	public void setConsumptionCost(double consumptionCost) {
		this.consumptionCost = consumptionCost;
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

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * Lets a detached copy carry the version it was read with, so that a merge can detect a
	 * conflicting update.
	 */
	public void setVersion(long version) {
		this.version = version;
	}

	public int getBillingMonth() {
		return billingMonth;
	}

	public void setBillingMonth(int billingMonth) {
		this.billingMonth = billingMonth;
	}

	public long getSlotStartTime() {
		return slotStartTime;
	}

	public void setSlotStartTime(long slotStartTime) {
		this.slotStartTime = slotStartTime;
	}

	public long getSlotEndTime() {
		return slotEndTime;
	}

	public void setSlotEndTime(long slotEndTime) {
		this.slotEndTime = slotEndTime;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	/**
	 * Appends all eighteen fields, with strings in single quotes; a null string prints as null.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AggregatedConsumption{");
		sb.append("aggConsumptionId=").append(aggConsumptionId);
		sb.append(", accountName='").append(accountName).append('\'');
		sb.append(", projectName='").append(projectName).append('\'');
		sb.append(", usageCredits=").append(usageCredits);
		sb.append(", overUsageCredits=").append(overUsageCredits);
		sb.append(", usageUnits=").append(usageUnits);
		sb.append(", overUsageUnits=").append(overUsageUnits);
		sb.append(", consumptionCost=").append(consumptionCost);
		sb.append(", version=").append(version);
		sb.append(", serviceName='").append(serviceName).append('\'');
		sb.append(", parameter='").append(parameter).append('\'');
		sb.append(", creationDate=").append(creationDate);
		sb.append(", processed=").append(processed);
		sb.append(", billingMonth=").append(billingMonth);
		sb.append(", licenseId='").append(licenseId).append('\'');
		sb.append(", slotStartTime=").append(slotStartTime);
		sb.append(", slotEndTime=").append(slotEndTime);
		sb.append(", lastUpdatedTime=").append(lastUpdatedTime);
		sb.append('}');
		return sb.toString();
	}
}
