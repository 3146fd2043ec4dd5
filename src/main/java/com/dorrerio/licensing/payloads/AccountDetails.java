/*
 * Request body describing an account: account and project names, a subscription type, customer and
 * payment details, and the list of attached services. Bean Validation checks it when a caller asks
 * for validation. Null fields are left out when it is written to JSON, but subscriptionType is a
 * primitive and so is always written.
 */
package com.dorrerio.licensing.payloads;

import com.dorrerio.licensing.customValidation.SubscriptionTypeValidation;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonInclude(JsonInclude.Include.NON_NULL) 
public class AccountDetails {
  
  @NotNull(message = "Account name must not be null.")
  @Size(min = 2, max = 256, message = "The Account Name must be between {min} and {max}")
  private String accountName;
  @NotNull(message = "Project name must not be null.")
  @Size(min = 2, max = 256, message = "The Project Name must be between {min} and {max}")
  private String projectName;
 
  @SubscriptionTypeValidation
  private short subscriptionType;
  private CustomerDetails customerDetails;
  @NotNull(message = "Service/Parameters are not attached with Account Handler.")
  private List<ServicesDetails> servicesDetails;
  
  /**
   * Optional and unvalidated; a null value is omitted from the JSON output.
   */
  private PaymentDetails paymentDetails;
  
  public String getAccountName()
  {
    return accountName;
  }
  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }
  public String getProjectName()
  {
    return projectName;
  }
  public void setProjectName(String projectName)
  {
    this.projectName = projectName;
  }
  public List<ServicesDetails> getServicesDetails()
  {
    return servicesDetails;
  }
  public void setServicesDetails(List<ServicesDetails> servicesDetails)
  {
    this.servicesDetails = servicesDetails;
  }
  public short getSubscriptionType()
  {
    return subscriptionType;
  }
  public void setSubscriptionType(short subscriptionType)
  {
    this.subscriptionType = subscriptionType;
  }
  public CustomerDetails getCustomerDetails()
  {
    return customerDetails;
  }
  public void setCustomerDetails(CustomerDetails customerDetails)
  {
    this.customerDetails = customerDetails;
  }
  public PaymentDetails getPaymentDetails()
  {
    return paymentDetails;
  }
  public void setPaymentDetails(PaymentDetails paymentDetails)
  {
    this.paymentDetails = paymentDetails;
  }
}
