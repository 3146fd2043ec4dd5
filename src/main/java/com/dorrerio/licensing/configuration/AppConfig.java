/*
 * Runs the licensing jobs on timers and supplies the thread pools they use. The hourly job takes
 * the unprocessed consumption feeds of the slot that just ended and groups them by account,
 * project, service and parameter. It splits each group's credits across the account's licenses in
 * a fixed order, prices each license's share, and stores one aggregated row per group together
 * with the updated licenses and feeds; it then replays older unprocessed slots one at a time. The
 * billing job invoices accounts for the window up to the next billing run and cancels associations
 * left with no active license, while the payment job pays invoices still in CREATED status that
 * are due by the end of today. A daily job clears deleted accounts, and a startup runner loads
 * subscription templates from a JSON resource, with the delimiter, the cached cron interval and
 * the per-month hour cache shared across these methods.
 */
package com.dorrerio.licensing.configuration;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.AggregatedConsumption;
import com.dorrerio.licensing.entity.Consumptions;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.InvoiceStatusEnum;
import com.dorrerio.licensing.enums.OverallAggregationTypeEnum;
import com.dorrerio.licensing.enums.PlanTypeEnum;
import com.dorrerio.licensing.enums.ProcessedEnum;
import com.dorrerio.licensing.enums.ProcessedStatusEnum;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.payloads.SubscriptionTemplateRoot;
import com.dorrerio.licensing.services.AccountLicenseAssociationService;
import com.dorrerio.licensing.services.AccountService;
import com.dorrerio.licensing.services.AggregatedConsumptionService;
import com.dorrerio.licensing.services.ConsumptionService;
import com.dorrerio.licensing.services.InvoiceService;
import com.dorrerio.licensing.services.PricingService;
import com.dorrerio.licensing.services.SubscriptionTemplateService;
import com.dorrerio.licensing.util.TokenManagement;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableAsync
@EnableScheduling
public class AppConfig implements SchedulingConfigurer {

	private final static Logger logger = LogManager.getLogger(AppConfig.class);
	
	/**
	 * Length of one hourly-cron interval in milliseconds, where 0 means not yet computed. It is
	 * static and volatile so a value written by one thread is seen by the others, and threads that
	 * race to fill it compute it from the same cron string.
	 */
	private volatile static long hourlyCronJobIntervalInMillis = 0l;
	/**
	 * Memo of hours per month, keyed by the month name and year joined with an underscore;
	 * getHourlyPrice fills it so each month's hour count is computed once per instance.
	 */
	private Map<String, Long> hoursInAMonthMap = new HashMap<>();
	
