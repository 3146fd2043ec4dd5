/*
 * Customer reference used inside AccountDetails. accountId has no constraint and is 0 when absent.
 * ppCustomerId is rejected by @NotEmpty when null or "", but a blank value such as " " passes.
 * toString yields, for example, CustomerDetails{accountId=5, ppCustomerId='abc'}.
 */
package com.dorrerio.licensing.payloads;

import javax.validation.constraints.NotEmpty;

public class CustomerDetails {
  
  private long accountId;
  
  @NotEmpty(message = "ppCustomerId is required.")
  private String ppCustomerId;

  public long getAccountId()
  {
    return accountId;
  }

  public void setAccountId(long accountId)
  {
    this.accountId = accountId;
  }

  public String getPpCustomerId()
  {
    return ppCustomerId;
  }

  public void setPpCustomerId(String ppCustomerId)
  {
    this.ppCustomerId = ppCustomerId;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("CustomerDetails{");
    sb.append("accountId=").append(accountId);
    sb.append(", ppCustomerId='").append(ppCustomerId).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
