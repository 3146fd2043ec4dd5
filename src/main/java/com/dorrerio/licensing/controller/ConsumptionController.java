/*
 * Exposes two POST endpoints under /cr/consumption. The feed endpoint validates the body, takes
 * the account and project from a Base64 secret key and hands the enriched FeedDetails to
 * ConsumptionService, returning that service's ResponseEntity unchanged. The usage endpoint checks
 * its request by hand and wraps the result of AggregatedConsumptionService in a success
 * ResponsePayload. Both report bad input by throwing CustomValidation rather than building an
 * error body, so the HTTP answer for those cases comes from whatever handles that exception.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.exceptions.CustomValidation;
import com.dorrerio.licensing.payloads.FeedDetails;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.payloads.UsageRequestDetails;
import com.dorrerio.licensing.payloads.UsageResponseDetails;
import com.dorrerio.licensing.services.AggregatedConsumptionService;
import com.dorrerio.licensing.services.ConsumptionService;
import com.dorrerio.licensing.util.CommonUtility;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cr/consumption")
public class ConsumptionController {

  private static final Logger logger = LogManager.getLogger(ConsumptionController.class);

  @Autowired
  ConsumptionService consumptionService;

  @Autowired
  AggregatedConsumptionService aggregatedConsumptionService;

  // over here we will receive the consumption details and push them to the
  // consumption service
  @PostMapping("/feed")
  public ResponseEntity<ResponsePayload> feed(@Valid @RequestBody FeedDetails feedDetails, BindingResult bindingResult) {

    logger.trace("Consumption feed request initiated.");

    // Stays null if collecting the messages fails, in which case CustomValidation is thrown with a
    // null message.
    String error = null;

    // Declaring bindingResult next to the @Valid body stops Spring from rejecting the request on
    // its own, so this block decides the outcome. Any failed constraint on FeedDetails ends the
    // request here.
    if (bindingResult != null && bindingResult.hasErrors()) {

      logger.error("Consumption feed request having validation issues");

      try {

        // join all the error messages into one string
        error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage()).collect(Collectors.joining(", "));

      } catch (Exception e) {

        logger.error("Exception occurred while feeding: {}.", e);

      }

      // Thrown whether or not the messages could be joined, so invalid feeds never reach the
      // service.
      throw new CustomValidation(error);

    }

    // decode the secret key and obtain account name and project name

    List<String> secretKeyList = Arrays.asList(CommonUtility.decodeFromBase64(feedDetails.getSecretKey()).split("\\$"));

    // The decoded key is split on a literal '$', escaped because split takes a regex. For example,
    // 'acct$proj' gives ['acct','proj'], while 'acct' or 'acct$' gives a single element, since
    // trailing empty strings are dropped, and is rejected here. Segments after the second are
    // ignored.
    if (secretKeyList.size() < 2) {
      throw new CustomValidation("Invalid Secret Key : It should be Base64 of account$project");
    }

    logger.debug("Account: {}, Project: {}.", secretKeyList.get(0), secretKeyList.get(1));

    // The parsed names overwrite any account and project sent in the body, so the service only
    // sees values taken from the key.
    feedDetails.setAccountName(secretKeyList.get(0));
    feedDetails.setProjectName(secretKeyList.get(1));

    // The service builds the whole response, status code included, and it is passed back as is.
    ResponseEntity<ResponsePayload> feed = consumptionService.pushFeed(feedDetails);

    logger.debug("Consumption feed: {}.", feed);

    return feed;

  }

  // over here we will receive the usage details based on the granularity
  // here all the mandatory checks
  @CrossOrigin(origins = "*")
  @PostMapping("/getUsageBasedOnGranularity")
  public ResponseEntity<ResponsePayload> getUsageBasedOnGranularity(
      @RequestBody UsageRequestDetails usageRequestDetails) {

    // All four names must be non-null and the frequency must lie within 0 to 4 inclusive. For
    // example, a frequency of 5 or a null parameter fails. Empty strings pass, since only null is
    // tested, and no bean validation runs on this body.
    if (usageRequestDetails.getAccountName() != null && usageRequestDetails.getProjectName() != null
        && usageRequestDetails.getServiceName() != null && usageRequestDetails.getParameter() != null
        && usageRequestDetails.getFrequency() >= 0 && usageRequestDetails.getFrequency() <= 4) {

      logger.trace("Account: {}, Project: {}, Service Name: {}, Parameter: {}, Frequency: {}.",
          usageRequestDetails.getAccountName(), usageRequestDetails.getProjectName(),
          usageRequestDetails.getServiceName(), usageRequestDetails.getParameter(), usageRequestDetails.getFrequency());

      // fetch the usage and cost details from the aggregated consumption service

      UsageResponseDetails usageResponseDetails = aggregatedConsumptionService
          .getUsageAndCostBasedOnFrequency(usageRequestDetails);

      // The service result is dereferenced here, so it must not be null.
      logger.debug("Usages: {}, Cost: {}, Timestamp: {}.", usageResponseDetails.getUsages(),
          usageResponseDetails.getCosting(), usageResponseDetails.getTimestamps());

      // framing the response payload

      ResponsePayload response = new ResponsePayload();

      StatusDetails status = new StatusDetails();

      // The single result becomes a one-element list in the payload data.
      response.setData(Arrays.asList(usageResponseDetails));
      status.setStatus("success");
      // The status code in the body mirrors the HTTP status returned below.
      status.setStatusCode(HttpStatus.OK.value());
      response.setStatus(status);

      logger.info("Usage and Cost fetched successfully.");

      // return normal flow

      return new ResponseEntity<>(response, HttpStatus.OK);

    } else {

      // Reached for any null field or an out-of-range frequency. The message does not say which
      // check failed.
      logger.error("Mandatory fields are missing to get usage and cost based on granularity.");

      // model validation exception

      throw new CustomValidation(
          "Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");

    }

  }

}
