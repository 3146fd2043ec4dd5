/*
 * Unchecked exception that CustomExceptionHandler answers with a 406 Not Acceptable error payload.
 */
package com.dorrerio.licensing.exceptions;

public class AlreadyExists extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public AlreadyExists(String message)
  {
    super(message);
  }
}
