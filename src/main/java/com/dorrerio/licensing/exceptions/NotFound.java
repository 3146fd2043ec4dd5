/*
 * Unchecked exception that CustomExceptionHandler maps to a 404 Not Found error payload.
 */
package com.dorrerio.licensing.exceptions;

public class NotFound extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public NotFound(String message)
  {
    super(message);
  }
}
