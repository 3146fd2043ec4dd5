/*
 * Unchecked exception that CustomExceptionHandler answers with HTTP 400 and body code 500.
 */
package com.dorrerio.licensing.exceptions;

public class InvalidToken extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public InvalidToken(String message)
  {
    super(message);
  }
}
