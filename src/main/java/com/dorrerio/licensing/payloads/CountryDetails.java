/*
 * Holds one country entry as read from country.json: its name, its code and its tax settings.
 * Unlike the other payloads it has no @JsonInclude, so a null country or countryCode is written as
 * null rather than dropped.
 */
package com.dorrerio.licensing.payloads;

/**
 * A country of country.json: whether tax is automatic, whether a state is needed, and the tax
 * rate.
 */
public class CountryDetails {

  private String country;

  private String countryCode;

  private boolean automaticTax;

  private boolean stateNeeded;

  /**
   * A double that is 0.0 when the entry does not give it.
   */
  private double tax;

  public String getCountry()
  {
    return country;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public String getCountryCode()
  {
    return countryCode;
  }

  public void setCountryCode(String countryCode)
  {
    this.countryCode = countryCode;
  }

  public boolean isAutomaticTax()
  {
    return automaticTax;
  }

  public void setAutomaticTax(boolean automaticTax)
  {
    this.automaticTax = automaticTax;
  }

  public boolean isStateNeeded()
  {
    return stateNeeded;
  }

  public void setStateNeeded(boolean stateNeeded)
  {
    this.stateNeeded = stateNeeded;
  }

  public double getTax()
  {
    return tax;
  }

  public void setTax(double tax)
  {
    this.tax = tax;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("CountryDetails{");
    sb.append("country='").append(country).append('\'');
    sb.append(", countryCode='").append(countryCode).append('\'');
    sb.append(", automaticTax=").append(automaticTax);
    sb.append(", stateNeeded=").append(stateNeeded);
    sb.append(", tax=").append(tax);
    sb.append('}');
    return sb.toString();
  }
}
