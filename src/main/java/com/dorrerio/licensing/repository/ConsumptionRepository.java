/*
 * Queries raw consumption feeds, filtered on processed state, operation type and the validFeed
 * flag, plus a per-account dump of feeds.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.Consumptions;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsumptionRepository extends JpaRepository<Consumptions, Long>, JpaSpecificationExecutor<Consumptions> {
	
	/**
	 * The feedEndTime window is half-open [gte, lt), so adjacent windows never count the same feed
	 * twice; feeds not marked valid are skipped.
	 */
	@Query("select u from Consumptions u where u.processed = ?1 and u.operationType = ?2 and u.validFeed = TRUE and feedEndTime >= ?3 and feedEndTime < ?4")
	public List<Consumptions> findAllValidFeeds(int processed, String operationType, long gte, long lt);
	
	/**
	 * Returns the earliest matching feedEndTime, or null when no feed matches, hence the boxed
	 * Long.
	 */
	@Query(value = "SELECT feedEndTime FROM Consumptions WHERE processed = ?1 AND operationType = ?2 AND validFeed = TRUE ORDER BY feedEndTime LIMIT 1", nativeQuery = true)
	public Long findFirstValidFeedTime(int processed, String operationType);

	/**
	 * Includes feeds of any validity, type or processed state.
	 */
	@Query(value = "SELECT * from consumptions WHERE accountname = ?1 AND projectName = ?2", nativeQuery = true)
	List<Consumptions> findFeedByAccountNameProjectNameInConsumptions(String accountName, String projectName);
}
