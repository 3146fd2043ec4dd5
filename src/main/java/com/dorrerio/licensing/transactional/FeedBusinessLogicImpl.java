/*
 * Tracks license consumption per account, project, service and parameter against a running
 * aggregate. validateAndGetUsage checks a new usage against the threshold, then adds it to the
 * existing aggregate or, through getDailyConsumption, creates one. Both paths mark the consumption
 * and the aggregate as processed and write them together via updateComsumedCapacity, retrying once
 * on a runtime failure. Methods that read license details use only the first entry of the
 * association's list. Helpers also list unprocessed consumptions, find associations directly or
 * via tag, check license expiry and decrypt tokens with a private key read from disk.
 */
package com.dorrerio.licensing.transactional;

import com.dorrerio.licensing.Keys.AsymmetricCryptography;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.Consumptions;
import com.dorrerio.licensing.enums.ProcessedStatusEnum;
import com.dorrerio.licensing.payloads.ConsumptionDetails;
import com.dorrerio.licensing.repository.AccountLicenseAssociationRepository;
import com.dorrerio.licensing.repository.AggregatedConsumptionRepository;
import com.dorrerio.licensing.repository.ConsumptionRepository;
import com.dorrerio.licensing.services.AggregatedConsumptionService;
import com.dorrerio.licensing.services.ConsumptionService;
import com.dorrerio.licensing.services.SubscriptionTemplateService;
import com.dorrerio.licensing.util.TokenManagement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeedBusinessLogicImpl implements FeedBusinessLogic
{
	private static final Logger logger = LogManager.getLogger(FeedBusinessLogicImpl.class);

	@Autowired
	AccountLicenseAssociationRepository accountLicenseAssociationRepository;
	
	@Autowired
	SubscriptionTemplateService subscriptionTemplateService;

	/**
	 * Injected through the constructor rather than by field, and used both to read consumptions
	 * and for the combined aggregate-plus-consumption write.
	 */
	private ConsumptionService overallConsumptionService;
	
	@Autowired
	AggregatedConsumptionService dailyConsumptionService;
	
	 public FeedBusinessLogicImpl(ConsumptionService overallConsumptionService) {
	        this.overallConsumptionService = overallConsumptionService;
	    }
	
	ConsumptionRepository overallConsumptionRepository;
	
	@Autowired
	AggregatedConsumptionRepository dailyConsumptionRepository;


	/**
	 * Validates the usage against the threshold and returns the
	 * aggregated consumption cost, or -100 if the threshold is reached.
	 */
	public double validateAndGetUsage(AccountLicenseAssociation accLicenseAssociationObj, Consumptions overallConsumption, ConsumptionDetails consumptionObj)
	{
		// Example: threshold 50, aggregate cost 30 and new usage 25 give 55, which is at or above
		// 50, so -100 is returned and nothing is written; with usage 15 the sum of 45 passes and
		// the aggregate becomes 45.
		logger.trace("Validating to get the usage.");
		long threshold = getThreshold(accLicenseAssociationObj);
		consumptionObj.setThreshold(threshold);
		double aggregatedSummation = 0;

		AggregatedConsumption aggregatedConsumption = getAggregatedConsumption(accLicenseAssociationObj);
		/**
		 * Validate accIsaExceeding Threshold 
		 */
		if(aggregatedConsumption != null)
		{
			aggregatedSummation = aggregatedConsumption.getConsumptionCost();
		}
		// The comparison includes equality, so reaching the threshold exactly is already rejected.
		if(consumptionObj.getThreshold() <= aggregatedSummation+overallConsumption.getUsage()) {
			return -100;
		}
		if(null != aggregatedConsumption)
		{
			aggregatedSummation = aggregatedConsumption.getConsumptionCost();
			aggregatedConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
			aggregatedConsumption.setConsumptionCost(aggregatedSummation+overallConsumption.getUsage());
			try
			{	
				overallConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
				// The cost and both processed flags are set in memory first and persisted by one
				// call; any RuntimeException from it leads to a single retry.
				overallConsumptionService.updateComsumedCapacity(aggregatedConsumption,overallConsumption);
			}
			catch(RuntimeException optimisticLockException)
			{
				logger.error("ERROR:-EVERTIME: {}.",optimisticLockException.getMessage());
				try {
					logger.info("Retrying.");
					// The retry re-reads the latest aggregate, so the usage is added to the stored
					// cost rather than to the stale in-memory sum; a second failure is only
					// logged.
					aggregatedConsumption = getAggregatedConsumption(accLicenseAssociationObj);
					if(null != aggregatedConsumption)
					{
						aggregatedConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
						aggregatedConsumption.setConsumptionCost(aggregatedConsumption.getConsumptionCost()+overallConsumption.getUsage());
						overallConsumptionService.updateComsumedCapacity(aggregatedConsumption,overallConsumption);
					}
				}
				catch(Exception e)
				{
					logger.error("ERROR:-AGAIN: {}.",optimisticLockException.getMessage());
				}
			}
		}
		else
		{
			// No aggregate exists yet, so the synchronized path creates one or updates one that
			// appeared in the meantime.
			aggregatedConsumption = getDailyConsumption(accLicenseAssociationObj, overallConsumption);
		}
		return aggregatedConsumption.getConsumptionCost();
	}
	
			/**
			 * Synchronized on this bean, so calls on it run one at a time; the aggregate is
			 * re-read inside the lock because another call may have created it after
			 * validateAndGetUsage checked.
			 */
			synchronized AggregatedConsumption getDailyConsumption(AccountLicenseAssociation accLicenseAssociationObj, Consumptions overallConsumption)
			{
				logger.trace("Getting the daily consumption.");
				AggregatedConsumption aggregatedConsumption = getAggregatedConsumption(accLicenseAssociationObj);

				if(null == aggregatedConsumption)
				{
					// A new aggregate copies the consumption's keys, is stamped with the current
					// time, and starts with this usage as its cost.
					aggregatedConsumption = new AggregatedConsumption();
					aggregatedConsumption.setAccountName(overallConsumption.getAccountName());
					aggregatedConsumption.setProjectName(overallConsumption.getProjectName());
					aggregatedConsumption.setServiceName(overallConsumption.getServiceName());
					aggregatedConsumption.setParameter(overallConsumption.getParameter());
					aggregatedConsumption.setCreationDate(TokenManagement.getCurrentTimeStamp());
					aggregatedConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
					aggregatedConsumption.setConsumptionCost(overallConsumption.getUsage());
				}
				else
				{
					aggregatedConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());	
					aggregatedConsumption.setConsumptionCost(aggregatedConsumption.getConsumptionCost()+overallConsumption.getUsage());
				}
				try
				{	
					overallConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
					overallConsumptionService.updateComsumedCapacity(aggregatedConsumption, overallConsumption);
				}
				catch(RuntimeException optimisticLockException)
				{
					logger.error("ERROR:-ONETIME: {}.",optimisticLockException.getMessage());				
					// Unlike validateAndGetUsage, this retry writes the same in-memory aggregate
					// again without re-reading it.
					try {
						logger.info("Retrying for ERROR:-ONETIME.");
						overallConsumption.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
						overallConsumptionService.updateComsumedCapacity(aggregatedConsumption,overallConsumption);
					}
					catch(Exception e)
					{
						logger.error("ERROR:-AGAIN: ONETIME: {}.",optimisticLockException.getMessage());
					}
				}
				logger.debug("Daily consumption is successfully fetched.");
				return aggregatedConsumption;
			}
	
	/**
	 * Returns the threshold for the given association.
	 */
	public long getThreshold(AccountLicenseAssociation obj)
	{
		return 0;
	}
	
	/**
	 * Gets the consumptions whose processed flag is not set.
	 */
	public List<Consumptions> nonAggregatedConsumption(AccountLicenseAssociation obj)
	{
		logger.trace("Consumption is non aggregated.");
		// Only the first license detail supplies service and parameter; an association with no
		// details makes get(0) throw.
		List<Consumptions> consumptionsList = overallConsumptionService.getConsumptions(obj.getAccountName(), obj.getProjectName(), obj.getLicenseDetails().get(0).getServiceName(),obj.getLicenseDetails().get(0).getParameter(), ProcessedStatusEnum.UNPROCESSED.getVal());
		logger.debug("List of the non aggregated consumptions: {}.",consumptionsList);
		return consumptionsList;
	}
	
	/**
	 * This is used to get the Consumption
	 * whose processed flag is true
	 */
	public AggregatedConsumption getAggregatedConsumption(AccountLicenseAssociation obj)
	{
		logger.trace("Consumption is aggregated.");
		List<AggregatedConsumption> dailyConsumptionList = dailyConsumptionService.getDailyConsumptions(obj.getAccountName(), obj.getProjectName(), obj.getLicenseDetails().get(0).getServiceName(), obj.getLicenseDetails().get(0).getParameter(), ProcessedStatusEnum.PROCESSED.getVal());
		// Null and empty results both mean no aggregate, which callers use to decide whether to
		// create one.
		if(null == dailyConsumptionList || dailyConsumptionList.isEmpty())
		{
			return null;
		}
		if(dailyConsumptionList.size() > 1)
		{
			// Duplicates are only logged; the entry with the highest version is used.
			logger.debug("Duplicate entry in Aggregated Consumption table for Account: {} Project: {} ServiceName: {} Parameter: {}.",obj.getAccountName(), obj.getProjectName(),obj.getLicenseDetails().get(0).getServiceName(), obj.getLicenseDetails().get(0).getParameter());
		}
		// With several processed rows the highest version wins; get() cannot fail here because the
		// list is known to be non-empty.
		return dailyConsumptionList.stream().max(Comparator.comparing(AggregatedConsumption::getVersion)).get();
	}
	
	/**
	 * Gets the account license associations for the given account, project,
	 * service and parameter; looked up via tag when env is set.
	 */
	public Set<AccountLicenseAssociation> getOverAllConsumptions(String account_name, String project_name, String service_name,
			String parameter, String env) 
	{
		logger.trace("Getting the over all consumptions.");
		Set<AccountLicenseAssociation> accountLicenseAssociations;
		// Only whether env is null matters; its value is never passed on.
		if(env==null)
		{
			logger.info("Environment is null.");
			accountLicenseAssociations = accountLicenseAssociationRepository.getAccountLicenseMapping(account_name, project_name, service_name, parameter);
		}
		else
		{
			logger.info("Environment is not null.");
			accountLicenseAssociations = accountLicenseAssociationRepository.getAccountLicenseMappingViatag(account_name, project_name, service_name, parameter);
		}
		return accountLicenseAssociations;
	}
	
	
	/**
	 * Gets the account license associations through tag.
	 */
	public Set<AccountLicenseAssociation> getOverAllConsumptionsViaTag(String account_name, String project_name, String service_name,
			String parameter) 
	{
		logger.trace("Getting the over all consumptions through tag.");
		// Same repository query as the non-null env branch of getOverAllConsumptions, with the
		// result logged.
		Set<AccountLicenseAssociation> accountLicenseAssociations = accountLicenseAssociationRepository.getAccountLicenseMappingViatag(account_name, project_name, service_name, parameter);
		logger.debug("Get the overall consumption through tag: {}.",accountLicenseAssociations);
		return accountLicenseAssociations;
	}
	
	/**
	 * Checks whether the license end date is still in the future.
	 */
	public boolean validatingLicensingExpiry(AccountLicenseAssociation accountLicenseAssociationOBJ) 
	{
		logger.trace("Validating the license expiry.");
		// Strictly greater, so a license whose end date equals the current timestamp counts as
		// expired.
		return accountLicenseAssociationOBJ.getLicenseDetails().get(0).getLicenseEndDate() > TokenManagement.getCurrentTimeStamp();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String decrptyToken(String token) {
		logger.trace("Decrypting the token.");
		String directory = "keys";
		// The keys directory is resolved against the process's working directory, so the key file
		// read is keys/privateKey under wherever the service was started.
		Path keyDirPath = Paths.get(directory).toAbsolutePath();
		String basePath = keyDirPath.toString()+"/";
		String decrypted_msg = null;
		// Any failure, from reading the key or from decrypting, is logged and yields null,
		// matching the interface's contract.
		try
		{
			AsymmetricCryptography ac=new AsymmetricCryptography();
			// Here we are giving the private file path to get the private key
			PrivateKey privateKey = ac.getPrivate(basePath+"privateKey");
			//Here we are decrypting the encrypted token with private key
			decrypted_msg=ac.decryptText(token,privateKey);
		}catch(Exception e)
		{
			logger.error("Exception during thw decrypt the token.");
			e.printStackTrace();
		}
		return decrypted_msg;
	}
	
}
