/*
 * Unchecked exception that CustomExceptionHandler maps to a 400 Bad Request error payload.
 */
package com.dorrerio.licensing.exceptions;

public class CustomValidation extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public CustomValidation(String message)
  {
    super(message);
  }
}
