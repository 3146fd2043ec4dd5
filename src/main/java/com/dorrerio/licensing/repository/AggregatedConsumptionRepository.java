/*
 * Reads aggregated consumption slots: exact slot lookups, slots containing a time, and a
 * per-period usage report. Each row carries account, project, service and parameter keys, slot
 * start and end times in epoch milliseconds, a processed flag, and credit and cost totals. The
 * report query is PostgreSQL-specific, since it uses generate_series, DATE_TRUNC and TO_TIMESTAMP.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.AggregatedConsumption;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface AggregatedConsumptionRepository extends JpaRepository<AggregatedConsumption, Long>, JpaSpecificationExecutor<AggregatedConsumption>  {

	/**
	 * Matches slotStartTime exactly rather than by range, so the caller must pass a slot boundary;
	 * the result is null on no match.
	 */
	@Query("select ac from AggregatedConsumption ac where ac.accountName = ?1 and ac.projectName = ?2 and ac.serviceName = ?3 and ac.parameter = ?4 and ac.slotStartTime = ?5")
	public AggregatedConsumption findACForGivenAccPrjSvcPrmAndTs(String account, String projectName, String serviceName, String parameter, long slotStartTime);
	
	/**
	 * Given the same time t for both bounds, this returns slots with start <= t < end, meaning the
	 * slots that contain t, filtered by processed state.
	 */
	@Query("select ac from AggregatedConsumption ac where ac.processed = ?1 and slotStartTime <= ?2 and slotEndTime > ?3")
	public List<AggregatedConsumption> findAllFeedsInTimeSlot(int processed, long slotStartTime, long slotEndTime);
	
	/**
	 * Granularity 1 is weekly (PostgreSQL weeks begin Monday), 2 monthly, 3 quarterly and 4
	 * yearly; any other value, zero included, gives daily buckets. slotEndTime is divided by 1000
	 * to get seconds and truncated to its bucket start in the session time zone; for example,
	 * 90,061,000 ms is 90,061 s, which the daily case truncates to 86,400 s, reported as timestamp
	 * 86,400,000. date_series spans the whole table's min to max slotEndTime, not just this
	 * account. The RIGHT JOIN keeps only buckets that have matching rows. Rows come newest first,
	 * and timeStampCount caps how many buckets return. Each row is [timestamp ms, usage sum, usage
	 * max, over-usage sum, cost sum], with null sums reported as 0.
	 */
	@Query(value = "WITH date_series AS ("
				    + "     SELECT generate_series("
				    + "         CASE "
				    + "             WHEN 1 = ?1 THEN DATE_TRUNC('week', TO_TIMESTAMP(MIN(slotEndTime) / 1000)) "
				    + "             WHEN 2 = ?1 THEN DATE_TRUNC('month', TO_TIMESTAMP(MIN(slotEndTime) / 1000)) "
				    + "             WHEN 3 = ?1 THEN DATE_TRUNC('quarter', TO_TIMESTAMP(MIN(slotEndTime) / 1000)) "
				    + "             WHEN 4 = ?1 THEN DATE_TRUNC('year', TO_TIMESTAMP(MIN(slotEndTime) / 1000)) "
				    + "             ELSE DATE_TRUNC('day', TO_TIMESTAMP(MIN(slotEndTime) / 1000)) "
				    + "         END, "
				    + "         CASE "
				    + "             WHEN 1 = ?1 THEN DATE_TRUNC('week', TO_TIMESTAMP(MAX(slotEndTime) / 1000)) "
				    + "             WHEN 2 = ?1 THEN DATE_TRUNC('month', TO_TIMESTAMP(MAX(slotEndTime) / 1000)) "
				    + "             WHEN 3 = ?1 THEN DATE_TRUNC('quarter', TO_TIMESTAMP(MAX(slotEndTime) / 1000)) "
				    + "             WHEN 4 = ?1 THEN DATE_TRUNC('year', TO_TIMESTAMP(MAX(slotEndTime) / 1000)) "
				    + "             ELSE DATE_TRUNC('day', TO_TIMESTAMP(MAX(slotEndTime) / 1000)) "
				    + "         END, "
				    + "         CASE "
				    + "             WHEN 1 = ?1 THEN INTERVAL '1 week' "
				    + "             WHEN 2 = ?1 THEN INTERVAL '1 month' "
				    + "             WHEN 3 = ?1 THEN INTERVAL '3 month' "
				    + "             WHEN 4 = ?1 THEN INTERVAL '1 year' "
				    + "             ELSE INTERVAL '1 day' "
				    + "         END "
				    + "     ) AS day_start "
				    + "     FROM AggregatedConsumption "
				    + "), "
	    + "aggregated_data AS ("
	    + "     SELECT "
	    + "         CASE "
	    + "             WHEN 1 = ?1 THEN DATE_TRUNC('week', TO_TIMESTAMP(slotEndTime / 1000)) "
	    + "             WHEN 2 = ?1 THEN DATE_TRUNC('month', TO_TIMESTAMP(slotEndTime / 1000)) "
	    + "             WHEN 3 = ?1 THEN DATE_TRUNC('quarter', TO_TIMESTAMP(slotEndTime / 1000)) "
	    + "             WHEN 4 = ?1 THEN DATE_TRUNC('year', TO_TIMESTAMP(slotEndTime / 1000)) "
	    + "             ELSE DATE_TRUNC('day', TO_TIMESTAMP(slotEndTime / 1000)) "
	    + "         END AS day_start, "
	    + "         SUM(usageCredits) AS usage_credits_sum, "
	    + "         MAX(usageCredits) AS usage_credits_max, "
	    + "         SUM(overUsageCredits) AS over_usage_credits, "
	    + "         SUM(consumptionCost) AS consumption_cost "
	    + "     FROM AggregatedConsumption "
	    + "     WHERE "
	    + "         processed = ?2 "
	    + "         AND accountName = ?3 "
	    + "         AND projectName = ?4 "
	    + "         AND serviceName = ?5 "
	    + "         AND parameter = ?6 "
	    + "     GROUP BY "
	    + "         day_start "
	    + ") "
	    + "SELECT "
	    + "     EXTRACT(EPOCH FROM ds.day_start) * 1000 AS timestamp, "
	    + "     COALESCE(ad.usage_credits_sum, 0) AS usage_sum, "
	    + "     COALESCE(ad.usage_credits_max, 0) AS usage_max,"
	    + "     COALESCE(ad.over_usage_credits, 0) AS overUsage, "
	    + "     COALESCE(ad.consumption_cost, 0) AS cost "
	    + "FROM "
	    + "     date_series ds "
	    + "RIGHT JOIN "
	    + "     aggregated_data ad ON "
	    + "     ds.day_start = ad.day_start "
	    + "ORDER BY "
	    + "     ds.day_start DESC "
	    + "LIMIT ?7", nativeQuery = true)
	List<List<Object>> getUsageBasedOnGranularity(short granularity, short processed, String accountName, String projectName, String serviceName,String parameter, int timeStampCount);

	/**
	 * Returns every slot for the account and project regardless of processed state or service.
	 */
	@Query(value = "SELECT * from aggregatedconsumption WHERE accountname = ?1 and projectname = ?2", nativeQuery = true)
	List<AggregatedConsumption> getFeedByAccountNameProjectNameInAggregatedConsumption(String accountName, String projectName);
}
