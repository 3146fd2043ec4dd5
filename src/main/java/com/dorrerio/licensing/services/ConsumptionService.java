/*
 * Declares the raw consumption operations: saving and filtering feeds, pushing a new feed with an
 * HTTP response, updating consumed capacity together with aggregated records and licence details,
 * and computing totals and slot aggregates.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.Consumptions;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.payloads.FeedDetails;
import com.dorrerio.licensing.payloads.ResponsePayload;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public interface ConsumptionService {

	Consumptions save(Consumptions consumptions);

	List<Consumptions> getConsumptions(String accountName, String projectName, String serviceName, String parameter,
			int processedFlag);

	/**
	 * In JPA, OPTIMISTIC_FORCE_INCREMENT asks for the entity's version to be incremented even when
	 * its fields are unchanged.
	 */
	@Lock(LockModeType.OPTIMISTIC_FORCE_INCREMENT)
	void updateComsumedCapacity(AggregatedConsumption aggregatedConsumption, Consumptions consumption);

	@Lock(LockModeType.OPTIMISTIC_FORCE_INCREMENT)
	void updateAggregartedAndConsumedDataSet(List<LicenseDetails> licenseDetailsList,
			AggregatedConsumption aggregatedConsumption, List<Consumptions> consumptionsList);

	@Lock(LockModeType.OPTIMISTIC_FORCE_INCREMENT)
	void updateComsumedCapacityDummy(AggregatedConsumption aggregatedConsumption, Consumptions consumption);

	/**
	 * Selects feeds with the given processed status and operation type within the start and end times.
	 */
	List<Consumptions> findAllValidFeeds(int processedStatus, String operationType, long startTime, long endTime);

	/**
	 * Returns a boxed Long rather than a primitive, so a caller that unboxes the result must
	 * handle null.
	 */
	Long findFirstValidFeedTime(int processedStatus, String operationType);

	/**
	 * The response carries the HTTP status and the payload together.
	 */
	ResponseEntity<ResponsePayload> pushFeed(FeedDetails feedDetails);

	Double getTotalConsumption(List<Consumptions> consumptionsList);

	Double findAggregatedConsumption(String accountName, String projectName, String serviceName,
			String parameter, long slot);
}
