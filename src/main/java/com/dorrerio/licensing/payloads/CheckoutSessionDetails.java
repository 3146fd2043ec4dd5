/*
 * One object serves both directions. A request fills customerId, successUrl and cancelUrl, and the
 * answer fills sessionId and sessionUrl. NON_NULL hides whichever half is unset, so an answer can
 * carry only the session fields.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Checkout session request (customer and return URLs) and its answer (session id and URL).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckoutSessionDetails {

  private String customerId;

  /**
   * successUrl and cancelUrl are the return addresses handed on with the checkout request.
   */
  private String successUrl;

  private String cancelUrl;

  private String sessionId;

  private String sessionUrl;

  public String getCustomerId()
  {
    return customerId;
  }

  public void setCustomerId(String customerId)
  {
    this.customerId = customerId;
  }

  public String getSuccessUrl()
  {
    return successUrl;
  }

  public void setSuccessUrl(String successUrl)
  {
    this.successUrl = successUrl;
  }

  public String getCancelUrl()
  {
    return cancelUrl;
  }

  public void setCancelUrl(String cancelUrl)
  {
    this.cancelUrl = cancelUrl;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  public String getSessionUrl()
  {
    return sessionUrl;
  }

  public void setSessionUrl(String sessionUrl)
  {
    this.sessionUrl = sessionUrl;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("CheckoutSessionDetails{");
    sb.append("customerId='").append(customerId).append('\'');
    sb.append(", successUrl='").append(successUrl).append('\'');
    sb.append(", cancelUrl='").append(cancelUrl).append('\'');
    sb.append(", sessionId='").append(sessionId).append('\'');
    sb.append(", sessionUrl='").append(sessionUrl).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
