/*
 * Unchecked exception that CustomExceptionHandler turns into a 409 Conflict error payload.
 */
package com.dorrerio.licensing.exceptions;

public class AlreadyBinded extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public AlreadyBinded(String message)
  {
    super(message);
  }
}
