/*
 * Repository for deleted-account records, used to find those older than a cutoff.
 */
package com.dorrerio.licensing.repository;

import com.dorrerio.licensing.entity.DeletedAccount;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeletedAccountRepository extends JpaRepository<DeletedAccount, Long> {
	/**
	 * Derived query on the date property, strictly earlier than cutoffDate.
	 */
	List<DeletedAccount> findByDateBefore(LocalDateTime cutoffDate);
}
