/*
 * JPA entity that ties an account name and a project name to a license id. It links to one Account
 * and to a list of LicenseDetails, and both are loaded eagerly. When Bean Validation runs, it
 * keeps the three identifying strings within 2 to 256 characters and keeps the subscription,
 * payment and plan codes within their validators' ranges. Saving an association also persists or
 * merges its Account and every LicenseDetails in the list.
 */
package com.dorrerio.licensing.entity;

import com.dorrerio.licensing.customValidation.PaymentModeValidation;
import com.dorrerio.licensing.customValidation.PlanTypeValidation;
import com.dorrerio.licensing.customValidation.SubscriptionTypeValidation;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * <p/>
 * Association information of AccountName,projectName and crLicenseId. : There might be multiple accounts.
 * And each account might have multiple project and each project must have its single crLicenseID.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
public class AccountLicenseAssociation 
{

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private long associationId;

  /**
   * NotNull is needed beside Size, because Size treats null as valid. With both, null fails
   * NotNull and a one-character name fails the minimum of 2.
   */
  @NotNull(message = "Account name must not be null.")
  @Size(min = 2, max = 256, message = "The Account Name must be between {min} and {max}")
  private String accountName;

  @NotNull(message = "Project name must not be null.")
  @Size(min = 2, max = 256, message = "The Project Name must be between {min} and {max}")
  private String projectName;

  @NotNull(message = "crLicenseID must not be null.")
  @Size(min = 2, max = 256, message = "The crLicenseID must be between {min} and {max}")
  private String crLicenseId;

  /**
   * Every cascade but REMOVE, so deleting an association keeps its Account, which other
   * associations may still reference. EAGER loads the Account with every association.
   */
  @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn
  private Account account;

  /**
   * The constructor sets registrationDate, but renewLicenseDate stays 0 until its setter is
   * called.
   */
  private long registrationDate;

  private long renewLicenseDate;

  /**
   * Starts at 1 when the entity is built with the no-argument constructor, and it is saved as 1
   * unless it is set. The full constructor takes the status as an argument instead.
   */
  private short accountStatus = 1;

  private String description;

  /**
   * SubscriptionTypeValidator passes only 0 to 2.
   */
  @SubscriptionTypeValidation
  private short subscriptionType;

  /**
   * Checked by PaymentModeValidator, so only 0 or 1 pass.
   */
  @PaymentModeValidation
  private short paymentMode;

  /**
   * PlanTypeValidator passes only 0 or 1.
   */
  @PlanTypeValidation
  private short planType;

  /**
   * CascadeType.ALL includes REMOVE, so deleting the association also deletes its LicenseDetails.
   * With no mappedBy or join column, JPA maps this unidirectional list through a join table by
   * default.
   */
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
  private List<LicenseDetails> licenseDetails;

  private String accountLicenseAssociationJson;

  public AccountLicenseAssociation() 
  {
  }

  /**
   * Constraint annotations on constructor parameters apply only when method validation intercepts
   * the call; a plain new call does not check them.
   */
  public AccountLicenseAssociation(@NotNull @Size(min = 2, max = 256, message = "The accountName must be between {min} and {max}") String accountName,
      @NotNull @Size(min = 2, max = 256, message = "The projectName must be between {min} and {max}") String projectName,
      @NotNull @Size(min = 2, max = 256, message = "The crLicenseID must be between {min} and {max}") String crLicenseId,
      long registrationDate, short accountStatus, String description, List<LicenseDetails> licenseDetails) 
  {

    // The account, renewLicenseDate, the three codes and the JSON string keep their defaults here,
    // null or 0. A code of 0 still passes all three code validators.
    this.accountName = accountName;
    this.projectName = projectName;
    this.crLicenseId = crLicenseId;
    this.registrationDate = registrationDate;
    this.accountStatus = accountStatus;
    this.description = description;
    // Keeps the caller's list reference as it is, so later changes to that list show up in this
    // entity.
    this.licenseDetails = licenseDetails;

  }

  public List<LicenseDetails> getLicenseDetails() {
    return licenseDetails;
  }

  public void setLicenseDetails(List<LicenseDetails> licenseDetails) {
    this.licenseDetails = licenseDetails;
  }

  public long getAssociationId() {
    return associationId;
  }

  public void setAssociationId(long associationId) {
    this.associationId = associationId;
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

  public String getCrLicenseId() {
    return crLicenseId;
  }

  public void setCrLicenseId(String crLicenseId) {
    this.crLicenseId = crLicenseId;
  }

  public Account getAccount() {
    return account;
  }

  public void setAccount(Account account) {
    this.account = account;
  }

  public long getRenewLicenseDate() {
    return renewLicenseDate;
  }

  public void setRenewLicenseDate(long renewLicenseDate) {
    this.renewLicenseDate = renewLicenseDate;
  }

  public long getRegistrationDate() {
    return registrationDate;
  }

  public void setRegistrationDate(long registrationDate) {
    this.registrationDate = registrationDate;
  }

  public short getAccountStatus() {
    return accountStatus;
  }

  public void setAccountStatus(short accountStatus) {
    this.accountStatus = accountStatus;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public short getPaymentMode() {
    return paymentMode;
  }

  public void setPaymentMode(short paymentMode) {
    this.paymentMode = paymentMode;
  }

  public short getPlanType() {
    return planType;
  }

  public void setPlanType(short planType) {
    this.planType = planType;
  }

  public short getSubscriptionType() {
    return subscriptionType;
  }

  public void setSubscriptionType(short subscriptionType) {
    this.subscriptionType = subscriptionType;
  }

  public String getAccountLicenseAssociationJson() {
    return accountLicenseAssociationJson;
  }

  public void setAccountLicenseAssociationJson(String accountLicenseAssociationJson) {
    this.accountLicenseAssociationJson = accountLicenseAssociationJson;
  }

  /**
   * The output embeds account.toString() and every LicenseDetails, so its length grows with the
   * size of the list.
   */
  @Override
  public String toString() {
    return "AccountLicenseAssociation [associationId=" + associationId + ", accountName=" + accountName + ", projectName="
            + projectName + ", crLicenseId=" + crLicenseId + ", ppLicenseId=" + "ppLicenseId, accountDetails="
            + account + ", registrationDate=" + registrationDate + ", accountStatus=" + accountStatus + ", description="
            + description + ", paymentMode=" + paymentMode + ", planType=" + planType + ", licenseDetails=" + licenseDetails
            + ", accountLicenseAssociationJson=" + accountLicenseAssociationJson + "]";
  }
}
