/*
 * Exposes REST endpoints that read and change accounts, register license subscriptions, cancel
 * them, and serve cards, invoices and checkout sessions. All storage and payment work is delegated
 * to injected services. Most handlers first turn Bean Validation errors from BindingResult into
 * one CustomValidation, then call a service and wrap its result in a ResponsePayload whose
 * StatusDetails repeats the HTTP code. Registration is the only handler with much logic of its
 * own: it resolves the service list and the owning account, builds an AccountLicenseAssociation
 * with one priced LicenseDetails per service, and only then cancels any free trial and saves. The
 * controller keeps no per-request state; the injected services and the free trial length are
 * shared by all requests.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.DurationTypeEnum;
import com.dorrerio.licensing.enums.OverallAggregationTypeEnum;
import com.dorrerio.licensing.enums.PlanTypeEnum;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.exceptions.CustomValidation;
import com.dorrerio.licensing.exceptions.NotFound;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CancelLicenseSubscriptionDetails;
import com.dorrerio.licensing.payloads.CardDetails;
import com.dorrerio.licensing.payloads.CheckoutSessionDetails;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.services.AccountLicenseAssociationService;
import com.dorrerio.licensing.services.AccountService;
import com.dorrerio.licensing.services.InvoiceService;
import com.dorrerio.licensing.services.PaymentGatewayService;
import com.dorrerio.licensing.services.PricingService;
import com.dorrerio.licensing.services.SubscriptionTemplateService;
import com.dorrerio.licensing.util.CommonUtility;
import com.dorrerio.licensing.util.TokenManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both DELETE and POST are mapped to the delete path below, so the HTTP method alone decides
 * between the not-implemented stub and the real account deletion.
 */
@RestController
@RequestMapping("/cr/account/")
public class AccountLicenseAssociationController {

    private static final Logger logger = LogManager.getLogger(AccountLicenseAssociationController.class);

    /**
     * The services are field-injected and shared by every request; outside a Spring context these
     * fields stay null and every handler would fail on its first service call.
     */
    @Autowired
    AccountLicenseAssociationService accountLicenseAssociationService;
    @Autowired
    AccountService accountService;
    @Autowired
    SubscriptionTemplateService subscriptionTemplateService;

    @Autowired
    InvoiceService invoiceService;

    @Autowired
    PaymentGatewayService paymentGatewayService;
    
    @Autowired
    PricingService pricingService;

    /**
     * Number of days a free trial license runs; registration adds it to the current timestamp as
     * the end date, in place of the five-year default. Startup fails if the free-trial-days
     * property is missing or is not an integer.
     */
    @Value("${free-trial-days}")
    private int freeTrialDuration;

