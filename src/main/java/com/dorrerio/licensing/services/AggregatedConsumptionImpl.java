/*
 * Reads and writes aggregated consumption records and turns them into usage and cost series.
 * Spring supplies the Environment through setEnvironment, and the sample limits per frequency are
 * read from it as integer properties, so getUsageAndCostBasedOnFrequency needs that call to have
 * happened. The lookup methods and saveAll delegate straight to the repository.
 * getDailyConsumptions builds its criteria filter at call time, and the usage method reshapes
 * repository rows into parallel lists of timestamps, usages, over-usages and costs.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.enums.OverallAggregationTypeEnum;
import com.dorrerio.licensing.enums.ProcessedEnum;
import com.dorrerio.licensing.payloads.UsageRequestDetails;
import com.dorrerio.licensing.payloads.UsageResponseDetails;
import com.dorrerio.licensing.repository.AggregatedConsumptionRepository;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AggregatedConsumptionImpl implements AggregatedConsumptionService, EnvironmentAware {
	
	private static final Logger logger = LogManager.getLogger(AggregatedConsumptionImpl.class);

	/**
	 * Set by setEnvironment, which Spring calls while creating the bean.
	 */
	private Environment environment;

	@Autowired
	SubscriptionTemplateService subscriptionTemplateService;

	@Autowired
	AggregatedConsumptionRepository aggregatedConsumptionRepository;
	
	@Autowired
	ConsumptionService consumptionService;

	@Override
	public void setEnvironment(final Environment environment) {

		this.environment = environment;
	}

	@Override
	public List<AggregatedConsumption> getDailyConsumptions(final String accountName, final String projectName,
			final String serviceName, final String parameter, final int processedFlag) {

		logger.trace("Getting the daily consumptions.");

		// Multiple predicate having AccName,ProjectName,ServiceName,Parameter and
		// processedFlag passed.
		return aggregatedConsumptionRepository.findAll(new Specification<AggregatedConsumption>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Predicate toPredicate(Root<AggregatedConsumption> root, CriteriaQuery<?> query,
					CriteriaBuilder criteriaBuilder) {

				// A null argument adds no condition, so every value of that column matches, while
				// the processed flag is always compared. For example, account a with every other
				// argument null gives accountName = a AND processed = flag.
				List<Predicate> predicates = new ArrayList<>();

				if (accountName != null) {
					predicates.add(criteriaBuilder.equal(root.get("accountName"), accountName));
				}

				if (projectName != null) {
					predicates.add(criteriaBuilder.equal(root.get("projectName"), projectName));
				}

				if (serviceName != null) {
					predicates.add(criteriaBuilder.equal(root.get("serviceName"), serviceName));
				}

				if (parameter != null) {
					predicates.add(criteriaBuilder.equal(root.get("parameter"), parameter));
				}

				predicates.add(criteriaBuilder.equal(root.get("processed"), processedFlag));

				return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
			}
		});
	}

	@Override
	public void saveAll(final List<AggregatedConsumption> aggregatedConsumptions) {

		logger.trace("Save all the aggregated consumption.");

		aggregatedConsumptionRepository.saveAll(aggregatedConsumptions);
	}

	@Override
	public UsageResponseDetails getUsageAndCostBasedOnFrequency(UsageRequestDetails usageRequestDetails) {

		logger.trace("Getting the usage and cost based on frequency.");

		// A null or empty row list returns this response with nothing added to its lists.
		UsageResponseDetails usageResponseDetails = new UsageResponseDetails();

		// Frequency 4 keeps this initial 1, and any value outside 0 to 4 falls back to the daily
		// limit.
		int limit = 1;

		// Allowing sample based on frequency and passed maximum limit.
		switch (usageRequestDetails.getFrequency()) {

		case 0:
			// Each property must hold an integer string, because Integer.parseInt throws
			// NumberFormatException on null or non-numeric text.
			limit = Integer.parseInt(environment.getProperty("daily-max-sample"));
			break;

		case 1:
			limit = Integer.parseInt(environment.getProperty("weekly-max-sample"));
			break;

		case 2:
			limit = Integer.parseInt(environment.getProperty("monthly-max-sample"));
			break;

		case 3:
			limit = Integer.parseInt(environment.getProperty("quarterly-max-sample"));
			break;

		case 4:
			break;

		default:
			limit = Integer.parseInt(environment.getProperty("daily-max-sample"));
			break;
		}

		// Getting the usage required.
		List<List<Object>> sampleList = aggregatedConsumptionRepository.getUsageBasedOnGranularity(
				usageRequestDetails.getFrequency(), ProcessedEnum.NO.getVal(), usageRequestDetails.getAccountName(),
				usageRequestDetails.getProjectName(), usageRequestDetails.getServiceName(),
				usageRequestDetails.getParameter(), limit);

		// The template's overall aggregation type decides which usage column each row contributes.
		SubscriptionTemplate subscriptionTemplate = subscriptionTemplateService
				.getSubscriptionTemplateByServiceNameAndParameter(usageRequestDetails.getServiceName(),
						usageRequestDetails.getParameter());

		// Each row holds the timestamp at index 0, cumulative usage at 1, the other usage figure
		// at 2, over-usage at 3 and cost at 4. The timestamp comes as a numeric (BigDecimal) from
		// EXTRACT(EPOCH ...), the other figures as Double.
		if (sampleList != null && sampleList.size() > 0) {

			// Rows are walked from last to first, so each output list holds them in the reverse of
			// the repository's order, and all four lists stay index-aligned.
			for (int i = sampleList.size() - 1; i >= 0; i--) {

				// Casting to Number accepts the BigDecimal epoch value, and longValue drops any
				// fraction, so 1700000000.5 becomes 1700000000.
				long timestamp = ((Number) sampleList.get(i).get(0)).longValue();

				// Enum valueOf throws IllegalArgumentException unless the stored type is an exact
				// constant name. CUMULATIVE takes index 1, and every other type takes index 2.
				Double usage = (Double) (OverallAggregationTypeEnum
						.valueOf(subscriptionTemplate.getOverAllAggregationType()) == OverallAggregationTypeEnum.CUMULATIVE
								? sampleList.get(i).get(1)
								: sampleList.get(i).get(2));

				Double overUsage = (Double) sampleList.get(i).get(3);

				Double cost = (Double) sampleList.get(i).get(4);

				usageResponseDetails.getUsages().add(usage);

				usageResponseDetails.getOverUsages().add(overUsage);

				usageResponseDetails.getCosting().add(cost);

				usageResponseDetails.getTimestamps().add(timestamp);
			}

		}

		logger.debug("Fetched the usage and cost based on frequency: {}", usageRequestDetails);

		return usageResponseDetails;
	}

	@Override
	public AggregatedConsumption findACForGivenAccPrjSvcPrmAndTs(String accountName, String projectName,
			String serviceName, String parameter, long slotStartTime) {

		logger.trace("Finding the ACForGivenAccPrjSvcPrmAndTs.");

		AggregatedConsumption aggregatedConsumption = aggregatedConsumptionRepository
				.findACForGivenAccPrjSvcPrmAndTs(accountName, projectName, serviceName, parameter, slotStartTime);

		logger.debug("Fetched all the details fro given account , project, service name,parameter and time slot: {}",
				aggregatedConsumption);

		return aggregatedConsumption;
	}

	@Override
	public List<AggregatedConsumption> findAllFeedsInTimeSlot(int processedStatus, long fromDate, long toDate) {

		logger.trace("Finding all the feeds in time slot.");

		// Finding all the feeds in time range.
		List<AggregatedConsumption> aggregatedConsumptionList = aggregatedConsumptionRepository
				.findAllFeedsInTimeSlot(processedStatus, fromDate, toDate);

		logger.debug("Fetched the all feeds in time slot: {}.", aggregatedConsumptionList);

		// Returning all the feeds in time range.
		return aggregatedConsumptionList;
	}

}
