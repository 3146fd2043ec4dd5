/*
 * One shape serves two uses. The four-argument constructor fills serviceName, parameter, units and
 * policyId for a registration line. The other fields (license id, gateway template and price ids,
 * description, currency, unit price and add-on flag) are set for an invoice line. NON_NULL drops
 * the unset strings, while units, policyId, unitPrice and addOn always appear.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One service and parameter of a registration, or one line of an invoice.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServicesDetails {

  private String serviceName;

  private String parameter;

  private long units;

  private long policyId;

  private String crLicenseId;

  private String ppTemplateId;

  private String description;

  private String currency;

  private String ppPriceId;

  private double unitPrice;

  private boolean addOn;

  /**
   * Jackson uses this no-argument constructor and then fills the fields through the setters.
   */
  public ServicesDetails()
  {
  }

  /**
   * Leaves every other field at null, 0.0 or false, and they must be set separately when the line
   * is priced.
   */
  public ServicesDetails(String serviceName, String parameter, long units, long policyId)
  {
    this.serviceName = serviceName;
    this.parameter = parameter;
    this.units = units;
    this.policyId = policyId;
  }

  public String getServiceName()
  {
    return serviceName;
  }

  public void setServiceName(String serviceName)
  {
    this.serviceName = serviceName;
  }

  public String getParameter()
  {
    return parameter;
  }

  public void setParameter(String parameter)
  {
    this.parameter = parameter;
  }

  public long getUnits()
  {
    return units;
  }

  public void setUnits(long units)
  {
    this.units = units;
  }

  public long getPolicyId()
  {
    return policyId;
  }

  public void setPolicyId(long policyId)
  {
    this.policyId = policyId;
  }

  public String getCrLicenseId()
  {
    return crLicenseId;
  }

  public void setCrLicenseId(String crLicenseId)
  {
    this.crLicenseId = crLicenseId;
  }

  public String getPpTemplateId()
  {
    return ppTemplateId;
  }

  public void setPpTemplateId(String ppTemplateId)
  {
    this.ppTemplateId = ppTemplateId;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getCurrency()
  {
    return currency;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public String getPpPriceId()
  {
    return ppPriceId;
  }

  public void setPpPriceId(String ppPriceId)
  {
    this.ppPriceId = ppPriceId;
  }

  public double getUnitPrice()
  {
    return unitPrice;
  }

  public void setUnitPrice(double unitPrice)
  {
    this.unitPrice = unitPrice;
  }

  public boolean isAddOn()
  {
    return addOn;
  }

  public void setAddOn(boolean addOn)
  {
    this.addOn = addOn;
  }

  @Override
  public String toString()
  {
    // Prints all fields, so a registration line shows null for each invoice-only string.
    final StringBuilder sb = new StringBuilder("ServicesDetails{");
    sb.append("serviceName='").append(serviceName).append('\'');
    sb.append(", parameter='").append(parameter).append('\'');
    sb.append(", units=").append(units);
    sb.append(", policyId=").append(policyId);
    sb.append(", crLicenseId='").append(crLicenseId).append('\'');
    sb.append(", ppTemplateId='").append(ppTemplateId).append('\'');
    sb.append(", description='").append(description).append('\'');
    sb.append(", currency='").append(currency).append('\'');
    sb.append(", ppPriceId='").append(ppPriceId).append('\'');
    sb.append(", unitPrice=").append(unitPrice);
    sb.append(", addOn=").append(addOn);
    sb.append('}');
    return sb.toString();
  }
}
