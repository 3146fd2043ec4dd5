/*
 * Unchecked exception answered with HTTP 500 and body status code 1000
 * (LICENSE_EXPIRED_VIA_ENDDATE_ERRORCODE).
 */
package com.dorrerio.licensing.exceptions;

public class LicenseExpiredDuetoEndDate extends RuntimeException  {

  private static final long serialVersionUID = 1L;

  public LicenseExpiredDuetoEndDate(String message) {
        super(message);
    }
}
