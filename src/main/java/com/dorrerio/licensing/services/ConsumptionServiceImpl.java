/*
 * Records usage feeds and reduces them to consumption totals. pushFeed maps each consumption
 * detail of a request to a Consumptions row. It checks each row against the subscription template
 * for its service and parameter, and against the active account license associations. A row that
 * fails is marked invalid but still saved, and each detail gets its own status.
 * findAggregatedConsumption loads rows through getConsumptions, keeps valid feeds after a
 * timestamp, and getTotalConsumption reduces them by the template's hourly aggregation type. The
 * update methods write aggregated rows, raw rows and license details together in one transaction.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.Consumptions;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.HourlyAggregationTypeEnum;
import com.dorrerio.licensing.enums.ProcessedStatusEnum;
import com.dorrerio.licensing.exceptions.NotFound;
import com.dorrerio.licensing.payloads.ConsumptionDetails;
import com.dorrerio.licensing.payloads.FeedDetails;
import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;
import com.dorrerio.licensing.repository.AccountLicenseAssociationRepository;
import com.dorrerio.licensing.repository.AggregatedConsumptionRepository;
import com.dorrerio.licensing.repository.ConsumptionRepository;
import com.dorrerio.licensing.repository.LicenseDetailsRepository;
import com.dorrerio.licensing.util.Constant;
import com.dorrerio.licensing.util.TokenManagement;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * {@link ConsumptionService} impl
 *
 */
@Service
public class ConsumptionServiceImpl implements ConsumptionService {

	private final static Logger logger = LogManager.getLogger(ConsumptionServiceImpl.class);
	
	@Autowired
	ConsumptionRepository consumptionRepository;

	@Autowired
	AggregatedConsumptionRepository aggregatedConsumptionRepository;

	@Autowired
	LicenseDetailsRepository licenseDetailsRepository;

	@Autowired
	SubscriptionTemplateService subscriptionTemplateService;

	@Autowired
	AccountLicenseAssociationRepository accountLicenseAssociationRepository;

	/**
	 * Used only to serialise a request's tags into the JSON string stored on each consumption row.
	 */
	private Gson gson = new Gson();

	@Override
	public Consumptions save(Consumptions overallConsumption) {
		return consumptionRepository.save(overallConsumption);

	}

