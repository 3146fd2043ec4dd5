/*
 * Exposes REST endpoints under /cr/subscription to register, list, summarise and update
 * subscription templates, and hands all storage and lookups to SubscriptionTemplateService and,
 * for plan lists, to PlanTemplateService. Each handler checks its input, calls the services, and
 * on success wraps the result in a ResponsePayload whose data is always a list and whose
 * StatusDetails repeats the HTTP code of the reply. Failures are signalled by throwing
 * CustomValidation, AlreadyExists or NotFound rather than by returning an error ResponseEntity.
 * Service name plus parameter together act as the key that finds a template, both when checking
 * for duplicates on registration and when locating the record to update.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.entity.PlanTemplate;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.exceptions.AlreadyExists;
import com.dorrerio.licensing.exceptions.CustomValidation;
import com.dorrerio.licensing.exceptions.NotFound;
import com.dorrerio.licensing.payloads.CountryDetails;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.payloads.SubscriptionSummary;
import com.dorrerio.licensing.payloads.SubscriptionTemplateRoot;
import com.dorrerio.licensing.services.PlanTemplateService;
import com.dorrerio.licensing.services.SubscriptionTemplateService;
import com.dorrerio.licensing.util.TokenManagement;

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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cr/subscription")
public class SubscriptionTemplateController {

    private static final Logger logger = LogManager.getLogger(SubscriptionTemplateController.class);
    /**
     * Both services are filled in by Spring field injection, and the controller keeps no other
     * state, so concurrent requests share nothing but these two beans.
     */
    @Autowired
    PlanTemplateService planTemplateService;
    @Autowired
    SubscriptionTemplateService subscriptionTemplateService;

    /**
     * Creates a template in three steps: bean validation of the body, a duplicate check on service
     * name plus parameter, then a save. The saved object is echoed back with 201.
     */
    @PostMapping("/registration")
    public ResponseEntity<ResponsePayload> registration(@Valid @RequestBody SubscriptionTemplate subscriptionTemplate, BindingResult bindingResult) {
        String error = null;
        // Because a BindingResult follows the @Valid body, Spring records validation failures here
        // instead of rejecting the request itself, so this block is what turns them into a single
        // CustomValidation.
        if (bindingResult != null && bindingResult.hasErrors()) {
            try {
                // Joins every default message with a comma, so errors "name required" and "type
                // invalid" become "name required, type invalid". If extraction throws, error stays
                // null and the exception below is built with a null message.
                error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage()).collect(Collectors.joining(", "));
            } catch (Exception e) {
                logger.error("Exception occurred while extracting the validation errors in subscription template registration: {}.", e);
            }
            logger.error("Validation error occurred while doing subscription template registration.");
            throw new CustomValidation(error);
        }
        logger.trace("Creation of the registration.");
        // The duplicate check reuses the same lookup that the update endpoint uses to find its
        // target, so both treat the service name plus parameter pair as the identity of a
        // template.
        SubscriptionTemplate subscriptionTemplateFetched = subscriptionTemplateService.getSubscriptionTemplateByServiceNameAndParameter(subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter());
        // String.equals is case-sensitive, so a record returned by the lookup that differs only in
        // letter case does not count as a duplicate, and a new template is saved.
        if (subscriptionTemplateFetched != null && subscriptionTemplateFetched.getServiceName().equals(subscriptionTemplate.getServiceName()) && subscriptionTemplateFetched.getParameter().equals(subscriptionTemplate.getParameter())) {
            logger.debug("No subscription template found for service name: {} and parameter: {}.", subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter());
            throw new AlreadyExists("Data already exists in the system.");
        }
        // The creation date is always set on the server just before saving, overwriting any
        // creationDate sent in the request body.
        subscriptionTemplate.setCreationDate(TokenManagement.getCurrentTimeStamp());
        subscriptionTemplateService.saveTemplateSubscription(subscriptionTemplate);
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        // Even a single template is wrapped in a one-element list, so clients always read data as
        // an array.
        response.setData(Arrays.asList(subscriptionTemplate));
        status.setStatus("success");
        status.setStatusCode(HttpStatus.CREATED.value());
        response.setStatus(status);
        logger.debug("Subscription template is saved successfully | service name: {}, parameter: {}, operation type: {}.", subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter(), subscriptionTemplate.getOperationType());
        return new ResponseEntity<>(response, HttpStatus.CREATED);
    }

    /**
     * Returns every summary for an account across all projects. It passes null as the project to
     * the same service method that the account-and-project endpoint calls with a real project
     * name.
     */
    @CrossOrigin(origins = "*")
    @GetMapping("/getSubscriptionSummary/{account}")
    @ResponseBody
    public ResponseEntity<ResponsePayload> getSubscriptionsSummaryBasedOnAccount(@PathVariable("account") String account) {
        List<SubscriptionSummary> subscriptionSummaryList = null;
        if (account == null) {
            logger.error("Validation error occurred while doing subscription template registration.");
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        logger.trace("Get the subscription summary in account.");
        subscriptionSummaryList = subscriptionTemplateService.getSubscriptionsSummary(account, null);
        // Only a null result leads to NotFound here. An empty list passes this check and is
        // returned with 200 and an empty data array.
        if (subscriptionSummaryList != null) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(subscriptionSummaryList);
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Subscription summary fetched successfully | Account Name: {}.", account);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        logger.error("No subscription summary found for account name: {}.", account);
        throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
    }

    /**
     * Narrows the summary to one project inside the account. Both path segments are required to
     * reach this mapping.
     */
    @CrossOrigin(origins = "*")
    @GetMapping("/getSubscriptionSummary/{account}/{project}")
    @ResponseBody
    public ResponseEntity<ResponsePayload> getSubscriptionsSummaryBasedOnAccountNameAndProjectName(@PathVariable("account") String account, @PathVariable("project") String project) {
        List<SubscriptionSummary> subscriptionSummaryList = null;
        if (account == null || project == null) {
            logger.error("Mandatory parameters are missing while fetching subscription summary based on account and project.");
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        logger.trace("Get the subscription summary in account and project.");
        subscriptionSummaryList = subscriptionTemplateService.getSubscriptionsSummary(account, project);
        // Unlike the account-only endpoint, an empty list is also treated as nothing found and
        // raises NotFound.
        if (subscriptionSummaryList != null && !subscriptionSummaryList.isEmpty()) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(subscriptionSummaryList);
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Subscription summary fetched successfully | Account Name: {}, Project: {}.", account, project);
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        logger.error("No subscription summary found for account name: {} and project: {}.", account, project);
        throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
    }

    /**
     * Despite its name, this handler returns one SubscriptionTemplateRoot that bundles all plans,
     * the templates for the given subscription type, and the country list, so a client can fill a
     * selection screen with a single call.
     */
    @CrossOrigin(origins = "*")
    @GetMapping("/getSubscriptionTemplates/{subscriptionType}")
    @ResponseBody
    public ResponseEntity<ResponsePayload> getSubscriptionsSummary(@PathVariable("subscriptionType") int subscriptionType) {
        List<PlanTemplate> planTemplateList = null;
        List<SubscriptionTemplate> subscriptionTemplateList = null;
        List<CountryDetails> countryDetailsList = null;
        if (subscriptionType < 0 && subscriptionType > 2) {
            logger.error("Invalid subscription type while getting subscription summary.");
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        logger.trace("Get the subscription template in subscription type.");
        // Plans are not filtered by subscription type; every plan template is included whatever
        // type was requested.
        planTemplateList = planTemplateService.getAll();
        // The int is narrowed to short, which keeps only the low 16 bits, so a path value of 65537
        // is queried as type 1.
        subscriptionTemplateList = subscriptionTemplateService.getSubscriptionsTemplatesBySubscriptionType((short)subscriptionType);
        countryDetailsList = subscriptionTemplateService.getCountryDetailsList();
        SubscriptionTemplateRoot subscriptionTemplateRoot = new SubscriptionTemplateRoot();
        subscriptionTemplateRoot.setPlans(planTemplateList);
        subscriptionTemplateRoot.setSubscriptions(subscriptionTemplateList);
        subscriptionTemplateRoot.setCountries(countryDetailsList);        
        // Countries may be empty without failing the request. An empty subscriptions list or an
        // empty plans list makes the whole response NotFound.
        if (subscriptionTemplateRoot.getSubscriptions().isEmpty() || subscriptionTemplateRoot.getPlans().isEmpty()) {
            logger.error("No subscription summary found for subscription type: {}.", subscriptionType);
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        // The bundle is a single object, so it becomes the only element of the data list rather
        // than its fields being flattened into data.
        response.setData(Arrays.asList(subscriptionTemplateRoot));
        status.setStatus("success");
        status.setStatusCode(HttpStatus.OK.value());
        response.setStatus(status);
        logger.debug("Subscription summary fetched successfully | Subscription Type: {}.", subscriptionType);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns every stored template exactly as getAllSubscriptionTemplates yields it; this method
     * applies no filtering.
     */
    @CrossOrigin(origins = "*")
    @GetMapping("/fetch")
    public ResponseEntity<ResponsePayload> getSubscriptionTemplate(
        @RequestParam(required = false, name = "parameter") String parameter,
        @RequestParam(required = false, name = "serviceName") String serviceName) {
        List<SubscriptionTemplate> subscriptionDetailsList = null;
        logger.trace("Get the subscription template in entity.");
        subscriptionDetailsList = subscriptionTemplateService.getAllSubscriptionTemplates();
        // A null result and an empty result are treated the same and both raise NotFound, so a
        // successful reply always carries at least one template.
        if (subscriptionDetailsList == null || subscriptionDetailsList.isEmpty()) {
            logger.debug("No Subscription Template Found.");
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        response.setData(subscriptionDetailsList);
        status.setStatus("success");
        status.setStatusCode(HttpStatus.OK.value());
        response.setStatus(status);
        logger.debug("Subscription template successfully fetched.");
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @DeleteMapping("/delete")
    public ResponseEntity<ResponsePayload> deleteScriptionTemplate(@RequestBody SubscriptionTemplate subscriptionTemplate) {
        logger.trace("Delete the subscription template in entity.");
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        response.setData(null);
        status.setStatus("not implemented");
        status.setStatusCode(HttpStatus.NOT_IMPLEMENTED.value());
        response.setStatus(status);
        logger.debug("Delete the subscription template: {}.", response);
        return new ResponseEntity<>(response, HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Partially updates an existing template. The service name plus parameter in the body locate
     * the record, and only renewal type and description can change.
     */
    @PutMapping("/update")
    public ResponseEntity<ResponsePayload> updateSubscriptionTemplate(@RequestBody SubscriptionTemplate subscriptionTemplate) {
        // There is no @Valid on this body, so the two key fields are checked by hand. Both are
        // needed because together they identify the record to update.
        if (subscriptionTemplate.getParameter() == null || subscriptionTemplate.getServiceName() == null) {
            logger.error("Missing mandatory parameters to update subscription template.");
            throw new CustomValidation("Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
        }
        logger.trace("Update the subscription template in entity.");
        SubscriptionTemplate toBeUpdated = subscriptionTemplateService.getSubscriptionTemplateByServiceNameAndParameter(subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter());
        if (toBeUpdated == null) {
            logger.error("No Subscription Template Found for Service Name: {} and Parameter: {}.", subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter());
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
        // A field is copied only when it is non-null, so sending null or omitting it keeps the
        // stored value. This also means neither field can be cleared through this endpoint. All
        // other fields in the body are ignored.
        if (subscriptionTemplate.getRenewalType() != null) {
            toBeUpdated.setRenewalType(subscriptionTemplate.getRenewalType());
        }
        if (subscriptionTemplate.getDescription() != null) {
            toBeUpdated.setDescription(subscriptionTemplate.getDescription());
        }
        // The fetched entity is persisted after the changes, so every field the body did not touch
        // keeps its stored value.
        subscriptionTemplateService.updateSubscriptionTemplateID(toBeUpdated);
        logger.debug("Updated the subscription template.");
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        // The reply carries the merged, stored entity rather than the request body, so clients see
        // the values that were actually saved.
        response.setData(Arrays.asList(toBeUpdated));
        status.setStatus("success");
        status.setStatusCode(HttpStatus.OK.value());
        response.setStatus(status);
        logger.info("Subscription template updated successfully for service name: {} and parameter: {}.", subscriptionTemplate.getServiceName(), subscriptionTemplate.getParameter());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

}