	/**
	 * One thread count sizes both the scheduled-job pool and the async pool.
	 */
	@Value("${scheduler-threadPool-size}")
	private int threadPoolSize;
	@Value("${billing-scheduler-cron}")
	private String billingSchedulerCron;
	@Value("${hourly-scheduler-cron}")
	private String hourlySchedulerCron;

	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		taskRegistrar.setScheduler(taskExecutor());
	}

	@Bean(destroyMethod = "shutdown")
	Executor taskExecutor() {
		return Executors.newScheduledThreadPool(threadPoolSize);
	}

	/**
	 * Separate single-thread scheduler whose threads carry the FeedScheduler prefix; it is a bean
	 * of its own and is not the scheduler passed to configureTasks.
	 */
	@Bean
	ThreadPoolTaskScheduler threadPoolTaskScheduler() {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setPoolSize(1);
		threadPoolTaskScheduler.setThreadNamePrefix("FeedScheduler");
		return threadPoolTaskScheduler;
	}

	@Bean(name = "taskExecutorService")
	Executor taskExecutorService() {
		ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
		taskExecutor.setCorePoolSize(threadPoolSize);
		taskExecutor.setMaxPoolSize(threadPoolSize);
		taskExecutor.setThreadNamePrefix("ParallelProcessing");
		taskExecutor.initialize();
		return taskExecutor;
	}

	/**
	 * Joins the parts of the grouping keys and later splits them apart. String.split reads it as a
	 * regex, which matches it literally because it has no special characters. Key parts must not
	 * contain it, or the split returns more pieces than the four that are read back.
	 */
	private String delimeter = "@@";	//used as a delimiter

	@Autowired
	PricingService pricingService;

	@Autowired
	ConsumptionService consumptionService;

	@Autowired
	AggregatedConsumptionService aggregatedConsumptionService;

	@Autowired
	AccountLicenseAssociationService accountLicenseAssociationService;

	@Autowired
	InvoiceService invoiceService;

	@Autowired
	AccountService accountService;

	/**
	 * Bills the accounts that the account service matches to the window from now to the next fire
	 * time of the same cron, so consecutive runs cover adjacent windows.
	 */
	@Scheduled(cron = "${billing-scheduler-cron}")
	public void BillingScheduler() {
		try {
			LocalDateTime currentDateTime = TokenManagement.getCurrentLocalDateTime();
			logger.trace("Billing started at : {}.", currentDateTime);
			long fromDate = TokenManagement.getDateTimeToTimestamp(currentDateTime);
			long toDate = TokenManagement.getNextExecutionDateTimeOfCronInMillis(billingSchedulerCron, currentDateTime);
			List<Account> accountList = accountService.findAllAccountsByInvoiceFromAndToDate(fromDate, toDate);
			// Groups every association, not only those of the fetched accounts, under account name
			// + delimiter + project name; the loop below looks each account up by the same key
			// built from its SaaS account and project names.
			Map<String, List<AccountLicenseAssociation>> alaGrpByAccPrjMap = accountLicenseAssociationService
					.getAllAccountLicenseAssociation().stream().collect(Collectors.groupingBy(
							ala -> (ala.getAccountName() + delimeter + ala.getProjectName()), Collectors.toList()));

			// Either side empty means there is nothing to bill: no accounts are in the window, or
			// there are no associations to bill them against.
			if (accountList == null || accountList.isEmpty() || alaGrpByAccPrjMap == null
					|| alaGrpByAccPrjMap.isEmpty()) {
				logger.debug("No data found to perform the billing.");
				return;
			}

			// Iterate through the list of registered accounts
			for (Account account : accountList) {
				String accountName = account.getSaasAccountName();
				String projectName = account.getSaasProjectName();
				// Null when no association shares this account's key; the billing call then fails
				// and the catch for this account logs the error.
				List<AccountLicenseAssociation> accountLicenseAssociationList = alaGrpByAccPrjMap
						.get(accountName + delimeter + projectName);
				// Each account has its own try block, so one account that cannot be billed does not
				// stop the rest.
				try {
					processBillingOfEachAccountAndProject(account, accountLicenseAssociationList, TokenManagement.getTimestampToDateTime(fromDate), TokenManagement.getTimestampToDateTime(toDate));
				} catch (Exception e) {
					logger.error("Exception occurred while billing account: {}, project: {}: {}.", accountName, projectName, e);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred in processConsumptionsListMapForTimeperiod : {}.", e);
		}
	}
	
	/**
	 * Runs on daily-scheduler-cron and hands the whole job to cleanDeletedAccount; nothing here
	 * catches its exceptions.
	 */
	@Scheduled(cron = "${daily-scheduler-cron}")
	public void deleteCustomerFromStripe() {
		accountService.cleanDeletedAccount();
	}

	/**
	 * Creates the invoice for one account and project, then saves every association of that pair.
	 * An association with no ACTIVE license, including one with no licenses at all, is set to
	 * CANCELLED before the save; the others keep their status.
	 */
	@Async("taskExecutorService")
	@Transactional
	private void processBillingOfEachAccountAndProject(Account account, List<AccountLicenseAssociation> accountLicenseAssociationList, LocalDateTime fromDate, LocalDateTime toDate) throws Exception {
		invoiceService.processBillingOfAccountAndProject(account, accountLicenseAssociationList, fromDate, toDate, true);
		for (AccountLicenseAssociation accountLicenseAssociation : accountLicenseAssociationList) {
			// Starts true so that an empty license list counts as all inactive; the first ACTIVE
			// license clears the flag and ends the scan.
			boolean allInactive = true;
			for (LicenseDetails licenseDetails : accountLicenseAssociation.getLicenseDetails()) {
				if (licenseDetails.getLicenseStatus() == AccountStatusEnum.ACTIVE.getVal()) {
					allInactive = false;
					break;
				}
			}
			if (allInactive)
				accountLicenseAssociation.setAccountStatus(AccountStatusEnum.CANCELLED.getVal());
			// The save cascades to the account, so it must carry the invoice window moved above.
			accountLicenseAssociation.setAccount(account);
			accountLicenseAssociationService.updateAccountDetails(accountLicenseAssociation);
		}
	}

	/**
	 * Pays the invoices that the invoice service returns for CREATED status with a due-date bound
	 * at the end of today.
	 */
	@Scheduled(cron = "${payment-scheduler-cron}")
	public void PaymentScheduler() {
		try {
			long endOfDay = TokenManagement.getDateTimeToTimestamp(TokenManagement.getEndOfDay(TokenManagement.getCurrentLocalDateTime()));
			List<Invoice> invoiceList = invoiceService.findInvoiceForGivenStatusBeforeDueDate(InvoiceStatusEnum.CREATED.getVal(), endOfDay);
			for(Invoice invoice:invoiceList) {
				try {
					// payInvoice returns the invoice with its new status, and the save runs before
					// the status check, so a FAILURE outcome is stored as well.
					invoice = invoiceService.payInvoice(null, invoice, null, false);
					invoiceService.save(invoice);
					if(invoice.getInvoiceStatus() == InvoiceStatusEnum.FAILURE.getVal()) {
						logger.error("Exception occurred during payment of invoice.");
						// The throw only routes the failure into the catch below, which logs it
						// and continues with the next invoice.
						throw new Exception("Payment of Invoice: "+invoice.getInvoiceId() +" failed.");
					}
				} catch (Exception e) {
					logger.error("Exception occurred while paying invoice: {}.", e);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred in processConsumptionsListMapForTimeperiod: {}.", e);
		}
	}

	/**
	 * Aggregates the slot the hourly cron has just closed, then any older unprocessed slots, and
	 * selects feeds by the operation type hourly.
	 */
	@Scheduled(cron = "${hourly-scheduler-cron}")
	public void HourlyAggregation() {
		processConsumptionBasedOnOperationType("hourly", hourlySchedulerCron, getHourlyCronJobIntervalInMillis());
	}
	
	/**
	 * Computes the interval on first use and reuses it afterwards; a computed value of 0 is never
	 * cached and is recomputed on each call.
	 */
	private long getHourlyCronJobIntervalInMillis() {
		if(hourlyCronJobIntervalInMillis == 0l) {
			hourlyCronJobIntervalInMillis = TokenManagement.getIntervalOfCronInMillis(hourlySchedulerCron);
		}
		return hourlyCronJobIntervalInMillis;
	}
	
	/**
	 * Derives the slot that just ended from the cron itself. Take a cron that fires on the hour,
	 * an interval of 3,600,000 ms and now at 10:00:05. Now minus one interval is 09:00:05 and now
	 * minus two is 08:00:05; their next fire times give toDateTime 10:00 and fromDateTime 09:00.
	 */
	private void processConsumptionBasedOnOperationType(String operationType, String cronExpression, long cronIntervalInMills) {
		try {
			long currentDateTimeInMillis = TokenManagement.getCurrentTimeStamp();
			LocalDateTime toDateTime = TokenManagement.getNextExecutionDateTimeOfCron(cronExpression, TokenManagement.getTimestampToDateTime(currentDateTimeInMillis - cronIntervalInMills));
			LocalDateTime fromDateTime = TokenManagement.getNextExecutionDateTimeOfCron(cronExpression, TokenManagement.getTimestampToDateTime(currentDateTimeInMillis - (2 * cronIntervalInMills)));
			LocalDateTime currentDateTime = TokenManagement.getTimestampToDateTime(currentDateTimeInMillis);
			logger.info("Aggregation initiated at {} for the cron expression {}.", currentDateTime, cronExpression);
			logger.info("{} aggregation will cover the period from {} to {}", operationType, fromDateTime, toDateTime);
			
			//going to process consumptionsList of given time zone.
			processConsumptionsListMapForTimeperiod(false, operationType, fromDateTime, toDateTime);
			//going to process consumptionsList of backlog time zone.
			processBacklogEntries(operationType, toDateTime, cronExpression, cronIntervalInMills);
		} catch (Exception e) {
			logger.error("Exception occurred while processing consumption for each operation type: {}.", e.getMessage());
		} 
	}
	
	/**
	 * Drains older unprocessed feeds one slot at a time, earliest first. It stops when none remain
	 * or when the earliest lies after uptoDateTime, which belongs to the current-slot pass. Each
	 * pass must persist its feeds as processed, because the next query returns the earliest
	 * unprocessed time again.
	 */
	private void processBacklogEntries(String operationType, LocalDateTime uptoDateTime, String cronExpression, long cronIntervalInMills) {
		boolean backlogStatus = true;
		Long backLogEntryTime = null;
		try {
			while (true) {
				backLogEntryTime = consumptionService.findFirstValidFeedTime(ProcessedStatusEnum.UNPROCESSED.getVal(), operationType);
				
				if(backLogEntryTime == null) {
					logger.debug("No backlog data found to perform aggregation for operation type : {}.", operationType);
					return ;
				}
				
				LocalDateTime backlogDateTime = TokenManagement.getTimestampToDateTime(backLogEntryTime);
				// A feed exactly at uptoDateTime is not after it, so it is still handled here as
				// backlog.
				if(backlogDateTime.compareTo(uptoDateTime) > 0) {
					logger.debug("Ignoring data to perform aggregation for backlog time: {} as it lies in current time slot.", backlogDateTime);
					return ;
				}
				
				// Rebuilds the slot around the feed time. A feed at 07:20 on an hourly cron gives
				// toDateTime 08:00, the next fire after 07:20, and fromDateTime 07:00, the next
				// fire after 06:20.
				LocalDateTime toDateTime = TokenManagement.getNextExecutionDateTimeOfCron(cronExpression, backlogDateTime);
				LocalDateTime fromDateTime = TokenManagement.getNextExecutionDateTimeOfCron(cronExpression, TokenManagement.getTimestampToDateTime(backLogEntryTime - cronIntervalInMills));
				logger.info("{} aggregation will cover the period from {} to {}", operationType, fromDateTime, toDateTime);
				// backlogStatus is always true here, so feeds of the slot that were already
				// processed are read again and an existing aggregate row for the slot is reused.
				processConsumptionsListMapForTimeperiod(backlogStatus, operationType, fromDateTime, toDateTime);
			}
		} catch (Exception e) {
			logger.error("Exception occurred in processBacklogEntries: {}.", e);
		}
	}

	/**
	 * Loads the feeds of one slot and aggregates them per account, project, service and parameter.
	 */
	private boolean processConsumptionsListMapForTimeperiod(boolean backlogStatus, String operationType, LocalDateTime fromDate, LocalDateTime toDate) {
		boolean status = false;
		Map<String, List<Consumptions>> consumptionListMap = null;
		try {
			// fetching consumptions for give time zone.
			long fromDateInMills = TokenManagement.getDateTimeToTimestamp(fromDate);
			long toDateInMillis = TokenManagement.getDateTimeToTimestamp(toDate);
			List<Consumptions> consumptionsList = consumptionService.findAllValidFeeds(ProcessedStatusEnum.UNPROCESSED.getVal(), operationType, fromDateInMills, toDateInMillis);
			
			//in backlog case we should also fetch the data which has been processed in previous time-slot aggregation.
			if(backlogStatus) {
				// The aggregate totals are overwritten, not added to. Without the feeds counted by
				// an earlier pass over this slot, the recomputed row would leave them out.
				List<Consumptions> processedValidConsumptionList = consumptionService.findAllValidFeeds(ProcessedStatusEnum.PROCESSED.getVal(), operationType, fromDateInMills, toDateInMillis);
				consumptionsList.addAll(processedValidConsumptionList);
			}
			// The key ends with a trailing delimiter, and split drops the empty trailing piece, so
			// the four parts come back at indices 0 to 3.
			consumptionListMap = consumptionsList.stream().collect(Collectors.groupingBy(x -> x.getAccountName() + delimeter + x.getProjectName() + delimeter + x.getServiceName() + delimeter + x.getParameter() + delimeter, Collectors.toList()));
			findAndUpdateAggregatedConsumption(backlogStatus, consumptionListMap, fromDate, toDate);
		} catch (Exception e) {
			status = false;
			logger.error("Exception occurred in processConsumptionsListMapForTimeperiod: {}.", e);
		}
		return status;
	}

	/**
	 * For each key, splits the group's total consumption across licenses, sums the per-license
	 * rows, and writes the aggregate, the updated licenses and the feeds through one service call.
	 */
	private void findAndUpdateAggregatedConsumption(boolean backlogStatus, Map<String, List<Consumptions>> consumptionListMap, LocalDateTime fromDate, LocalDateTime toDate) {
		if (consumptionListMap == null || consumptionListMap.isEmpty()) {
			logger.info("No data found to perform aggregation.");
			return;
		}
		
		for (Map.Entry<String, List<Consumptions>> entry : consumptionListMap.entrySet()) {
			String[] arr = entry.getKey().split(delimeter);
			double totalConsumption = consumptionService.getTotalConsumption(entry.getValue());
			// The slot end in milliseconds is passed on as afterDate; it bounds the association
			// query and also picks the month used for hourly prices.
			Map<LicenseDetails, Double[]> licenseDetailsConsumptionMap = getLicenseMapWithConsumptionUnits(arr[0], arr[1], arr[2], arr[3], totalConsumption, TokenManagement.getDateTimeToTimestamp(toDate));
			List<Consumptions> consumedDataSetTobeUpdated = entry.getValue();
			logger.trace("License With Consumption Map: {}, Account Name: {}, Project Name: {}, Service Name: {}, Parameter: {}", licenseDetailsConsumptionMap, arr[0], arr[1], arr[2], arr[3], totalConsumption);
			
			// Marks the feeds PROCESSED on the objects only; they reach storage through
			// updateAggregartedAndConsumedDataSet below.
			for (Consumptions obj : consumedDataSetTobeUpdated) {
				obj.setProcessed(ProcessedStatusEnum.PROCESSED.getVal());
				obj.setLastUpdatedTime(TokenManagement.getCurrentTimeStamp());
			}

			AggregatedConsumption aggregatedConsumption = null;
			// The map keys carry the consumed credits and units, plus any EXPIRED status set
			// during allocation, and they are saved with the aggregate.
			List<LicenseDetails> updatedLicenseDetailsList = new ArrayList<LicenseDetails>(licenseDetailsConsumptionMap.keySet());
			/**
			 * Each row of consumptionUnitsAndCostArr holds, for one license:
			 * usage credits, usage units, over usage credits, over usage units and consumption cost.
			 */
			Double[][] consumptionUnitsAndCostArr = licenseDetailsConsumptionMap.values().toArray(new Double[0][]);
			// Sums each column over all licenses. Rows [5, 0.5, 0, 0, 1.2] and [3, 0.3, 2, 0.2,
			// 0.9] give 8 usage credits, 0.8 usage units, 2 over usage credits, 0.2 over usage
			// units and 2.1 cost. An empty map, as when no active license matches, leaves all five
			// at 0, and the feeds are still marked processed.
			double usageCredits = 0d;
			double usageUnits = 0d;
			double overUsageCredits = 0d;
			double overUsageUnits = 0d;
			double consumptionCost = 0d;
			for (int i = 0; i < consumptionUnitsAndCostArr.length; i++) {
				usageCredits += consumptionUnitsAndCostArr[i][0];
				usageUnits += consumptionUnitsAndCostArr[i][1];
				overUsageCredits += consumptionUnitsAndCostArr[i][2];
				overUsageUnits += consumptionUnitsAndCostArr[i][3];
				consumptionCost += consumptionUnitsAndCostArr[i][4];
			}
			// Only a backlog pass looks for an existing row with the same key and slot start; a
			// current-slot pass always builds a new row.
			if (backlogStatus) {
				aggregatedConsumption = aggregatedConsumptionService.findACForGivenAccPrjSvcPrmAndTs(arr[0], arr[1], arr[2], arr[3], TokenManagement.getDateTimeToTimestamp(fromDate));
			}
			if (aggregatedConsumption == null) {
				aggregatedConsumption = new AggregatedConsumption();
				aggregatedConsumption.setAccountName(arr[0]);
				aggregatedConsumption.setProjectName(arr[1]);
				aggregatedConsumption.setServiceName(arr[2]);
				aggregatedConsumption.setParameter(arr[3]);
				aggregatedConsumption.setCreationDate(TokenManagement.getCurrentTimeStamp());
				aggregatedConsumption.setProcessed(ProcessedEnum.NO.getVal());
				// Set from getCurrentMonth rather than from fromDate or toDate; a reused backlog
				// row keeps the month it was created with.
				aggregatedConsumption.setBillingMonth(TokenManagement.getCurrentMonth()); // current month
				aggregatedConsumption.setSlotStartTime(TokenManagement.getDateTimeToTimestamp(fromDate));
				aggregatedConsumption.setSlotEndTime(TokenManagement.getDateTimeToTimestamp(toDate));
			}
			// These replace any totals already on a reused row rather than adding to them.
			aggregatedConsumption.setUsageCredits(usageCredits);
			aggregatedConsumption.setUsageUnits(usageUnits);
			aggregatedConsumption.setOverUsageCredits(overUsageCredits);
			aggregatedConsumption.setOverUsageUnits(overUsageUnits);
			aggregatedConsumption.setConsumptionCost(consumptionCost);
			aggregatedConsumption.setLastUpdatedTime(TokenManagement.getCurrentTimeStamp());
			try {
				logger.debug("Billing Month: {}, Usage Units: {}, Over Usage Units: {}, Consumption Cost: {}.", aggregatedConsumption.getBillingMonth(), aggregatedConsumption.getUsageUnits(), aggregatedConsumption.getOverUsageUnits(), aggregatedConsumption.getConsumptionCost());
				consumptionService.updateAggregartedAndConsumedDataSet(updatedLicenseDetailsList, aggregatedConsumption, consumedDataSetTobeUpdated);
			} catch(RuntimeException e) {
				logger.error("Exception occurred in findAndUpdateAggregatedConsumption: {}.", e);
			}
		}
	}
	
	
	/**
	 * Splits one group's consumption, counted in credits, across the account's matching licenses
	 * and returns the five-figure row for each license that findAndUpdateAggregatedConsumption
	 * sums. Draw order: free-trial licenses, then create-your-own-plan licenses within their
	 * credits, then pay-as-you-go, then create-your-own-plan overage from the latest registered.
	 * Each pass stops once consumption reaches 0, and any exception yields an empty map.
	 */
	public Map<LicenseDetails, Double[]> getLicenseMapWithConsumptionUnits(String account, String project,
			String serviceName, String parameter, double consumption, long afterDate) {
		try {
			// Passes ACTIVE as both the association status and the license status, with the slot
			// end and the current time as the time bounds.
			List<AccountLicenseAssociation> accountLicenseAssociationList = accountLicenseAssociationService
			.getALAForGivenAccPrjSvcPrmStatus(account, project, AccountStatusEnum.ACTIVE.getVal(),
					serviceName, parameter, AccountStatusEnum.ACTIVE.getVal(), afterDate,
					TokenManagement.getCurrentTimeStamp());

			// With no active association nothing is charged; the empty map makes the caller store
			// zero totals.
			if (accountLicenseAssociationList == null || accountLicenseAssociationList.isEmpty()) {
				logger.error("License is not available for this service: {} and parameter: {} for this account: {} and project: {}.", serviceName, parameter, account, project);
				return new HashMap<>();
			}

			Map<LicenseDetails, Double[]> licenseConsumptionUnitsMap = new HashMap<>();

			// The helpers return null on any failure. The loops below then throw, and the method
			// falls through to the empty map.
			List<LicenseDetails> freeTrialLicenses = getLicensesBasedOnSubscriptionType(accountLicenseAssociationList, serviceName, parameter, SubscriptionTypeEnum.FREETRIAL.getVal());
			List<LicenseDetails> paygLicenses = getLicensesBasedOnPlanType(accountLicenseAssociationList, serviceName, parameter, PlanTypeEnum.PAY_AS_YOU_GO.getVal());
			List<LicenseDetails> cyopLicenses = getLicensesBasedOnPlanType(accountLicenseAssociationList, serviceName, parameter, PlanTypeEnum.CREATE_YOUR_OWN_PLAN.getVal());

			// Holds prices fetched once per price id for this call. getHourlyPrice converts the
			// unit price on the first fetch, using the aggregation type of the first license seen
			// with that price id.
			Map<Long, PriceDetails> priceDetailsMap = new HashMap<Long, PriceDetails>();

			// Free-trial licenses, oldest association first, are drawn under create-your-own-plan
			// rules, so each one takes no more than its credits allow.
			for (int freeTrialLicensesIndex = 0; consumption > 0 && freeTrialLicensesIndex < freeTrialLicenses.size(); freeTrialLicensesIndex++) {
				LicenseDetails licenseDetails = freeTrialLicenses.get(freeTrialLicensesIndex);
				Double[] creditsUsageAndConsumptionArr = getLicenseCreditUsage(licenseDetails, consumption, PlanTypeEnum.CREATE_YOUR_OWN_PLAN, false);

				double licenseCreditsUsage = creditsUsageAndConsumptionArr[0];
				// Converts credits to units: with creditsPerUnit 10, 25 credits is 2.5 units.
				double licenseUnitsUsage = licenseCreditsUsage / licenseDetails.getCreditsPerUnit();
				licenseDetails.setConsumedCredits(licenseCreditsUsage);
				licenseDetails.setConsumedUnits(licenseUnitsUsage);
				logger.debug("License details are mapped with consumption units: {}.", licenseDetails);
				double usageUnits = creditsUsageAndConsumptionArr[1] / licenseDetails.getCreditsPerUnit();
				double overUsageUnits = creditsUsageAndConsumptionArr[2] / licenseDetails.getCreditsPerUnit();
				if(!priceDetailsMap.containsKey(licenseDetails.getPriceId())) {
					PriceDetails priceDetails = pricingService.getPricingById(licenseDetails.getPriceId());
					priceDetails.setUnitPrice(getHourlyPrice(priceDetails.getUnitPrice(), licenseDetails.getOverallAggregationTypeEnum(), afterDate));
					priceDetailsMap.put(licenseDetails.getPriceId(), priceDetails);
				}
				// Cost is usage units times the unit price, which is hourly for INCREMENTAL, plus
				// over-usage units times the add-on price. For example, 2 units at 0.5 plus 1 unit
				// at 0.8 costs 1.8.
				double consumptionCost = usageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getUnitPrice() + overUsageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getAddonPrice();

				// Only the credits this license actually took leave the pool; the rest passes to
				// the next license.
				consumption -= creditsUsageAndConsumptionArr[1] + creditsUsageAndConsumptionArr[2];

				// A license already in the map is merged instead of replaced. CUMULATIVE adds the
				// usage figures, other types keep the larger of old and new, and over-usage and
				// cost are always added. With 4 previous usage credits and 6 new ones, the row
				// shows 10 when cumulative and 6 otherwise.
				if (licenseConsumptionUnitsMap.containsKey(licenseDetails)) {
					Double[] tempArr = licenseConsumptionUnitsMap.get(licenseDetails);
					if(licenseDetails.getOverallAggregationTypeEnum() == OverallAggregationTypeEnum.CUMULATIVE) {
						creditsUsageAndConsumptionArr[1] += tempArr[0];
						usageUnits += tempArr[1];
					}else {
						creditsUsageAndConsumptionArr[1] = Math.max(tempArr[0], creditsUsageAndConsumptionArr[1]);
						usageUnits = Math.max(tempArr[1], usageUnits);
					}
					creditsUsageAndConsumptionArr[2] += tempArr[2];
					overUsageUnits += tempArr[3];
					consumptionCost += tempArr[4];
				}

				licenseConsumptionUnitsMap.put(licenseDetails,
						new Double[] { creditsUsageAndConsumptionArr[1], usageUnits, creditsUsageAndConsumptionArr[2], overUsageUnits, consumptionCost });

				// A free-trial license whose consumed units reach its unit allowance is marked
				// EXPIRED; only the free-trial pass makes this check.
				if (licenseDetails.getConsumedUnits() >= licenseDetails.getUnits()) {
					licenseDetails.setLicenseStatus(AccountStatusEnum.EXPIRED.getVal());
				}
				freeTrialLicenses.set(freeTrialLicensesIndex, licenseDetails);
			}

			// Create-your-own-plan licenses first take only what their credits cover; overage
			// waits for the last pass, so pay-as-you-go licenses are drawn before any overage is
			// charged.
			for (int cyopLicensesIndex = 0; consumption > 0 && cyopLicensesIndex < cyopLicenses.size(); cyopLicensesIndex++) {
				LicenseDetails licenseDetails = cyopLicenses.get(cyopLicensesIndex);
				Double[] creditsUsageAndConsumptionArr = getLicenseCreditUsage(licenseDetails, consumption, PlanTypeEnum.CREATE_YOUR_OWN_PLAN, false);

				double licenseCreditsUsage = creditsUsageAndConsumptionArr[0];
				double licenseUnitsUsage = licenseCreditsUsage / licenseDetails.getCreditsPerUnit();
				licenseDetails.setConsumedCredits(licenseCreditsUsage);
				licenseDetails.setConsumedUnits(licenseUnitsUsage);
				double usageUnits = creditsUsageAndConsumptionArr[1] / licenseDetails.getCreditsPerUnit();
				double overUsageUnits = creditsUsageAndConsumptionArr[2] / licenseDetails.getCreditsPerUnit();
				if(!priceDetailsMap.containsKey(licenseDetails.getPriceId())) {
					PriceDetails priceDetails = pricingService.getPricingById(licenseDetails.getPriceId());
					priceDetails.setUnitPrice(getHourlyPrice(priceDetails.getUnitPrice(), licenseDetails.getOverallAggregationTypeEnum(), afterDate));
					priceDetailsMap.put(licenseDetails.getPriceId(), priceDetails);
				}
				double consumptionCost = usageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getUnitPrice() + overUsageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getAddonPrice();

				consumption -= creditsUsageAndConsumptionArr[1] + creditsUsageAndConsumptionArr[2];
				if (licenseConsumptionUnitsMap.containsKey(licenseDetails)) {
					Double[] tempArr = licenseConsumptionUnitsMap.get(licenseDetails);
					if(licenseDetails.getOverallAggregationTypeEnum() == OverallAggregationTypeEnum.CUMULATIVE) {
						creditsUsageAndConsumptionArr[1] += tempArr[0];
						usageUnits += tempArr[1];
					}else {
						creditsUsageAndConsumptionArr[1] = Math.max(tempArr[0], creditsUsageAndConsumptionArr[1]);
						usageUnits = Math.max(tempArr[1], usageUnits);
					}
					creditsUsageAndConsumptionArr[2] += tempArr[2];
					overUsageUnits += tempArr[3];
					consumptionCost += tempArr[4];
				}

				licenseConsumptionUnitsMap.put(licenseDetails,
						new Double[] { creditsUsageAndConsumptionArr[1], usageUnits, creditsUsageAndConsumptionArr[2], overUsageUnits, consumptionCost });
				cyopLicenses.set(cyopLicensesIndex, licenseDetails);
			}

			// A pay-as-you-go draw receives the consumption itself as its allowance, so the first
			// license takes everything and the loop ends. The next license is reached only when
			// getLicenseCreditUsage fell back to zeros.
			for (int paygLicensesIndex = 0; consumption > 0 && paygLicensesIndex < paygLicenses.size(); paygLicensesIndex++) {
				LicenseDetails licenseDetails = paygLicenses.get(paygLicensesIndex);
				Double[] creditsUsageAndConsumptionArr = getLicenseCreditUsage(licenseDetails, consumption, PlanTypeEnum.PAY_AS_YOU_GO, false);

				double licenseCreditsUsage = creditsUsageAndConsumptionArr[0];
				double licenseUnitsUsage = licenseCreditsUsage / licenseDetails.getCreditsPerUnit();
				licenseDetails.setConsumedCredits(licenseCreditsUsage);
				licenseDetails.setConsumedUnits(licenseUnitsUsage);

				double usageUnits = creditsUsageAndConsumptionArr[1] / licenseDetails.getCreditsPerUnit();
				double overUsageUnits = creditsUsageAndConsumptionArr[2] / licenseDetails.getCreditsPerUnit();
				if(!priceDetailsMap.containsKey(licenseDetails.getPriceId())) {
					PriceDetails priceDetails = pricingService.getPricingById(licenseDetails.getPriceId());
					priceDetails.setUnitPrice(getHourlyPrice(priceDetails.getUnitPrice(), licenseDetails.getOverallAggregationTypeEnum(), afterDate));
					priceDetailsMap.put(licenseDetails.getPriceId(), priceDetails);
				}
				double consumptionCost = usageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getUnitPrice() + overUsageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getAddonPrice();

				consumption -= creditsUsageAndConsumptionArr[1] + creditsUsageAndConsumptionArr[2];

				if (licenseConsumptionUnitsMap.containsKey(licenseDetails)) {
					Double[] tempArr = licenseConsumptionUnitsMap.get(licenseDetails);
					if(licenseDetails.getOverallAggregationTypeEnum() == OverallAggregationTypeEnum.CUMULATIVE) {
						creditsUsageAndConsumptionArr[1] += tempArr[0];
						usageUnits += tempArr[1];
					}else {
						creditsUsageAndConsumptionArr[1] = Math.max(tempArr[0], creditsUsageAndConsumptionArr[1]);
						usageUnits = Math.max(tempArr[1], usageUnits);
					}
					creditsUsageAndConsumptionArr[2] += tempArr[2];
					overUsageUnits += tempArr[3];
					consumptionCost += tempArr[4];
				}

				licenseConsumptionUnitsMap.put(licenseDetails,
						new Double[] { creditsUsageAndConsumptionArr[1], usageUnits, creditsUsageAndConsumptionArr[2], overUsageUnits, consumptionCost });
				paygLicenses.set(paygLicensesIndex, licenseDetails);
			}
			
			// Reached only while consumption remains, as when there is no pay-as-you-go license.
			// It walks create-your-own-plan licenses from the last one, the latest registered, and
			// the first license reached takes everything that is left, mostly as over-usage.
			for(int cyopLicensesIndex = cyopLicenses.size()-1; consumption > 0 && cyopLicensesIndex >= 0; cyopLicensesIndex--) {
				LicenseDetails licenseDetails = cyopLicenses.get(cyopLicensesIndex);
				Double[] creditsUsageAndConsumptionArr = getLicenseCreditUsage(licenseDetails, consumption, PlanTypeEnum.CREATE_YOUR_OWN_PLAN, true);
				
				double licenseCreditsUsage = creditsUsageAndConsumptionArr[0];
				double licenseUnitsUsage = licenseCreditsUsage / licenseDetails.getCreditsPerUnit();
				licenseDetails.setConsumedCredits(licenseCreditsUsage);
				licenseDetails.setConsumedUnits(licenseUnitsUsage);

				double usageUnits = creditsUsageAndConsumptionArr[1] / licenseDetails.getCreditsPerUnit();
				double overUsageUnits = creditsUsageAndConsumptionArr[2] / licenseDetails.getCreditsPerUnit();
				if(!priceDetailsMap.containsKey(licenseDetails.getPriceId())) {
					PriceDetails priceDetails = pricingService.getPricingById(licenseDetails.getPriceId());
					priceDetails.setUnitPrice(getHourlyPrice(priceDetails.getUnitPrice(), licenseDetails.getOverallAggregationTypeEnum(), afterDate));
					priceDetailsMap.put(licenseDetails.getPriceId(), priceDetails);
				}
				double consumptionCost = usageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getUnitPrice() + overUsageUnits * priceDetailsMap.get(licenseDetails.getPriceId()).getAddonPrice();

				consumption -= creditsUsageAndConsumptionArr[1] + creditsUsageAndConsumptionArr[2];

				if (licenseConsumptionUnitsMap.containsKey(licenseDetails)) {
					Double[] tempArr = licenseConsumptionUnitsMap.get(licenseDetails);
					if(licenseDetails.getOverallAggregationTypeEnum() == OverallAggregationTypeEnum.CUMULATIVE) {
						creditsUsageAndConsumptionArr[1] += tempArr[0];
						usageUnits += tempArr[1];
					}else {
						creditsUsageAndConsumptionArr[1] = Math.max(tempArr[0], creditsUsageAndConsumptionArr[1]);
						usageUnits = Math.max(tempArr[1], usageUnits);
					}
					creditsUsageAndConsumptionArr[2] += tempArr[2];
					overUsageUnits += tempArr[3];
					consumptionCost += tempArr[4];
				}

				licenseConsumptionUnitsMap.put(licenseDetails,
						new Double[] { creditsUsageAndConsumptionArr[1], usageUnits, creditsUsageAndConsumptionArr[2], overUsageUnits, consumptionCost });
			}
			
			return licenseConsumptionUnitsMap;

		} catch (Exception e) {
			logger.error("Exception occurred in getLicenseDetails: {}.", e);
		}
		return new HashMap<>();
	}

	/**
	 * Returns, for one license, the credits used on it after this draw, the credits taken within
	 * its allowance, and the over-usage credits. BigDecimal keeps the credit arithmetic exact
	 * before the values go back to double. Any exception, such as a null aggregation type, gives
	 * three zeros, so the caller's remaining consumption stays the same.
	 */
	private Double[] getLicenseCreditUsage(LicenseDetails licenseDetails, double consumption, PlanTypeEnum planTypeEnum, boolean isOverUsage) {
		BigDecimal creditsUsage, overUsage;
		BigDecimal overallCreditsUsage;
		BigDecimal consumedCredits = BigDecimal.valueOf(licenseDetails.getConsumedCredits());
		BigDecimal totalCredits = BigDecimal.valueOf(licenseDetails.getTotalCredits());
		BigDecimal consumptionInBigDecimal = BigDecimal.valueOf(consumption);
		try {
			BigDecimal remainingCredits, newCreditsUsage;
			switch(licenseDetails.getOverallAggregationTypeEnum()) {
			
			// INCREMENTAL compares a create-your-own-plan draw with the full totalCredits each
			// time and ignores earlier consumption. Pay-as-you-go gets the consumption itself as
			// its allowance, and an overage draw gets none. With a total of 50 and consumption of
			// 70, 50 credits are taken and 20 are left for later passes.
			case INCREMENTAL:
				remainingCredits = !isOverUsage ? planTypeEnum.getVal() ==  PlanTypeEnum.CREATE_YOUR_OWN_PLAN.getVal() ? totalCredits:consumptionInBigDecimal : BigDecimal.ZERO;
				newCreditsUsage = !isOverUsage ? remainingCredits.min(consumptionInBigDecimal) : consumedCredits.add(consumptionInBigDecimal);
				break;
			// Other types subtract what is already consumed. With total 100, consumed 80 and
			// consumption 30: remaining is 20, new usage 100, 20 credits are taken and 10 are
			// left. The overage draw that follows sees consumed 100, remaining 0, new usage 110
			// and over-usage 10.
			default:
				remainingCredits = planTypeEnum.getVal() == PlanTypeEnum.CREATE_YOUR_OWN_PLAN.getVal() ? totalCredits.subtract(consumedCredits).max(BigDecimal.ZERO) : consumptionInBigDecimal;
				newCreditsUsage = !isOverUsage ? consumedCredits.add(remainingCredits.min(consumptionInBigDecimal)) : consumedCredits.add(consumptionInBigDecimal);
				break;
			}
			
			// Keeps the recorded usage from dropping below what was already consumed.
			overallCreditsUsage = consumedCredits.max(newCreditsUsage);
			creditsUsage = remainingCredits.min(consumptionInBigDecimal);
			// Over-usage is the part the allowance cannot cover, and only an overage draw reports
			// it.
			overUsage = !isOverUsage ? BigDecimal.ZERO : consumptionInBigDecimal.subtract(remainingCredits);
		} catch (Exception e) {
			overallCreditsUsage = BigDecimal.ZERO;
			creditsUsage = BigDecimal.ZERO;
			overUsage = BigDecimal.ZERO;
		}
		return new Double[] {overallCreditsUsage.doubleValue(), creditsUsage.doubleValue(), overUsage.doubleValue()};
	}

	/**
	 * Takes associations of the given subscription type, oldest registration first, and picks from
	 * each the first license whose service and parameter match, ignoring case. If an association
	 * has no such license, get() throws and the method returns null.
	 */
	private List<LicenseDetails> getLicensesBasedOnSubscriptionType(List<AccountLicenseAssociation> accountLicenseAssociationList, String serviceName, String parameter, short subscriptionType) {
		try {
			logger.trace("Get Licenses Based On Subscription Type | Service Name: {}, Parameter: {}, Subscription Type: {}.", serviceName, parameter, subscriptionType);
			List<LicenseDetails> licenseDetailsList =  accountLicenseAssociationList.stream().filter(ala -> ala.getSubscriptionType() == subscriptionType)
					.sorted(Comparator.comparingLong(AccountLicenseAssociation::getRegistrationDate))
					.map(ac -> ac.getLicenseDetails().stream().filter(l -> l.getServiceName().equalsIgnoreCase(serviceName) && l.getParameter().equalsIgnoreCase(parameter)).findFirst().get())
					.collect(Collectors.toList());
			logger.debug("Filtered License Details List | Licenses: {}.", licenseDetailsList);
			return licenseDetailsList;
		}catch(Exception e) {
			logger.error("Exception occurred in getLicensesBasedOnSubscriptionType: {}.", e);
		}
		return null;
	}
	
	/**
	 * Collects every matching license of associations with the given plan type, oldest
	 * registration first. Free-trial associations are excluded so the licenses already drawn in
	 * the free-trial pass are not drawn again. Returns null on any exception.
	 */
	private List<LicenseDetails> getLicensesBasedOnPlanType(List<AccountLicenseAssociation> accountLicenseAssociationList, String serviceName, String parameter, short planType) {
		try {
			logger.trace("Service Name: {}, Parameter: {}, Plan Type: {}.", serviceName, parameter, planType);
			List<LicenseDetails> licenseDetailsList = accountLicenseAssociationList.stream().filter(ala -> ala.getPlanType() == planType && ala.getSubscriptionType() != SubscriptionTypeEnum.FREETRIAL.getVal()).sorted(Comparator.comparingLong(AccountLicenseAssociation::getRegistrationDate))
					.map(ala -> ala.getLicenseDetails().stream().filter(l -> l.getServiceName().equalsIgnoreCase(serviceName) && l.getParameter().equalsIgnoreCase(parameter)).collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());
			logger.debug("Filtered License Details List | Licenses: {}.", licenseDetailsList);
			return licenseDetailsList;
		}catch(Exception e) {
			logger.error("Exception occurred in getLicenseBasedOnPlanType: {}.", e);
		}
		return null;
	}

	/**
	 * INCREMENTAL prices are spread over the hours of the month that contains the timestamp; other
	 * types come back unchanged. A 30-day month has 720 hours if getHoursInAMonth counts 24 per
	 * day, so 72.0 becomes 0.1 per hour.
	 */
	private double getHourlyPrice(double price, OverallAggregationTypeEnum overallAggregationTypeEnum, long timestamp) {
		switch(overallAggregationTypeEnum) {
		case INCREMENTAL:
			LocalDateTime dateTime = TokenManagement.getTimestampToDateTime(timestamp);
			String monthYear = dateTime.getMonth().toString()+"_"+dateTime.getYear();
			long hoursInAMonth;
			if(hoursInAMonthMap.containsKey(monthYear)) {
				hoursInAMonth = hoursInAMonthMap.get(monthYear);
			}else {
				hoursInAMonth = TokenManagement.getHoursInAMonth(dateTime);
				hoursInAMonthMap.put(monthYear, hoursInAMonth);
			}
			return price / hoursInAMonth;
		case CUMULATIVE:
			return price;
		default:
			return price;
		}
	}

	/**
	 * At startup, reads the subscription and plan templates from /subscriptions.json at the
	 * classpath root and saves both lists through subscriptionTemplateService. The leading slash
	 * makes the path absolute, so the package of TypeReference does not change where it is looked
	 * up. An IOException from reading or parsing is logged and startup continues.
	 */
	@Bean
	CommandLineRunner runner(SubscriptionTemplateService subscriptionTemplateService) {
		return args -> {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<SubscriptionTemplateRoot> typeReference = new TypeReference<SubscriptionTemplateRoot>() {};
			InputStream inputStream = TypeReference.class.getResourceAsStream("/subscriptions.json");
			try {
				SubscriptionTemplateRoot data = mapper.readValue(inputStream, typeReference);
				subscriptionTemplateService.saveAll(data.getSubscriptions(), data.getPlans());
				logger.debug("Subscription template is saved in db");
			} catch (IOException e) {
				logger.error("Exception occurred while saving subscription template in db : {}.", e);
			}
		};
	}

}