	@Override
	public List<Consumptions> getConsumptions(String accountName, String projectName, String serviceName,
			String parameter, int processedFlag) {
		logger.trace("Get the consumption in account name: {}.", accountName);
		// The anonymous Specification builds its predicate list from whichever filters are given,
		// so one query serves any mix of account, project, service and parameter.
		return consumptionRepository.findAll(new Specification<Consumptions>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Predicate toPredicate(Root<Consumptions> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
				List<Predicate> predicates = new ArrayList<>();
				// A null filter adds no predicate, so passing null for every name matches all rows
				// with the given processed flag.
				if (accountName != null) 
					predicates.add(criteriaBuilder.equal(root.get("accountName"), accountName));
				
				if (projectName != null)
					predicates.add(criteriaBuilder.equal(root.get("projectName"), projectName));

				if (serviceName != null)
					predicates.add(criteriaBuilder.equal(root.get("serviceName"), serviceName));

				if (parameter != null)
					predicates.add(criteriaBuilder.equal(root.get("parameter"), parameter));

				// The processed flag is always applied, unlike the name filters, so a call never
				// mixes processed and unprocessed rows.
				predicates.add(criteriaBuilder.equal(root.get("processed"), processedFlag));
				logger.debug("While consumptions predicates are added: {}.", predicates);

				return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
			}

		});
	}

	/**
	 * This method saves the aggregated and the non aggregated consumption/feed.
	 *
	 * @param aggregatedConsumption
	 * @param nonAggregatedConsumption
	 */

	@Override
	@Transactional
	public void updateComsumedCapacity(AggregatedConsumption aggregatedConsumption,
			Consumptions nonAggregatedConsumption) {

		// Both saves share one transaction, so if the raw feed save fails the aggregated row is
		// rolled back too.
		aggregatedConsumptionRepository.save(aggregatedConsumption);
		consumptionRepository.save(nonAggregatedConsumption);
	}

	@Override
	public List<Consumptions> findAllValidFeeds(int processedStatus, String operationType, long fromDate,
			long toDate) {
		logger.trace("Finding all valid feeds.");
		List<Consumptions> consumptionsList = consumptionRepository.findAllValidFeeds(processedStatus, operationType,
				fromDate, toDate);
	   logger.debug("Fetched all valid feeds: {}.", consumptionsList);
		return consumptionsList;
	}

	@Override
	public Long findFirstValidFeedTime(int processedStatus, String operationType) {
		logger.trace("Finding first valid feed time.");
		return consumptionRepository.findFirstValidFeedTime(processedStatus, operationType);
	}

	@Override
	@Transactional
	public void updateComsumedCapacityDummy(AggregatedConsumption aggregatedConsumption,
			Consumptions nonAggregatedConsumption) {

		aggregatedConsumptionRepository.save(aggregatedConsumption);
		consumptionRepository.save(nonAggregatedConsumption);

	}

	@Override
	@Transactional
	public void updateAggregartedAndConsumedDataSet(List<LicenseDetails> licenseDetailsList,
			AggregatedConsumption aggregatedConsumption, List<Consumptions> nonAggregatedConsumption) {

		// All three lists and the aggregated row are written in one transaction; a failure in any
		// saveAll undoes the others.
		consumptionRepository.saveAll(nonAggregatedConsumption);
		aggregatedConsumptionRepository.save(aggregatedConsumption);
		licenseDetailsRepository.saveAll(licenseDetailsList);

	}

	/*
	 * This method handles the push feed request. It runs outside a transaction, so each feed is
	 * saved in its own and a failed save loses none of the others.
	 */

	@Override
	@Transactional(Transactional.TxType.NOT_SUPPORTED)
	public ResponseEntity<ResponsePayload> pushFeed(FeedDetails feedDetails) {
		logger.trace("Feed the push in response entity in feed details: {}.", feedDetails);

		// Counts details that failed validation or saving; it is compared with the number of
		// details to pick the summary message.
		int errorCounts = 0;
		String tag = null;

		if (feedDetails != null && feedDetails.getConsumptionDetails() != null
				&& !feedDetails.getConsumptionDetails().isEmpty()) {
			if (feedDetails.getTags() != null) {
				try {
					// Tags are serialised once per request and the same string is stored on every
					// row built from this request.
					tag = gson.toJson(feedDetails.getTags());
				} catch (Exception e) {
					logger.error(
							"Exception occurred in push feed while fetching tags from Feed Details DTO : {}.", e);
					tag = null;
				}
			}
			Set<AccountLicenseAssociation> accountLicenseAssociate = null;
			SubscriptionTemplate subscriptionTemplate = null;
			logger.info("Consumption started for account: {} and project: {}.", feedDetails.getAccountName(),
					feedDetails.getProjectName());
			
			for (ConsumptionDetails consumptionObj : feedDetails.getConsumptionDetails()) {
				
                    logger.debug(
					"Service Name: {}, Parameter: {}, Usage: {}, timestamp: {}, Duration: {}.",
					Constant.serviceMap.get(consumptionObj.getServiceId()),
					Constant.parameterMap.get(consumptionObj.getParameterId()), consumptionObj.getUsage(),
					consumptionObj.getCurrentTimestamp(), consumptionObj.getDuration());

				// A fresh status per detail; it is attached to the detail object, which is echoed
				// back in the response.
				StatusDetails status = new StatusDetails();

				/* Set the Overall Consumption for feed details */

				Consumptions consumptions = new Consumptions();
				consumptions.setAccountName(feedDetails.getAccountName());
				consumptions.setProjectName(feedDetails.getProjectName());
				// Service and parameter ids are turned into names through the constant maps; an
				// unknown id yields a null name, which then fails the template lookup.
				consumptions.setServiceName(Constant.serviceMap.get(consumptionObj.getServiceId()));
				consumptions.setParameter(Constant.parameterMap.get(consumptionObj.getParameterId()));
				consumptions.setProcessed(ProcessedStatusEnum.UNPROCESSED.getVal());
				consumptions.setTags(tag);
				consumptions.setDuration(consumptionObj.getDuration());
				consumptions.setFeedEndTime(consumptionObj.getCurrentTimestamp());
				consumptions.setUsage(consumptionObj.getUsage());
				// Start time is derived backwards from the reported end: a timestamp of 1000 with
				// a duration of 300 gives a start of 700.
				consumptions.setFeedStartTime(consumptionObj.getCurrentTimestamp() - consumptionObj.getDuration());
				consumptions.setCreationTime(TokenManagement.getCurrentTimeStamp());
				consumptions.setLastUpdatedTime(TokenManagement.getCurrentTimeStamp());
				consumptions.setSourceIp(feedDetails.getSourceIp());
				consumptions.setStreamId(feedDetails.getStreamId());
				consumptions.setSlotId(consumptionObj.getSlotId());

				logger.debug("Saved the records in overall usage: {}.", consumptions);
				
				/*******************************************
				 * SERVICE AND PARAMETER VALIDATIONS START *
				 *******************************************/
				
				/* check whether feed exists in subscription template or not */
				subscriptionTemplate = subscriptionTemplateService
						.getSubscriptionTemplateByServiceNameAndParameter(consumptions.getServiceName(), consumptions.getParameter());

				// With no template for this service and parameter, the row is flagged invalid and
				// no license check is made.
				if (subscriptionTemplate == null) {
					logger.error("Service: {} and Parameter: {} not present in subscription template.", consumptions.getServiceName(), consumptions.getParameter());

					status.setMessage("Service: [" + consumptions.getServiceName() + "] and Parameter: ["
							+ consumptions.getParameter() + "] not present in subscription template.");
					status.setStatus("error");
					status.setStatusCode(HttpStatus.NOT_FOUND.value());

					errorCounts++;
					consumptions.setValidFeed(false);

				} else {

					/**
					 * If feed exists then saved the operation type from subscription template in
					 * consumption table
					 */
					consumptions.setOperationType(subscriptionTemplate.getOperationType());
					// valueOf requires the template's type string to match an enum constant name
					// exactly; a mismatch throws outside any try here and ends the whole request.
					consumptions.setHourlyAggregationTypeEnum(HourlyAggregationTypeEnum.valueOf(subscriptionTemplate.getHourlyAggregationType()));
					
					/**
					 * 1. check whether AL exists for account, project, service and parameter
					 * 2. if AL exists and AL is not expired, get the registration date for account, project, service and parameter
					 */
					
					accountLicenseAssociate = accountLicenseAssociationRepository.getALAForGivenAccPrjSvcPrmStatus(
							feedDetails.getAccountName(), feedDetails.getProjectName(), AccountStatusEnum.ACTIVE.getVal(),
							consumptions.getServiceName(),consumptions.getParameter(), AccountStatusEnum.ACTIVE.getVal(), consumptions.getFeedEndTime(), TokenManagement.getCurrentTimeStamp());
					
					// The association query is filtered on active status for the account and for
					// the license, and on the feed end time and the current time.
					if (accountLicenseAssociate != null && !accountLicenseAssociate.isEmpty()) {
						// The earliest registration date among the matching associations marks
						// when licensing began for this account, project, service and parameter.
						long earliestLicenseTimestamp = accountLicenseAssociate.stream()
								.map(AccountLicenseAssociation::getRegistrationDate)
								.min(Double::compare)
								.get();
						
						// A feed that starts before that date is rejected even though a license
						// exists: with registrations at 500 and 800, a feed starting at 700 passes
						// and one starting at 400 fails.
						if (consumptions.getFeedStartTime() < earliestLicenseTimestamp) {
							logger.error("No Licenses are available during feed for Account: {}, project: {}, Service Name: {}, Parameter: {} at feed start time: {}.",
									consumptions.getAccountName(), consumptions.getProjectName(),
									consumptions.getServiceName(), consumptions.getParameter(), consumptions.getFeedStartTime());
							status.setMessage("No Licenses are available during feed for Account: ["+consumptions.getAccountName()+"], project: ["+consumptions.getProjectName()+"], "
									+ "Service Name: ["+consumptions.getServiceName()+"], Parameter: ["+consumptions.getParameter()+"] at feed start time: ["+consumptions.getFeedStartTime()+"].");
							status.setStatus("error");
							status.setStatusCode(HttpStatus.NOT_FOUND.value());

							errorCounts++;
							consumptions.setValidFeed(false);
						} else {
							status.setStatus("success");
							status.setStatusCode(HttpStatus.CREATED.value());
							status.setMessage("Feeds consumed successfully.");
						}
					} else {
						logger.error("License does not exist for Account: {}, project: {}, Service Name: {}, Parameter: {}.",
								consumptions.getAccountName(), consumptions.getProjectName(),
								consumptions.getServiceName(), consumptions.getParameter());
						status.setMessage("License does not exist for Account: ["+consumptions.getAccountName()+"], project: ["+consumptions.getProjectName()+"], "
								+ "Service Name: ["+consumptions.getServiceName()+"], Parameter: ["+consumptions.getParameter()+"].");
						status.setStatus("error");
						status.setStatusCode(HttpStatus.NOT_FOUND.value());

						errorCounts++;
						consumptions.setValidFeed(false);
					}
				}
				/*******************************************
				 * SERVICE AND PARAMETER VALIDATIONS END *
				 *******************************************/
				consumptionObj.setStatus(status);

				// The row is saved whether valid or not, so rejected feeds remain stored with
				// validFeed false. The status was attached to the detail before this point, so a
				// save failure below rewrites the same object the response returns.
				try {
					/* save into consumptions */
					save(consumptions);

					logger.debug("Feed successfully saved.");

				} catch (Exception e) {
					
					logger.error("Exception occurred during pushFeed : {}.", e);

					status.setStatus("error");
					status.setStatusCode(HttpStatus.NOT_FOUND.value());
					status.setMessage("Exception occurred while saving feed in database.");
					errorCounts++;
				}
			}
			String msg = null;
			// With 3 details and 3 errors the message reports total failure; 1 or 2 errors gives
			// the partial message; 0 gives the processed message.
			if (errorCounts == feedDetails.getConsumptionDetails().size()) {
				msg = "Request failed for all Services and Parameters.";
			} else if (errorCounts > 0 && errorCounts < feedDetails.getConsumptionDetails().size()) {
				msg = "Request failed for partial Services and Parameters.";
			} else {
				msg = "Request processed.";
			}
			
			// creating a response payload object
			ResponsePayload response = new ResponsePayload();
			// The outer status is always success with 201; per-detail outcomes appear only in the
			// message and in each detail's own status.
			StatusDetails status = new StatusDetails();
			// The request object itself is returned, carrying the statuses set on each consumption
			// detail above.
			response.setData(Arrays.asList(feedDetails));
			status.setMessage(msg);
			status.setStatus("success");
			status.setStatusCode(HttpStatus.CREATED.value());
			response.setStatus(status);
			
			return new ResponseEntity<>(response, HttpStatus.CREATED);
		} else {
			logger.error("Consumptions are not attached with Feed handler.");
			// A null request, a null detail list or an empty one all end here with NotFound
			// instead of a response.
			throw new NotFound("Consumptions are not attached with Feed handler.");
		}
	}
	
	/**
	 * In case of multiple values only take the highest usage with the same stream id and slot id
	 * In case of average, sum the usages of all streams per slot and average over the slots
	 */
	@Override
	public Double getTotalConsumption(List<Consumptions> consumptions) {
		// An empty list returns 0.0 before the first element is read for its aggregation type.
		if (consumptions.isEmpty()) {
			return 0.0;
		}
		
		double totalConsumption = 0.0;
		
		// The aggregation type is read only from the first row, so all rows passed in are expected
		// to share one service and parameter.
		HourlyAggregationTypeEnum hourlyAggregationTypeEnum = consumptions.get(0).getHourlyAggregationTypeEnum();
		
		try {
			/**
			 * Step 1: create map with key as streamId and value as a map of slotId to max usage
			 */
			Map<Long, Map<Integer, Double>> maxUsageMap = new HashMap<>();
            for (Consumptions consumption : consumptions) {
                // Rows are grouped by stream id, then by slot id, keeping only the largest usage
                // per slot. For example, stream 1 slot 0 with usages 5 and 7 keeps 7.
                maxUsageMap
                    .computeIfAbsent(consumption.getStreamId(), k -> new HashMap<>())
                    .merge(consumption.getSlotId(), consumption.getUsage(), Math::max);
            }

            /**
			 * Step 2: Sum up the values across all stream ids for each slot
			 */
            Map<Integer, Double> sumUsageMap = new HashMap<>();
			for (Map<Integer, Double> slotMap : maxUsageMap.values()) {
				for (Map.Entry<Integer, Double> entry : slotMap.entrySet()) {
					// Per-slot maxima are summed across streams. Continuing the example, stream 2
					// slot 0 with usage 3 makes slot 0 total 10; with slot 1 at 4, AVG gives 7,
					// MAX gives 10 and any other type gives 14.
					sumUsageMap.merge(entry.getKey(), entry.getValue(), Double::sum);
				}
			}

			/**
			 * Step 3: Calculate overall consumption as per aggregation type
			 */
			totalConsumption = calculateUsageBasedOnAggregationType(sumUsageMap, hourlyAggregationTypeEnum);
			
        } catch (Exception e) {
        	// Any exception in grouping or aggregation, such as a null usage or a null aggregation
        	// type, makes the total 0.0 rather than failing the caller.
        	totalConsumption = 0.0;
        	logger.error("Exception occurred in getting total consumption: {}", e.getMessage());
        }

		return totalConsumption;
	}
	
	private Double calculateUsageBasedOnAggregationType(Map<Integer, Double> sumUsageMap, HourlyAggregationTypeEnum hourlyAggregationTypeEnum) {
		
		// The stream is consumed by exactly one terminal operation in the switch below.
		DoubleStream doubleStream = sumUsageMap.values().stream().mapToDouble(Double::doubleValue);
        double consumption;
        // A null aggregation type makes this switch throw, which getTotalConsumption catches and
        // turns into 0.0.
        switch (hourlyAggregationTypeEnum) {
        case AVG:
            // On an empty map, average and max both fall back to 0.0; sum is already 0.0.
            consumption = doubleStream.average().orElse(0.0);
            break;
        case MAX:
            consumption = doubleStream.max().orElse(0.0);
            break;
        // Every type other than AVG and MAX is summed over the slots.
        default:
            consumption = doubleStream.sum();
            break;
        }
		
		return consumption;
	}
	
	@Override
	public Double findAggregatedConsumption(String accountName, String projectName, String serviceName, String parameter, long timestamp) {
		// Only unprocessed, valid rows that start strictly after the timestamp are counted, so a
		// feed starting exactly at the timestamp is left out.
		List<Consumptions> consumptionsList = getConsumptions(accountName, projectName, serviceName, parameter, ProcessedStatusEnum.UNPROCESSED.getVal()).stream()
				.filter(c -> c.isValidFeed() && c.getFeedStartTime() > timestamp)
				.collect(Collectors.toList());
		return getTotalConsumption(consumptionsList);
	}
	
	
}
