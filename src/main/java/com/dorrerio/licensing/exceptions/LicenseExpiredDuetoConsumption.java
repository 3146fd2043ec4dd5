/*
 * Unchecked exception answered with HTTP 500 and body status code 1001
 * (LICENSE_EXPIRED_VIA_CONSUMPTION_ERRORCODE).
 */
package com.dorrerio.licensing.exceptions;

public class LicenseExpiredDuetoConsumption extends RuntimeException  {

  private static final long serialVersionUID = 1L;

  public LicenseExpiredDuetoConsumption(String message) {
        super(message);
    }
}
