/*
 * Reports the outcome of a request, or of one item within it, as a status word, an HTTP code and a
 * message. NON_NULL omits a null status or message, but statusCode always appears.
 */
package com.dorrerio.licensing.payloads;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Status of a response or of one item in it: a word such as success or error, the HTTP code and
 * a message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatusDetails {

  private String status;

  /**
   * Holds the HTTP code, such as 400, and stays 0 until it is set.
   */
  private int statusCode;

  private String message;

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("StatusDetails{");
    sb.append("status='").append(status).append('\'');
    sb.append(", statusCode=").append(statusCode);
    sb.append(", message='").append(message).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
