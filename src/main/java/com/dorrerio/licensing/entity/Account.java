/*
 * JPA entity holding one customer account: the required names and email, an optional billing
 * email, a postal address, an external customer id, a subscription code and the next invoice
 * period. When Bean Validation runs, it rejects empty names or email and any subscription code
 * outside 0 to 2. Jackson leaves out null fields when it writes an Account. Every field is plain
 * state behind a getter and setter, and the persistence provider assigns the id.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.customValidation.SubscriptionTypeValidation;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotEmpty;

/**
 * <p/>
 * Account information of AccountName,projectName,ppCustomerId. <br>
 * There might be multiple accounts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class Account 
{

  /**
   * The address fields carry no constraints, so they may be null, and then Jackson leaves them out
   * of the JSON because of NON_NULL.
   */
  private String city;



  private String postalCode;

  private String state;

  private String country;

  private String addressLine2;

  private String addressLine1;

  /**
   * The persistence provider assigns this on persist. Because it is a primitive long, it reads 0
   * until then.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private long id;

  /**
   * NotEmpty rejects both null and "", which is stricter than the NotNull used on names in
   * AccountLicenseAssociation.
   */
  @NotEmpty(message = "saasAccountName is required.")
  private String saasAccountName;

  @NotEmpty(message = "saasProjectName is required.")
  private String saasProjectName;

  @NotEmpty(message = "Email is required.")
  private String saasEmail;

  /**
   * Only saasEmail is required; the billing email may be null or empty.
   */
  private String saasBillingEmail;

  private String ppCustomerId;

  /**
   * Type of subscription by customer.<br>
   * Possible values are: <br>
   * 0 - For Free Trial <br>
   * 1 - For Pro Plan <br>
   * 2 - For Enterprise
   */
  @SubscriptionTypeValidation
  private short subscriptionType;

  /**
   * Stored as a plain string column; nothing in this class parses or checks its content.
   */
  private String accountDetailsJson;

  /**
   * Next Invoice start date.
   */
  private long nextInvoiceFromDate;

  /**
   * Next Invoice end date.
   */
  private long nextInvoiceToDate;


  public String getSaasBillingEmail() {
    return saasBillingEmail;
  }

  public void setSaasBillingEmail(String saasBillingEmail) {
    this.saasBillingEmail = saasBillingEmail;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getAddressLine2() {
    return addressLine2;
  }

  public void setAddressLine2(String addressLine2) {
    this.addressLine2 = addressLine2;
  }

  public String getAddressLine1() {
    return addressLine1;
  }

  public void setAddressLine1(String addressLine1) {
    this.addressLine1 = addressLine1;
  }

  public String getAccountDetailsJson() {
    return accountDetailsJson;
  }

  public void setAccountDetailsJson(String accountDetailsJson) {
    this.accountDetailsJson = accountDetailsJson;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }



  /**
   * JPA needs a no-argument constructor so it can create the entity when it loads a row.
   */
  public Account() {
  }

  public String getSaasAccountName() {
    return saasAccountName;
  }

  public void setSaasAccountName(String saasAccountName) {
    this.saasAccountName = saasAccountName;
  }

  public String getSaasProjectName() {
    return saasProjectName;
  }

  public void setSaasProjectName(String saasProjectName) {
    this.saasProjectName = saasProjectName;
  }

  public String getSaasEmail() {
    return saasEmail;
  }

  public void setSaasEmail(String saasEmail) {
    this.saasEmail = saasEmail;
  }

  public String getPpCustomerId() {
    return ppCustomerId;
  }

  public void setPpCustomerId(String ppCustomerId) {
    this.ppCustomerId = ppCustomerId;
  }

  public short getSubscriptionType() {
    return subscriptionType;
  }

  /**
   * This setter does no range check. A value such as 5 is caught only when the
   * SubscriptionTypeValidation constraint is evaluated.
   */
  public void setSubscriptionType(short subscriptionType) {
    this.subscriptionType = subscriptionType;
  }

  public long getNextInvoiceFromDate() {
    return nextInvoiceFromDate;
  }

  /**
   * The from and to dates are bare longs set separately; this class keeps no order or unit between
   * them.
   */
  public void setNextInvoiceFromDate(long nextInvoiceFromDate) {
    this.nextInvoiceFromDate = nextInvoiceFromDate;
  }

  public long getNextInvoiceToDate() {
    return nextInvoiceToDate;
  }

  public void setNextInvoiceToDate(long nextInvoiceToDate) {
    this.nextInvoiceToDate = nextInvoiceToDate;
  }

  /**
   * Prints all sixteen fields, including the emails and the address, so anything that logs an
   * Account also writes those values out.
   */
  @Override
  public String toString() {
    return "Account{" +
            "id=" + id +
            ", saasAccountName='" + saasAccountName + '\'' +
            ", saasProjectName='" + saasProjectName + '\'' +
            ", saasEmail='" + saasEmail + '\'' +
            ", saasBillingEmail='" + saasBillingEmail + '\'' +
            ", ppCustomerId='" + ppCustomerId + '\'' +
            ", subscriptionType=" + subscriptionType +
            ", accountDetailsJson='" + accountDetailsJson + '\'' +
            ", nextInvoiceFromDate=" + nextInvoiceFromDate +
            ", nextInvoiceToDate=" + nextInvoiceToDate +
            ", addressLine1='" + addressLine1 + '\'' +
            ", addressLine2='" + addressLine2 + '\'' +
            ", country='" + country + '\'' +
            ", state='" + state + '\'' +
            ", postalCode='" + postalCode + '\'' +
            ", city='" + city + '\'' +
            '}';
  }
}
