/*
 * Declares the aggregated consumption operations: filtered lookups, bulk save, a per-slot lookup,
 * a time-range lookup and usage and cost series built from samples.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.payloads.UsageRequestDetails;
import com.dorrerio.licensing.payloads.UsageResponseDetails;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface AggregatedConsumptionService {

	/**
	 * The implementation ignores a null name or parameter as a filter, while processedFlag always
	 * applies.
	 */
	List<AggregatedConsumption> getDailyConsumptions(String accountName, String projectName, String serviceName,
			String parameter, int processedFlag);

	void saveAll(List<AggregatedConsumption> aggregatedConsumptions);

	UsageResponseDetails getUsageAndCostBasedOnFrequency(UsageRequestDetails usageRequestDetails);

	AggregatedConsumption findACForGivenAccPrjSvcPrmAndTs(String accountName, String projectName, String serviceName,
			String parameter, long slotStartTime);

	List<AggregatedConsumption> findAllFeedsInTimeSlot(int processedStatus, long fromDate, long toDate);
		
	
}
