/*
 * Manages license records under /cr/license, each identified by a service name and a parameter,
 * through LicenseDetailsService. Registration validates the body and refuses a record when
 * getServices already returns one for that pair. It then stamps a one-year validity window and
 * saves the record. Lookup and delete both resolve records through getServices with either key
 * possibly null. Lookup returns every match, while delete removes only the first match by id yet
 * echoes the whole matched list. Missing keys raise CustomValidation, duplicates AlreadyExists and
 * empty matches NotFound, leaving the HTTP answer for those to exception handling outside this
 * class.
 */
package com.dorrerio.licensing.controller;

import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.exceptions.AlreadyExists;
import com.dorrerio.licensing.exceptions.CustomValidation;
import com.dorrerio.licensing.exceptions.NotFound;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.services.LicenseDetailsService;
import com.dorrerio.licensing.util.TokenManagement;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cr/license")
public class LicenseDetailsController {
	
	
	public static void main(String[] args) {
		Integer[] arr=new Integer[] {1,1,3,5,5,6,4,9,1,3};
		
		String name="VISHAL";
		
		//last number that occurs only once
		Map<Integer, Long> map = Arrays.asList(arr).stream().collect(Collectors.groupingBy(x->x,LinkedHashMap::new,Collectors.counting()));
		Long mapSize = map.entrySet().stream().filter(x->x.getValue()==1).count();
		Integer answer=map.entrySet().stream().filter(x->x.getValue()==1).skip(mapSize-1).mapToInt(x->x.getKey()).findFirst().getAsInt();
		
		//reversed a string
		String answerq=IntStream.rangeClosed(1, name.length()).mapToObj(x->name.charAt(name.length()-x)).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
		
		name.split(answerq);
		
	}

	private static final Logger logger = LogManager.getLogger(LicenseDetailsController.class);
	
	/**
	 * The single service used for every lookup, save and delete in this controller.
	 */
	@Autowired
	LicenseDetailsService licenseDetailsService;
	
