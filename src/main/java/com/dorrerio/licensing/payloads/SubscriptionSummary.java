/*
 * Flat read model for one license subscription. It holds service, parameter and license model
 * names, project details, start and expiry as long values, threshold, usage and over-usage as
 * doubles, and short-coded subscription type, plan type, payment mode and license status. There is
 * no logic or validation: each accessor reads or writes one field directly.
 */
package com.dorrerio.licensing.payloads;

public class SubscriptionSummary{
    private String serviceName;
    private String parameter;
    private String licenseModel;

    private String projectName;
    private String description;
    private String environment;

    /**
     * The short codes here and below are not interpreted in this class; they stay 0 when unset.
     */
    private short subscriptionType;

    /**
     * Raw long numbers; this class applies no unit or time-zone conversion.
     */
    private long start;
    private long expiry;

    /**
     * This is a double here, while ConsumptionDetails holds threshold as a long. Copying from a
     * long widens exactly, but copying back truncates, so 10.7 becomes 10.
     */
    private double threshold;
    private double usage;
    /**
     * Stored independently: nothing here derives it from usage and threshold.
     */
    private double overUsage;

    /**
     * Kept as a String, unlike the numeric codes below it.
     */
    private String licenseId;
    private short planType;
    private short paymentMode;
    private short licenseStatus;
    
    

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

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getEnvironment() {
      return environment;
    }

    public void setEnvironment(String environment) {
      this.environment = environment;
    }

    public long getStart() {
      return start;
    }

    public void setStart(long start) {
      this.start = start;
    }

    public long getExpiry() {
      return expiry;
    }

    public void setExpiry(long expiry) {
      this.expiry = expiry;
    }

    public double getThreshold() {
      return threshold;
    }

    public void setThreshold(double threshold) {
      this.threshold = threshold;
    }

    public double getUsage() {
      return usage;
    }

    public void setUsage(double usage) {
      this.usage = usage;
    }

    public double getOverUsage() {
      return overUsage;
    }

    public void setOverUsage(double overUsage) {
      this.overUsage = overUsage;
    }

    public String getLicenseId() {
      return licenseId;
    }

    public void setLicenseId(String licenseId) {
      this.licenseId = licenseId;
    }

    public String getServiceName() {
      return serviceName;
    }

    public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
    }

    public String getProjectName() {
      return projectName;
    }

    public void setProjectName(String projectName) {
      this.projectName = projectName;
    }

    public short getSubscriptionType() {
      return subscriptionType;
    }

    public void setSubscriptionType(short subscriptionType) {
      this.subscriptionType = subscriptionType;
    }

    public short getPlanType() {
      return planType;
    }

    public void setPlanType(short planType) {
      this.planType = planType;
    }

    public short getPaymentMode() {
      return paymentMode;
    }

    public void setPaymentMode(short paymentMode) {
      this.paymentMode = paymentMode;
    }

    public short getLicenseStatus() {
      return licenseStatus;
    }

    public void setLicenseStatus(short licenseStatus) {
      this.licenseStatus = licenseStatus;
    }
    

   
}
