/*
 * Turns exceptions thrown while handling web requests into JSON error envelopes. Each handler
 * builds a ResponsePayload with null data and a StatusDetails holding the exception message, the
 * status word "error" and a numeric code, then returns it with an HTTP status. As
 * @ControllerAdvice it applies across controllers, and Spring picks the handler whose declared
 * exception type is closest to the thrown one, so the typed handlers win over handle(Exception).
 * Extending ResponseEntityExceptionHandler sends Spring MVC's own exceptions, such as a failed
 * @Valid body check, through the base class, which then calls the overridden
 * handleMethodArgumentNotValid.
 */
package com.dorrerio.licensing.exceptions;

import com.dorrerio.licensing.payloads.ErrorConstants;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;

import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class CustomExceptionHandler extends ResponseEntityExceptionHandler
{
  /**
   * Sends 400 both as the body code and as the HTTP status; the message is whatever text the
   * thrower passed to CustomValidation.
   */
  @ExceptionHandler(CustomValidation.class)
  public ResponseEntity<Object> subscriptionValidation(CustomValidation ex, WebRequest request)
  {
    ResponsePayload response = new ResponsePayload();

    StatusDetails status = new StatusDetails();
    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.BAD_REQUEST.value());

    response.setStatus(status);

    return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
  }

  /**
   * Sends 409 Conflict both in the body's statusCode and as the HTTP status.
   */
  @ExceptionHandler(AlreadyBinded.class)
  public ResponseEntity<Object> validatingBindServices(AlreadyBinded ex, WebRequest request)
  {
    ResponsePayload response = new ResponsePayload();
    StatusDetails status = new StatusDetails();

    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.CONFLICT.value());

    response.setStatus(status);
    return new ResponseEntity(response, HttpStatus.CONFLICT);
  }

  /**
   * The body's statusCode is set to 500 while the ResponseEntity carries HTTP 400; the two values
   * are set independently, so changing one does not change the other.
   */
  @ExceptionHandler(InvalidToken.class)
  public ResponseEntity<Object> inValidToken(InvalidToken ex, WebRequest request)
  {
    ResponsePayload errResponse = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    errResponse.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
    errResponse.setStatus(status);
    return new ResponseEntity(errResponse, HttpStatus.BAD_REQUEST);
  }
  
  /**
   * Catch-all for exceptions that no more specific handler matches, including those from the base
   * class's list. The NullPointerException branch and the general path both produce body code 500
   * with HTTP 400. The message is the raw getMessage() text, which is null for exceptions created
   * without one.
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<Object> handle(Exception ex, HttpServletRequest request, HttpServletResponse response)
  {
    if (ex instanceof NullPointerException){
      ResponsePayload errResponse = new ResponsePayload();
      StatusDetails status = new StatusDetails();
      errResponse.setData(null);
      status.setMessage(ex.getMessage());
      status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
      status.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
      errResponse.setStatus(status);
      return new ResponseEntity(errResponse, HttpStatus.BAD_REQUEST);
    }
    ResponsePayload errResponse = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    errResponse.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
    errResponse.setStatus(status);
    return new ResponseEntity(errResponse, HttpStatus.BAD_REQUEST);
  }
  
  /**
   * Sends 406 Not Acceptable both in the body and as the HTTP status.
   */
  @ExceptionHandler(AlreadyExists.class)
  public ResponseEntity<Object> subscriptionAlreadyExists(AlreadyExists ex, WebRequest request)
  {
    ResponsePayload response = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.NOT_ACCEPTABLE.value());
    response.setStatus(status);

    return new ResponseEntity(response, HttpStatus.NOT_ACCEPTABLE);
  }

  /**
   * Sends 404 Not Found both in the body and as the HTTP status.
   */
  @ExceptionHandler(NotFound.class)
  public ResponseEntity<Object> subscriptionNotFound(NotFound ex, WebRequest request)
  {
    ResponsePayload response = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(HttpStatus.NOT_FOUND.value());
    response.setStatus(status);

    return new ResponseEntity(response, HttpStatus.NOT_FOUND);
  }

  /**
   * The signature must match the base class's method exactly; otherwise this becomes an ordinary
   * method and the base class's default response is used instead. The headers and status offered
   * by the base class are ignored, and 400 is always returned.
   */
  public ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers, HttpStatus status, WebRequest request)
  {
    String error = "";
    try
    {
      // Joins the default message of every field and object error with ", ". For example, two
      // failed constraints give "Account name must not be null., Project name must not be null.".
      error = ex.getBindingResult().getAllErrors().stream().map(x -> x.getDefaultMessage()).collect(Collectors.joining(", "));
    }
    catch (Exception e)
    {
      // fall back to an empty message
    }

    ResponsePayload response = new ResponsePayload();
    StatusDetails myStatus = new StatusDetails();
    response.setData(null);
    myStatus.setMessage(error);
    myStatus.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    myStatus.setStatusCode(HttpStatus.BAD_REQUEST.value());
    response.setStatus(myStatus);

    return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
  }

  /**
   * The body carries custom code 1001 from ErrorConstants instead of an HTTP code, while the HTTP
   * status is 500.
   */
  @ExceptionHandler(LicenseExpiredDuetoConsumption.class)
  public ResponseEntity<Object> licenseExpiredDuetoConsumption(LicenseExpiredDuetoConsumption ex, WebRequest request)
  {
    ResponsePayload response = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(ErrorConstants.LICENSE_EXPIRED_VIA_CONSUMPTION_ERRORCODE);
    response.setStatus(status);

    return new ResponseEntity(response, HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * The body carries custom code 1000 from ErrorConstants, while the HTTP status is 500.
   */
  @ExceptionHandler(LicenseExpiredDuetoEndDate.class)
  public ResponseEntity<Object> licenseExpiredDuetoEndDate(LicenseExpiredDuetoEndDate ex, WebRequest request) {

    ResponsePayload response = new ResponsePayload();
    StatusDetails status = new StatusDetails();
    response.setData(null);
    status.setMessage(ex.getMessage());
    status.setStatus(ErrorConstants.ERROR_FAILURE_MSG);
    status.setStatusCode(ErrorConstants.LICENSE_EXPIRED_VIA_ENDDATE_ERRORCODE);
    response.setStatus(status);

    return new ResponseEntity(response, HttpStatus.INTERNAL_SERVER_ERROR);
  }
}
