/*
 * Request body listing the services whose license subscriptions are to be cancelled. @NotEmpty
 * rejects both a null and an empty list, and toString embeds the list's own toString output.
 */
package com.dorrerio.licensing.payloads;

import java.util.List;

import javax.validation.constraints.NotEmpty;

public class CancelLicenseSubscriptionDetails
{
  @NotEmpty(message = "licenseDetailsList must not be empty.")
  List<ServicesDetails> licenseDetailsList;

  public List<ServicesDetails> getLicenseDetailsList()
  {
    return licenseDetailsList;
  }

  public void setLicenseDetailsList(List<ServicesDetails> licenseDetailsList)
  {
    this.licenseDetailsList = licenseDetailsList;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("CancelLicenseSubscriptionDetails{");
    sb.append("licenseDetailsList=").append(licenseDetailsList);
    sb.append('}');
    return sb.toString();
  }
}
