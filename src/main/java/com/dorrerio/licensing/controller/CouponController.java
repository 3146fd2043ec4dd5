/*
 * Serves coupon creation, listing, update and deletion, plus account-level list, search, apply and
 * remove, under /cr. Every operation is delegated to CouponService, and the result is wrapped in a
 * ResponsePayload with a StatusDetails. Create, update and delete let exceptions escape, so their
 * error answer comes from exception handling outside this class. List, account lookup, search,
 * apply and remove catch everything and answer 400 themselves. Update, apply and remove receive a
 * map from the service that carries its own StatusDetails under the key statusDetails; the
 * controller moves that entry into the response status and returns the rest of the map as the
 * single data element.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.entity.Coupon;
import com.dorrerio.licensing.exceptions.CustomValidation;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.services.CouponService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("cr")
public class CouponController {

  private static final Logger logger = LogManager.getLogger(CouponController.class);

  @Autowired
  CouponService couponService;

  // over here we will get the coupon payload and return the created coupon

  @PostMapping("/coupons")
  public ResponseEntity<ResponsePayload> createCoupon(@Valid @RequestBody Coupon coupon, BindingResult bindingResult)
      throws Exception {

    logger.trace("Coupon create request | coupon: {}.", coupon);

    // Stays null if joining the messages fails, so CustomValidation may get a null message.
    String error = null;

    // Failed constraints on the @Valid Coupon are joined with ', ' into one message. For example,
    // two violations yield 'msgA, msgB', which is then thrown as CustomValidation.
    if (bindingResult != null && bindingResult.hasErrors()) {

      logger.error("Create coupon request having validation issues");

      try {

        // join all the error messages into one string
        error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage()).collect(Collectors.joining(", "));

      } catch (Exception e) {

        logger.error("Exception occurred while creating coupon: {}.", e);

      }

      throw new CustomValidation(error);

    }

    // coupon service creates the coupon

    try {

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // The object returned by createCoupon, not the request body, is what goes back. The response
      // therefore reflects whatever the service produced.
      response.setData(Arrays.asList(couponService.createCoupon(coupon)));
      status.setStatus("success");
      status.setStatusCode(HttpStatus.CREATED.value());
      status.setMessage("Coupon created successfully.");
      response.setStatus(status);

      // Both the HTTP status and the body status are 201 on success.
      return new ResponseEntity<>(response, HttpStatus.CREATED);

    } catch (Exception e) {

      // Logged and rethrown unchanged, so the original exception type still reaches its handler.
      logger.error("Exception occurred while creating coupon: {}.", e);

      // rethrow the exception as it is, so that its handler answers

      throw e;

    }

  }

  @GetMapping("/coupons")
  public ResponseEntity<ResponsePayload> getCoupons() {

    logger.trace("Get coupon request | coupon: {}.");

    try {

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // The list from listCoupons is set directly as data, without further wrapping.
      response.setData(couponService.listCoupons());
      status.setStatus("success");
      status.setStatusCode(HttpStatus.OK.value());
      status.setMessage("Coupons fetched successfully.");
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      // Any failure while listing becomes a 400 built here rather than an escaped exception.
      logger.error("Exception occurred while get coupons: {}.", e);

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      status.setStatus("error");
      status.setStatusCode(HttpStatus.BAD_REQUEST.value());
      // The failure reason is sent to the client in the message. The account, search, apply and
      // remove endpoints below set no message on their error status.
      status.setMessage("Unable to fetch coupons due to: " + e.getMessage());
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);

    }

  }

  /**
   * deactivate is optional; when the parameter is absent, Spring binds the primitive boolean as
   * false. The coupon to change is chosen by the path id, passed to the service alongside the
   * validated body.
   */
  @PostMapping("/coupons/{couponId}/update")
  public ResponseEntity<ResponsePayload> updateCoupon(@PathVariable("couponId") long couponId,
      @RequestParam(value = "deactivate", required = false) boolean deactivate, @Valid @RequestBody Coupon coupon,
      BindingResult bindingResult) throws Exception {

    logger.trace("Update coupon request | coupon: {}.", coupon);

    String error = null;

    if (bindingResult != null && bindingResult.hasErrors()) {

      logger.error("Create coupon request having validation issues");

      try {

        // join all the error messages into one string
        error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage()).collect(Collectors.joining(", "));

      } catch (Exception e) {

        logger.error("Exception occurred while creating coupon: {}.", e);

      }
      throw new CustomValidation(error);
    }

    try {

      // update the coupon details

      ResponsePayload response = new ResponsePayload();

      // The service returns the outcome and its own StatusDetails together in one map.
      Map<String, Object> result = couponService.updateCoupon(coupon, couponId, deactivate);

      // The status is read before its entry is removed so that it is not duplicated in data.
      // remove needs a mutable map; an immutable one would throw and land in the catch below.
      StatusDetails status = (StatusDetails) result.get("statusDetails");
      result.remove("statusDetails");

      response.setData(Collections.singletonList(result));
      response.setStatus(status);

      // The HTTP status is always 202 on this path, whatever code the service put into
      // StatusDetails, so the body status and HTTP status can differ.
      return new ResponseEntity<>(response, HttpStatus.ACCEPTED);

    } catch (Exception e) {

      // Rewrapping in a plain Exception keeps only the message, so any handler sees a generic
      // Exception instead of the original type.
      logger.error("Exception occurred while creating coupon: {}.", e);

      // rethrow the exception with its message

      throw new Exception(e.getMessage());

    }

  }

  // over here we will delete the details by coupon id
  @GetMapping("/coupons/{couponId}/delete")
  public ResponseEntity<ResponsePayload> deleteCoupon(@PathVariable("couponId") long couponId) throws Exception {

    logger.trace("Coupon delete request.");

    try {

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // The service's delete result becomes the only element of data.
      response.setData(Collections.singletonList(couponService.deleteCoupon(couponId)));

      status.setStatus("success");
      status.setStatusCode(HttpStatus.OK.value());
      status.setMessage("Coupon deleted successfully.");
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      // As in update, only the message of the failure survives the rethrow.
      logger.error("Exception occurred while creating coupon: {}.", e);

      // rethrow the exception with its message

      throw new Exception(e.getMessage());

    }

  }

  // over here we will fetch the coupon details which are assigned to account
  @GetMapping("/coupons/accounts/{accountId}")
  public ResponseEntity<ResponsePayload> getCouponsForAccount(@PathVariable("accountId") long accountId) {

    try {

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // accountId is bound as a primitive long from the path, so a non-numeric segment fails
      // binding before this method runs.
      response.setData(couponService.listCouponsOfAccount(accountId));
      status.setStatus("success");
      status.setStatusCode(HttpStatus.OK.value());
      status.setMessage("Account coupon fetched successfully.");
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      // The account id and exception are logged. The client receives only a bare 400.
      logger.error("Exception occurred while get coupons of account: {} | {}.", accountId, e);

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      status.setStatus("error");
      status.setStatusCode(HttpStatus.BAD_REQUEST.value());
      // Data is left unset and no message is given, unlike the error answer of getCoupons.
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);

    }

  }

  // over here we will search the assigned coupon to the account
  @GetMapping("/coupons/accounts/{accountId}/search")
  public ResponseEntity<ResponsePayload> searchCouponsForAccount(@PathVariable("accountId") long accountId,
      @RequestParam("query") String query) {

    try {

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // query is a required parameter; a request without it is rejected by Spring before this
      // method runs. Note the argument order: query first, then accountId.
      response.setData(couponService.searchCouponByNameOfAccount(query, accountId));
      status.setStatus("success");
      status.setStatusCode(HttpStatus.OK.value());
      status.setMessage("Account coupon searched successfully.");
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      logger.error("Exception occurred while searching coupons of account: {} for query: {} | {}.", accountId, query, e);

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      status.setStatus("error");
      status.setStatusCode(HttpStatus.BAD_REQUEST.value());
      // The same bare 400 is used for every search failure, so a missing account and a bad query
      // look alike to the client.
      response.setStatus(status);

      return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);

    }

  }

  // over here we apply the coupon to the account for the given amount
  @GetMapping("/coupons/accounts/{accountId}/apply")
  public ResponseEntity<ResponsePayload> applyCoupon(@PathVariable("accountId") long accountId,
      @RequestParam("couponId") long couponId, @RequestParam("amount") double amount) {

    try {

      ResponsePayload response = new ResponsePayload();

      // amount is passed straight through without a range check here, so zero or negative values
      // reach the service.
      Map<String, Object> result = couponService.applyCouponOnAccount(couponId, accountId, amount);

      // The status is lifted out of the result map exactly as in update, with the same need for a
      // mutable map.
      StatusDetails status = (StatusDetails) result.get("statusDetails");
      result.remove("statusDetails");

      response.setData(Collections.singletonList(result));
      response.setStatus(status);

      // Answers 200 even when the service's StatusDetails reports a failure. Only a thrown
      // exception turns into 400.
      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      logger.error("Exception occurred while applying coupon of account: {} | {}.", accountId, e);

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      status.setStatus("error");
      status.setStatusCode(HttpStatus.BAD_REQUEST.value());
      response.setStatus(status);

      // Every exception, including a failed cast of the statusDetails entry, ends in this 400.
      return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);

    }

  }

  // over here we will remove the coupon
  @GetMapping("/coupons/accounts/{accountId}/remove")
  public ResponseEntity<ResponsePayload> removeCoupon(@PathVariable("accountId") long accountId,
      @RequestParam("couponId") long couponId) {

    try {

      ResponsePayload response = new ResponsePayload();

      // Follows the apply flow: the service returns its status inside the result map.
      Map<String, Object> result = couponService.removeCouponFromAccount(couponId, accountId);

      StatusDetails status = (StatusDetails) result.get("statusDetails");
      result.remove("statusDetails");

      response.setData(Collections.singletonList(result));
      response.setStatus(status);

      // As with apply, the HTTP status is 200 regardless of the status code inside the body.
      return new ResponseEntity<>(response, HttpStatus.OK);

    } catch (Exception e) {

      logger.error("Exception occurred while removing coupon of account: {} | {}.", accountId, e);

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      status.setStatus("error");
      status.setStatusCode(HttpStatus.BAD_REQUEST.value());
      response.setStatus(status);

      // Data stays unset on failure, and the exception detail appears only in the log.
      return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);

    }

  }

}
