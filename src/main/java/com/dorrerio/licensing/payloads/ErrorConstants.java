/*
 * Shared message strings and numeric codes for API responses; the private constructor keeps the
 * class a static holder.
 */
package com.dorrerio.licensing.payloads;

public class ErrorConstants
{
  private ErrorConstants()
  {
    // constants holder, not meant to be instantiated
  }

  public static final String VALIDATION_FAILED = "Validation failed";
  public static final String VALIDATION_SUCCESS = "Validation success";
  public static final String SUCCESS_MSG = "success";
  /**
   * The status word that every handler in CustomExceptionHandler puts into StatusDetails.
   */
  public static final String ERROR_FAILURE_MSG = "error";
  public static final String ERR_ALREADY_EXISTS = "Data already exists in the system.";
  /**
   * Contains the literal placeholders <Parameter>, <ProductName> and <SubscriptionType>. Nothing
   * here fills them in, so users of this constant must substitute them.
   */
  public static final String ERR_NOTFOUND = "The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.";
  public static final String ERR_VALIDATION_MANDATORY = "Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.";
  /**
   * These two are body-level codes sent in StatusDetails.statusCode alongside HTTP 500. They are
   * kept at 1000 and above so they cannot be confused with HTTP status values.
   */
  public static final int LICENSE_EXPIRED_VIA_ENDDATE_ERRORCODE = 1000;
  public static final int LICENSE_EXPIRED_VIA_CONSUMPTION_ERRORCODE = 1001;
  public static final String ALREADY_BINDED = "Already bind with other service.";
  public static final String NOT_IMPLEMENTED = "not implemented";
  public static final String ERR_PRODUCTDETAILS_MANDATORY = "Service Details are mandatory. Please ensure that the service details are correctly added into the list";
  public static final String NOT_AVAILABLE_IN_TEMPLATE="Validation failed: The requested Service and parameter is not available in the system.";
  public static final String NOT_AVAILABLE_IN_PRICING="Sorry, pricing information is not available for the specified product, subscription, or parameter.";
  public static final String UNIT_NOT_VALID="Error: The unit count provided is invalid.";

}