    /**
     * Passes the body to accountService.getAccountByAccPrjAndEmail and returns that single result.
     * Like the create and update handlers, it answers 201 Created, so clients must accept 201 for
     * this read.
     */
    @PostMapping("/getAccount")
    public ResponseEntity<ResponsePayload> getAccount(@Valid @RequestBody Account account, BindingResult bindingResult)
            throws Exception {
        String error = null;
        // Spring supplies a non-null BindingResult whenever it directly follows a @Valid
        // parameter, so this null check only matters for direct calls, such as from tests.
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in get account.");

                // If joining the messages fails, error stays null and the CustomValidation below
                // is thrown with a null message, so the request is still rejected.
                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while get account: {}.", e);
                }
                // Thrown before the try block, so it reaches the caller as a CustomValidation
                // rather than being rewrapped as a plain Exception below.
                throw new CustomValidation(error);
            }
        }

        try {
            // performs account getting logic.
            logger.trace("Fetching account details for account: {}.", account);
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            // Arrays.asList wraps the single result, so data is always a one-element list, holding
            // null if the service returns null.
            response.setData(
                    Arrays.asList(accountService.getAccountByAccPrjAndEmail(account)));

            logger.debug("Response from the get account: {}.", response);
            //make the status as success and 201 as status code.
            status.setStatus("success");
            // The code inside StatusDetails mirrors the ResponseEntity status; the two must be
            // changed together or the body and the HTTP status will disagree.
            status.setStatusCode(HttpStatus.CREATED.value());
            response.setStatus(status);

            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.CREATED);

        } catch (Exception e) {

            logger.error("Exception occured while get account: {}.", e);
            // Only the message survives: the original exception type and stack trace are replaced
            // by a plain Exception. Any handler keyed on NotFound or CustomValidation therefore no
            // longer matches errors raised inside the try.
            throw new Exception(e.getMessage());

        }

    }

    /*
     *  save individual account inside this API.
     */
    @PostMapping("/createAccount")
    public ResponseEntity<ResponsePayload> createAccount(@Valid @RequestBody Account account, BindingResult bindingResult)
            throws Exception {
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in account creation.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while account creation: {}.", e);
                }
                // Same validation path as getAccount: messages are joined with ", ". For example,
                // two failed constraints give "msg one, msg two".
                throw new CustomValidation(error);
            }
        }

        try {
            // performs account creation logic.
            logger.trace("Create the account: {}.", account);
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            // Whatever createAccount returns becomes the only list element of a 201 response;
            // errors from it pass through the catch below and lose their type.
            response.setData(
                    Arrays.asList(accountService.createAccount(account)));

            logger.debug("Response from the create account: {}.", response);
            //make the status as success and 201 as status code > it means account has been created.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.CREATED.value());
            response.setStatus(status);

            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.CREATED);

        } catch (Exception e) {

            logger.error("Exception occured while account creation : {}.", e);
            throw new Exception(e.getMessage());

        }

    }

    /**
     * Same shape as createAccount: the whole body goes to accountService.updateAccount, and the
     * response again uses 201 rather than 200.
     */
    @PostMapping("/updateAccount")
    public ResponseEntity<ResponsePayload> updateAccount(@Valid @RequestBody Account account, BindingResult bindingResult)
            throws Exception {
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in account updation.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while account updation: {}.", e);
                }
                throw new CustomValidation(error);
            }
        }

        try {
            // performs account updation logic.
            logger.trace("Update the account details in account: {}.", account);
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(
                    Arrays.asList(accountService.updateAccount(account)));

            logger.debug("Response from the updated account: {}.", response);
            //make the status as success and 201 as status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.CREATED.value());
            response.setStatus(status);

            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.CREATED);

        } catch (Exception e) {
            logger.error("Exception occured while updating account: {}.", e);
            throw new Exception(e.getMessage());

        }

    }

    /**
     * Checks inside the service loop run before any cancel or save call, so a single bad service
     * rejects the whole request before this method writes anything. Those checks sit outside the
     * try block, so NotFound and RuntimeException reach the caller with their own types.
     */
    @PostMapping("/registration")
    public ResponseEntity<ResponsePayload> registration(@Valid @RequestBody AccountDetails accountDetails, BindingResult bindingResult)
            throws Exception {
                String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in license registration.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while registration: {}.", e);
                }
                throw new CustomValidation(error);
            }
        }

        logger.trace("License registration initiated for Account: {} and Project: {}.",
                accountDetails.getAccountName(), accountDetails.getProjectName());
        // An empty or missing service list is allowed only for free trial; every other
        // subscription type must name its services.
        List<ServicesDetails> servicesDetailsList = accountDetails.getServicesDetails();
        //if free tier then fetch all cases come.
        if (servicesDetailsList == null || servicesDetailsList.isEmpty()) {
            // It means the service details list are empty.
            if (accountDetails.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal()) {
                logger.error(
                        "Error occurred while doing license registration, Service Details are empty [Service Details are mandatory. Please ensure that the service details are correctly added into the list]");
                // Example: a Pro request with no services ends here with NotFound, before any
                // account lookup.
                throw new NotFound(
                        "Service Details are mandatory. Please ensure that the service details are correctly added into the list");
            }
            // It means its free trial, fetch all data available with the subscription type free trial.
            logger.debug("Fetching all product available in free trial tier when service details list is empty.");
            // For free trial, the templates for that subscription type stand in for the request,
            // so all of them are registered.
            servicesDetailsList = subscriptionTemplateService.getAllServicesDetailsBySubscriptionType(accountDetails.getSubscriptionType());
        }
        
        /* Either use payment provider id as primary way for getting the account or through account id generated by controller otherwise create new account. */
        Account account = null;
        // getting the customer details from incoming payload.
        if (accountDetails.getCustomerDetails() != null) {
            // check whether customerId exist or not and fetch the account entity.
            if (accountDetails.getCustomerDetails().getPpCustomerId() != null) {
                account = accountService.getAccountByPPCustomerId(accountDetails.getCustomerDetails().getPpCustomerId());
            }
            // use account id to fetch account entity.
            else if (accountDetails.getCustomerDetails().getAccountId() > 0) {
                account = accountService.getAccount(accountDetails.getCustomerDetails().getAccountId());
            }
        }
        // When no lookup ran or a lookup found nothing, a blank Account is attached, so
        // registration goes ahead as a new account rather than failing.
        if (account == null) {
            account = new Account();
        }        
        /*  build the account license association for the account. */
        AccountLicenseAssociation accountLicenseAssociation = new AccountLicenseAssociation();
        accountLicenseAssociation.setAccountName(accountDetails.getAccountName());
        accountLicenseAssociation.setAccountStatus(AccountStatusEnum.ACTIVE.getVal());
        accountLicenseAssociation.setDescription("");
        // The license id is the account name, an underscore and the current epoch milliseconds;
        // for example, "alpha" at 1234567890123 gives "alpha_1234567890123". Every LicenseDetails
        // below copies this id.
        accountLicenseAssociation.setCrLicenseId(accountDetails.getAccountName() + "_" + System.currentTimeMillis());
        accountLicenseAssociation.setAccount(account);
        accountLicenseAssociation.setProjectName(accountDetails.getProjectName());
        // The registration timestamp is taken once here, while each license takes its own start
        // timestamp inside the loop.
        accountLicenseAssociation.setRegistrationDate(TokenManagement.getCurrentTimeStamp());
        logger.debug("Account license association in registration: {}.", accountLicenseAssociation);
        // fetch the planType and Payment Mode from the payload and inject inside account license association entity.
        if (accountDetails.getPaymentDetails() != null) {
            accountLicenseAssociation.setPlanType(accountDetails.getPaymentDetails().getPlanType());
            accountLicenseAssociation.setPaymentMode(accountDetails.getPaymentDetails().getPaymentMode());
        }
        accountLicenseAssociation.setSubscriptionType(accountDetails.getSubscriptionType());
        logger.debug("Account License Details | License Id: {}, Account: {}, Project: {}, Account Status: {}, Subscription Type: {}, Payment Mode: {}.", accountLicenseAssociation.getCrLicenseId(), accountLicenseAssociation.getAccountName(), accountLicenseAssociation.getProjectName(), accountLicenseAssociation.getAccountStatus(), accountLicenseAssociation.getSubscriptionType(), accountLicenseAssociation.getPaymentMode());
        // Built fully in memory and attached only after every service has passed, so the
        // association never holds a partial list.
        List<LicenseDetails> licenseDetails = new ArrayList<>();
        // Here iterate over services details list and get the information for each, do the mapping.
        for (ServicesDetails obj : servicesDetailsList) {
            PriceDetails priceDetailsObj = null;
            // Each service is matched to a template by service name and parameter; a missing
            // template stops the whole registration.
            SubscriptionTemplate subscriptionTemplateFetched = subscriptionTemplateService.getSubscriptionTemplateByServiceNameAndParameter(obj.getServiceName(), obj.getParameter());
            // if subscription template get came up as null, that means we don't have that service in our product.
            if(subscriptionTemplateFetched == null) {
                logger.error("Requested Services not available in subscription template.");
                throw new NotFound("Validation failed: The requested Service and parameter is not available in the system.");
            }
            // if the requested units are less than 1 then return not available in the system, because this is invalid case.
            if (obj.getUnits() < 1) {
                logger.error("Requested units are not available.");
                throw new NotFound("Error: The unit count provided is invalid.");
            }

            // fetch the price details for the policy, payment mode and subscription type.
            priceDetailsObj = pricingService.getPriceDetailsByPolicyPaymentModeAndSubscriptionType(subscriptionTemplateFetched, obj.getPolicyId(), accountLicenseAssociation.getPaymentMode(), accountLicenseAssociation.getSubscriptionType());
            // Here handle error if price details is null
            if(priceDetailsObj == null) {
                logger.error("Account registration failed due to not found the pricing data for: {}.", accountDetails.getAccountName());
                // Example: parameter "rows", service "reports" and subscription type 1 give "The
                // 'rows' feature of 'reports' is not available with your current subscription type
                // 'Pro'.".
                throw new RuntimeException("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.".replace("<Parameter>", obj.getParameter()).replaceFirst("<ProductName>", obj.getServiceName()).replaceFirst("<SubscriptionType>", getSubscriptionType(accountLicenseAssociation.getSubscriptionType())));
            }
            
            LicenseDetails licenseDetailObj = new LicenseDetails();
            licenseDetailObj.setTemplateId(subscriptionTemplateFetched.getTemplateId());
            licenseDetailObj.setParameter(obj.getParameter());
            licenseDetailObj.setLicenseModel(subscriptionTemplateFetched.getLicenseModel());
            licenseDetailObj.setCrLicenseId(accountLicenseAssociation.getCrLicenseId());
            // set license start and end date.
            licenseDetailObj.setLicenseEndDate(TokenManagement.addDurationInCurrentTimeStamp(DurationTypeEnum.YEAR.getVal(), 5));
            licenseDetailObj.setLicenseStartDate(TokenManagement.getCurrentTimeStamp());
            // Each license starts with the association's status, which is always ACTIVE at this
            // point.
            licenseDetailObj.setLicenseStatus(accountLicenseAssociation.getAccountStatus());
            licenseDetailObj.setServiceName(obj.getServiceName());
            licenseDetailObj.setOperationType(subscriptionTemplateFetched.getOperationType());
            // thresholdPerUnit is stored as credits per unit and is also multiplied by units to
            // get total credits below.
            licenseDetailObj.setCreditsPerUnit(subscriptionTemplateFetched.getThresholdPerUnit());
            // valueOf throws IllegalArgumentException unless the template's aggregation type text
            // exactly matches an OverallAggregationTypeEnum constant name, which aborts the
            // registration before anything is saved.
            licenseDetailObj.setOverallAggregationTypeEnum(OverallAggregationTypeEnum.valueOf(subscriptionTemplateFetched.getOverAllAggregationType()));
            logger.debug("License details object in registration: {}.", licenseDetailObj);
            // the subscription type can be one of [Enterprise, Pro or Free Trial].
            // if subscription type is Free trial then take the units from the price details and compute total credits, with the free trial end date.
            if (accountLicenseAssociation.getSubscriptionType() == SubscriptionTypeEnum.FREETRIAL.getVal()) {
                licenseDetailObj.setUnits(priceDetailsObj.getUnits());
                licenseDetailObj.setTotalCredits(priceDetailsObj.getUnits() * subscriptionTemplateFetched.getThresholdPerUnit());
                licenseDetailObj.setLicenseEndDate(TokenManagement.addDurationInCurrentTimeStamp(DurationTypeEnum.DAY.getVal(), freeTrialDuration));
            } // if plan type is Pay As You GO then units and credits are equal to -1;
            else if (accountLicenseAssociation.getPlanType() == PlanTypeEnum.PAY_AS_YOU_GO.getVal()) {
                licenseDetailObj.setUnits(-1L);
                licenseDetailObj.setTotalCredits(-1d);                
            } else {
                // here fetch data from the services details object which we get from the payload.
                licenseDetailObj.setUnits(obj.getUnits());
                licenseDetailObj.setTotalCredits(obj.getUnits() * subscriptionTemplateFetched.getThresholdPerUnit());
            }            
            licenseDetailObj.setPolicyId(obj.getPolicyId());
            // priceId always comes from the price lookup rather than the payload, so it matches
            // the mode and type used above.
            licenseDetailObj.setPriceId(priceDetailsObj.getPriceId());
            licenseDetailObj.setOperationType(subscriptionTemplateFetched.getOperationType());
            logger.debug("License Id: {}, Service Name: {}, Parameter: {}, PriceId: {}, License Status: {}, Operation Type: {}.", licenseDetailObj.getCrLicenseId(), licenseDetailObj.getServiceName(), licenseDetailObj.getParameter(), licenseDetailObj.getPriceId(), licenseDetailObj.getLicenseStatus(), licenseDetailObj.getOperationType());
            // adding entry.
            licenseDetails.add(licenseDetailObj);
        }
        logger.info("All the details are fetched successfully: {}.", licenseDetails);
        // Reached only when every service has a template, valid units and a price.
        accountLicenseAssociation.setLicenseDetails(licenseDetails);
        // save the details into the database.
        try {
            // first cancel account subscription to free trial if already and new data comes.
            if (accountDetails.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal()) {
                // cancel subscription logic over here.
                accountLicenseAssociationService.cancelFreeLicenseSubscription(accountLicenseAssociation.getAccountName(), accountLicenseAssociation.getProjectName(), licenseDetails);
            }
            // Both the raw request and the built association go to the service. If the cancel call
            // above succeeded and this one throws, nothing here reverses the cancel.
            accountLicenseAssociationService.saveAccountAndLicenseDetails(accountDetails, accountLicenseAssociation);
            logger.info("Account registration successfully done for Account: {} and Parameter: {}.",
                    accountDetails.getAccountName(), accountDetails.getProjectName());
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            // The response returns the in-memory association that was just passed to the save
            // call, including its generated license id.
            response.setData(
                    Arrays.asList(accountLicenseAssociation));
            // Setting status and status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.CREATED.value());
            response.setStatus(status);
            return new ResponseEntity<>(response, HttpStatus.CREATED);

        } catch (Exception e) {
            logger.error("Exception occured while License Registration: {}.", e);
            // Errors from the cancel and save calls lose their type here, unlike the validation
            // errors raised before the try.
            throw new Exception(e.getMessage());
        }

    }
    
    /**
     * Used only to fill the error message above. Codes 0, 1 and 2 map to labels, and any other
     * value falls back to "Free Trial", so the subscription type placeholder is always replaced.
     */
    private String getSubscriptionType (short subscriptionType) {
        String res = "";
        switch (subscriptionType) {
            case 0: res = "Free Trial"; break;
            case 1: res = "Pro"; break;
            case 2: res = "Enterprise"; break;
            default: res = "Free Trial"; break;
        }
        return res;
    }

    /**
     * Validation errors raise CustomValidation. Otherwise the answer is always HTTP 200, and only
     * the status string tells success from error, so clients must read the body.
     */
    @PostMapping("/cancelLicenseSubscription")
    public ResponseEntity<ResponsePayload> cancelLicenseSubscription (@Valid @RequestBody CancelLicenseSubscriptionDetails cancelLicenseSubscriptionDetails, BindingResult bindingResult) {
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in cancel license subscription.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while canceling license registration: {}.", e);
                }
                throw new CustomValidation(error);
            }
        }
        
        logger.trace("Cancel the subscription.");
        // There is no try block, so any exception from the service reaches the caller unchanged.
        boolean status = accountLicenseAssociationService.cancelLicenseSubscription(cancelLicenseSubscriptionDetails);
        ResponsePayload responsePayload = new ResponsePayload();
        StatusDetails statusDetails = new StatusDetails();
        
        statusDetails.setStatus(status?"success":"error");
        statusDetails.setStatusCode(HttpStatus.OK.value());
        responsePayload.setStatus(statusDetails);
        // This line is logged whether the service returned true or false.
        logger.info("License Subscription is successfully deleted.");
        return new ResponseEntity<>(responsePayload, HttpStatus.OK);
    }
    
    /**
     * Passes the validated body to accountService.getAccountCards and returns the card list itself
     * as data, not wrapped in another list.
     */
    @PostMapping("/getCards")
    public ResponseEntity<ResponsePayload> getAccountCards(@Valid @RequestBody Account account, BindingResult bindingResult)
            throws Exception {
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in getting cards.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while registration: {}.", e);
                }
                throw new CustomValidation(error);
            }
        }

        // performs the card fetching logic.
        logger.trace("Fetching the cards in account: {}.", account);
        List<CardDetails> cardDetailsList = accountService.getAccountCards(account);
        // Only a null list counts as missing; an empty list returns 200 with empty data.
        if (cardDetailsList != null) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(
                    cardDetailsList);

            logger.debug("Response of the getting the cards: {}.", response);
            //make the status as success and 200 as status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Customer Cards fetched Successfully: {}.", cardDetailsList);
            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.OK);

        } else {
            // The account, project and email from the request body are logged to identify which
            // lookup returned nothing.
            logger.error("Cards not available for account Name: {}, project Name: {} and email: {}.", account.getSaasAccountName(), account.getSaasProjectName(), account.getSaasEmail());
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
    }

    /*
     * Get the account information.
     */
    @GetMapping("/get")
    public ResponseEntity<ResponsePayload> getAccountInfo(@RequestParam(required = false, name = "accountName") String accountName,
            @RequestParam(required = false, name = "projectName") String projectName) {

        // Either parameter may be omitted, and only both missing is rejected; the service then
        // receives null for the absent one.
        List<AccountLicenseAssociation> accountLicenseAssociationList = null;
        // check if both null or not.
        if (accountName == null && projectName == null) {
            logger.error("Account Name and Project Name not provided to get the account info.");
            throw new CustomValidation("Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
        }

        //performs the account information fetching logic.
        logger.trace("Fetching the account information: {}.", accountLicenseAssociationList);
        // The arguments are project first and account second, the reverse of the request parameter
        // order.
        accountLicenseAssociationList = accountLicenseAssociationService.getProjectAndAccount(projectName, accountName);
        // Both null and empty results become NotFound here, unlike getCards, where an empty list
        // is a success.
        if (accountLicenseAssociationList != null && !accountLicenseAssociationList.isEmpty()) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(
                    accountLicenseAssociationList);

            //make the status as success and 200 as status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Account Info List fetched successfully | size: {}.",
                    accountLicenseAssociationList.size());
            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.OK);

        } else {
            logger.error("No License Account found for Account: {} and Project: {}.",
                    accountName, projectName);
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }

    }

    /**
     * DELETE on this path always answers 501 with null data and never reads the body; POST on the
     * same path performs the real account deletion further below.
     */
    @DeleteMapping("/delete")
    public ResponseEntity<ResponsePayload> deleteAccountInfo(@RequestBody AccountLicenseAssociation accountLicenseAssociation) {
        // deletion is not implemented yet.
        logger.trace("Delete the account information.");
        ResponsePayload response = new ResponsePayload();
        StatusDetails status = new StatusDetails();
        response.setData(
                null);

        status.setStatus("not implemented");
        status.setStatusCode(HttpStatus.NOT_IMPLEMENTED.value());
        response.setStatus(status);
        return new ResponseEntity<>(response, HttpStatus.NOT_IMPLEMENTED);

    }

    /**
     * Requires both names, unlike the GET lookup above, which accepts either one alone.
     */
    @PutMapping("/update")
    public ResponseEntity<ResponsePayload> updateAccountInfo(@RequestBody AccountLicenseAssociation accountLicenseAssociation) {

        // before update check if account name and project name is not null.
        List<AccountLicenseAssociation> accountLicenseAssociationList = null;
        // check if either one is null.
        if (accountLicenseAssociation.getAccountName() == null || accountLicenseAssociation.getProjectName() == null) {
            logger.error("Account Name and Project Name not provided to get the account info.");
            throw new CustomValidation("Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
        }

        // Same argument order as getAccountInfo: project name first, then account name.
        accountLicenseAssociationList = accountLicenseAssociationService.getProjectAndAccount(accountLicenseAssociation.getProjectName(), accountLicenseAssociation.getAccountName());
        if (accountLicenseAssociationList != null && !accountLicenseAssociationList.isEmpty()) {
            // With several matches, only index 0 is updated, so the result depends on the order
            // the service returns.
            AccountLicenseAssociation toBeUpdated = accountLicenseAssociationList.get(0);
            // only the description is taken over from the payload.
            if (accountLicenseAssociation.getDescription() != null) {
                toBeUpdated.setDescription(accountLicenseAssociation.getDescription());
            }
            logger.debug("Update account information: {}.",
                    accountLicenseAssociationService.updateAccountDetails(toBeUpdated));
            accountLicenseAssociationService.updateAccountDetails(toBeUpdated);
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            // The returned object is the stored association with the new description applied, not
            // the request body.
            response.setData(
                    Arrays.asList(toBeUpdated));
            // Setting status and status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Account Info List updated successfully | Account: {}, Project: {}, License Id: {}, Account Status: {}, Subscription Type: {}, Payment Mode: {}, Plan Type: {} [0: Pay As You Go | 1: Create your Own Plan].", toBeUpdated.getAccountName(), toBeUpdated.getProjectName(), toBeUpdated.getCrLicenseId(), toBeUpdated.getAccountStatus(), toBeUpdated.getSubscriptionType(), toBeUpdated.getPaymentMode(), toBeUpdated.getPlanType());
            return new ResponseEntity<>(response, HttpStatus.OK);

        } else {
            logger.error("No License Account found for Account: {} and Project: {}.",
                    accountLicenseAssociation.getAccountName(), accountLicenseAssociation.getProjectName());
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
    }

    /**
     * The service returns a session object that replaces the request, and the call counts as
     * successful only when both sessionId and sessionUrl are set on it.
     */
    @PostMapping("/createCheckoutSession")
    public ResponseEntity<ResponsePayload> createCheckoutSession (@Valid @RequestBody CheckoutSessionDetails sessionDetails) {
        if (sessionDetails == null && sessionDetails.getSuccessUrl() == null && sessionDetails.getCancelUrl() == null) {
            logger.error("Success URL and Cancel URL not provided to get the sessionDetails info.");
            throw new CustomValidation("Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
        }
        // create the checkout session through the account service.
        logger.trace("Create the checkout session: {}.", sessionDetails);
        sessionDetails = accountService.createCheckoutSession(sessionDetails);
        // Example: a session with an id but a null URL falls to the NotFound branch.
        if (sessionDetails.getSessionId() != null && sessionDetails.getSessionUrl() != null) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(
                    Arrays.asList(sessionDetails));
            logger.debug("Response of the create checkout session: {}.", response);
            //make the status as success and 200 as status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.OK);
        }
        else {
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }
    }
    
    /**
     * Validation errors are collected the same way as in the other handlers, but this method
     * declares no checked exception and has no try block, so service errors propagate unchanged.
     */
    @PostMapping("/generateInvoiceOnUserDemand")
    public ResponseEntity<ResponsePayload> generateInvoiceOnUserDemand(@Valid @RequestBody Account account, BindingResult bindingResult) {
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in generating invoice on user demand.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while generating invoice on user demand: {}.", e);
                }
                throw new CustomValidation(error);
            }
        }

        // performs the invoice generation logic on the stored account, whose invoice window moves.
        logger.trace("Generating invoice on user demand for account: {}.", account);
        // The invoice is generated for the stored account returned by getAccountByAccPrjAndEmail,
        // not for the request body object itself.
        Invoice invoice = accountLicenseAssociationService.generateInvoiceOnUserDemand(accountService.getAccountByAccPrjAndEmail(account));
        // A null invoice becomes NotFound; a non-null one is wrapped in a one-element list with
        // status 200.
        if (invoice != null) {
            ResponsePayload response = new ResponsePayload();
            StatusDetails status = new StatusDetails();
            response.setData(
                    Arrays.asList(invoice));

            logger.debug("Response of the generating the invoice: {}.", response);
            //make the status as success and 200 as status code.
            status.setStatus("success");
            status.setStatusCode(HttpStatus.OK.value());
            response.setStatus(status);
            logger.debug("Customer Invoice generated Successfully: {}.", invoice);
            //return the responsepayload in JSON format.
            return new ResponseEntity<>(response, HttpStatus.OK);

        } else {
            logger.error("Unable to generate invoice for account Name: {}, project Name: {} and email: {}.", account.getSaasAccountName(), account.getSaasProjectName(), account.getSaasEmail());
            throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
        }        
    }
    
    /*
     * Get the invoices of the account.
     */
    @PostMapping("/getInvoices")
    public ResponseEntity<ResponsePayload> getInvoices(@RequestParam(required = false, name = "invoiceStatus") short invoiceStatus, @RequestParam(required = false, name = "startTime") Long startTime, @RequestParam(required = false, name = "endTime") Long endTime, @Valid @RequestBody Account account, BindingResult bindingResult)
            throws Exception {
        // The body identifies the account and project; the query parameters narrow the invoices by
        // status and time.
        String error = null;
        if (bindingResult != null) {
            if (bindingResult.hasErrors()) {
                logger.error("Validation issues found in getting invoices.");

                try {
                    //pick the error from list.
                    error = bindingResult.getAllErrors().stream().map(x -> x.getDefaultMessage())
                            .collect(Collectors.joining(", "));
                } catch (Exception e) {
                    //dummy catch block.
                    logger.error("Exception occurred while getting invoices: {}.", e.getMessage());
                }
                throw new CustomValidation(error);
            }
        }

        //performs the invoice fetching logic.
        logger.trace("Fetching the invoices in account: {}.", account);
        // The time bounds are all or nothing: if either is missing, both become -1. For example,
        // startTime 100 with no endTime is sent as -1 and -1.
        if (startTime == null || endTime == null) {
            startTime = -1L;
            endTime = -1L;
        }
        // Filtering uses account name, project name, status and the time window; the email in the
        // body appears only in the log below.
        List<Invoice> invoiceList = invoiceService.findInvoiceForGivenAccNamePrjNameStatusAndDuration(account.getSaasAccountName(), account.getSaasProjectName(), invoiceStatus, startTime, endTime);
        String message = "";
        // A null list still produces "success" and 200; only the message changes, and the possibly
        // null list is passed on as data.
        if (invoiceList != null) {
            logger.debug("Invoices fetched Successfully: {}.", invoiceList);
            message = "Invoices fetched successfully.";
        } else {
            logger.error("Invoices not available for account Name: {}, project Name: {} and email: {}.", account.getSaasAccountName(), account.getSaasProjectName(), account.getSaasEmail());
            message = "No invoice available for given account and project.";
        }
        
        // CommonUtility builds the same ResponsePayload shape as the other handlers, adding the
        // message chosen above.
        return CommonUtility.getGenericResponseStructure(invoiceList, "success", HttpStatus.OK, message);
    }
    
    /**
     * Deletion is reached through GET with the payment method id in the path. Any exception
     * becomes a 500 with the message in a plain-text body rather than a ResponsePayload.
     */
    @GetMapping("/deleteCard/{paymentMethodId}")
    public ResponseEntity<String> deleteCard(@PathVariable String paymentMethodId) {
        // Process to delete the cards.
        try {
            paymentGatewayService.deleteCard(paymentMethodId);
            return ResponseEntity.ok("Card is deleted by payment method Id.");
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                 .body("Error while deleting the card: " + e.getMessage());
        }
    }
    
    /**
     * Unlike most handlers here, which let exceptions propagate, this one catches them and returns
     * 500 with the exception message as plain text. Success is a 200 with a fixed text body.
     */
    @PostMapping("/delete")
    public ResponseEntity<String> deleteAccount(@RequestBody Account account) {
        // Process to delete the account and its dependencies.
        try {
            accountService.deleteAccountAndDependencies(account);
            return ResponseEntity.ok("Account deleted successfully.");
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                 .body("Failed to delete account: " + e.getMessage());
        }
    }
}