	// over here we register the license and save the details
	@PostMapping("/registration")
	public ResponseEntity<ResponsePayload> registration(@Valid @RequestBody LicenseDetails licenseDetails,BindingResult bindingResult)
	{
		// Stays null if joining the messages fails, so the thrown CustomValidation may carry no
		// message.
		String error=null;
		// Failed constraints on the @Valid body are joined with ', ' and thrown before any lookup
		// or save takes place.
		if(bindingResult!=null && bindingResult.hasErrors()) {
			
			try {
			error=bindingResult.getAllErrors().stream().map(x->x.getDefaultMessage()).collect(Collectors.joining(", "));
			}catch(Exception e) {
				logger.error("Exception occurred while license registration: {}",e);
			}
			throw new CustomValidation(error);
		}
		logger.trace("Registration in response entity.");
		// search the details of the registration by service and parameter
		List<LicenseDetails> licenseDetailsFetched=licenseDetailsService.getServices(licenseDetails.getServiceName(),licenseDetails.getParameter());
		
		// Any existing match for the same service and parameter blocks registration, so this
		// endpoint registers each pair at most once.
		if(licenseDetailsFetched!=null && !licenseDetailsFetched.isEmpty())
		{
			logger.error("No license available for requested service: {} and parameter: {}.", licenseDetails.getServiceName(), licenseDetails.getParameter());
			throw new AlreadyExists("Data already exists in the system.");
		}
	
		//license is valid for one year by default
		licenseDetails.setLicenseEndDate(TokenManagement.addYearsInCurrentTimeStamp(1));
		// Start and end come from separate timestamp calls and override any dates sent in the
		// body. The window therefore runs one year from about the moment of registration.
		licenseDetails.setLicenseStartDate(TokenManagement.getCurrentTimeStamp());
		
		// The same licenseDetails instance is saved, returned and logged, so the id logged below
		// is whatever the save left on it.
		licenseDetailsService.saveLicenseDetails(licenseDetails);

		ResponsePayload response = new ResponsePayload();

		StatusDetails status = new StatusDetails();

		// The registered record is returned as a one-element list with a 201 status.
		response.setData(Arrays.asList(licenseDetails));
		status.setStatus("success");
		status.setStatusCode(HttpStatus.CREATED.value());
		response.setStatus(status);

		logger.info(
		    "License registered successfully | License Id: {}, Service Name: {}, Parameter: {}, License Status: {}, Operation Type: {}, Price Id: {}.",
		    licenseDetails.getCrLicenseId(), licenseDetails.getServiceName(), licenseDetails.getParameter(), licenseDetails.getLicenseStatus(),
		    licenseDetails.getOperationType(), licenseDetails.getPriceId());

		return new ResponseEntity<>(response, HttpStatus.CREATED);
	}
	//over here we will get the details of licensedetails 
	//we can search them by service name and parameter
	@GetMapping("/get")
	public ResponseEntity<ResponsePayload> getDetails(@RequestParam(required = false, name = "parameter") String parameter,
			@RequestParam(required = false, name = "serviceName") String serviceName, @RequestParam(required = false, name = "subscriptionType") short subscriptionType) {
		List<LicenseDetails> licenseDetailsList = null;
		
		// Blank or whitespace-only values count as absent, so a parameter of '  ' behaves like
		// omitting it.
		if(parameter!=null && parameter.trim().equals("")) {
			parameter=null;
		}
		if(serviceName!=null && serviceName.trim().equals("")) {
			serviceName=null;
		}
		
		//at least one of service name and parameter is required
		if(serviceName==null && parameter==null) {
			logger.error("Missing mandatory params like service name and parameters.");
			
			throw new CustomValidation(
			    "Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
			
		}else {
		
		logger.trace("Get the  details of the account in entity.");
		// Either key may be null here. For example, serviceName 'X' with no parameter passes a
		// null parameter to getServices.
		licenseDetailsList=licenseDetailsService.getServices(serviceName,parameter);
		}
		
		// An empty or null result is treated as not found rather than as an empty success.
		if(licenseDetailsList==null || licenseDetailsList.isEmpty()) {
			
			logger.error("Licenses not available for service: {} and parameter: {} | Size: {}.", serviceName, parameter);
			
			throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");
		}
			
		ResponsePayload response = new ResponsePayload();
		StatusDetails status = new StatusDetails();
		// Every match is returned, not just the first.
		response.setData(licenseDetailsList);
		status.setStatus("success");
		status.setStatusCode(HttpStatus.OK.value());
		response.setStatus(status);
		logger.debug("Licenses available for service: {} and parameter: {} | Size: {}.", serviceName, parameter,
				licenseDetailsList.size());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	//over here we will delete the details from the database
	@DeleteMapping("/delete")
	public ResponseEntity<ResponsePayload> deleteLicenseDetails(@RequestBody LicenseDetails licenseDetails) {
		List<LicenseDetails> licenseDetailsList = null;
		// Unlike getDetails, blank strings are not treated as missing here; only both keys being
		// null is rejected.
		if (licenseDetails.getParameter() == null && licenseDetails.getServiceName() == null) {
			logger.error("Missing mandatory params like service name and parameters.");
			throw new CustomValidation(
					"Validation failed: Mandatory fields are missing. Please ensure that all required fields are provided.");
		} 
			
			licenseDetailsList = licenseDetailsService.getServices(licenseDetails.getServiceName(),
					licenseDetails.getParameter());
		
		
		// With no match, nothing is deleted and NotFound is thrown.
		if (licenseDetailsList == null || licenseDetailsList.isEmpty()) {
			logger.error("Licenses not available for service: {} and parameter: {} | Size: {}.",
					licenseDetails.getServiceName(), licenseDetails.getParameter());
			// > throw not found exception
			throw new NotFound("The '<Parameter>' feature of '<ProductName>' is not available with your current subscription type '<SubscriptionType>'.");

		}
		// Only the first match is deleted, by its id. If several records match, the others remain.
		licenseDetailsService.deleteByLicenseID(licenseDetailsList.get(0).getId());
		ResponsePayload response = new ResponsePayload();
		StatusDetails status = new StatusDetails();
		// The response lists every matched record, including any that were not deleted.
		response.setData(licenseDetailsList);
		status.setStatus("success");
		status.setStatusCode(HttpStatus.OK.value());
		response.setStatus(status);
		logger.debug("Delete the license by license id: {}.", response);
		logger.info("License deleted successfully.");
		return new ResponseEntity<>(response, HttpStatus.OK);
	}


}
