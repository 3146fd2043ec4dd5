/*
 * Carries the fields of a usage-series request: the account, project, service and parameter names
 * that pick one series, plus a frequency. The usage-series test posts JSON with exactly these
 * property names to the granularity endpoint, once for each frequency from 0 to 4.
 */
package com.dorrerio.licensing.payloads;

/**
 * Request for a usage series of one service and parameter; frequency is 0 to 4.
 */
public class UsageRequestDetails {

  private String accountName;

  private String projectName;

  private String serviceName;

  private String parameter;

  /**
   * A primitive, so an instance whose setter was never called holds 0 here, never null.
   */
  private short frequency;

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

  public short getFrequency()
  {
    return frequency;
  }

  public void setFrequency(short frequency)
  {
    this.frequency = frequency;
  }

  /**
   * Strings are quoted and frequency is not, e.g. accountName='a', ..., frequency=2; a null name
   * prints as null inside the quotes, since StringBuilder appends null as that text.
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("UsageRequestDetails{");
    sb.append("accountName='").append(accountName).append('\'');
    sb.append(", projectName='").append(projectName).append('\'');
    sb.append(", serviceName='").append(serviceName).append('\'');
    sb.append(", parameter='").append(parameter).append('\'');
    sb.append(", frequency=").append(frequency);
    sb.append('}');
    return sb.toString();
  }
}
