package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.Account;
import com.dorrerio.licensing.entity.AccountLicenseAssociation;
import com.dorrerio.licensing.entity.Invoice;
import com.dorrerio.licensing.entity.LicenseDetails;
import com.dorrerio.licensing.entity.PriceDetails;
import com.dorrerio.licensing.entity.SubscriptionTemplate;
import com.dorrerio.licensing.entity.TaxRegistration;
import com.dorrerio.licensing.enums.AccountStatusEnum;
import com.dorrerio.licensing.enums.InvoiceStatusEnum;
import com.dorrerio.licensing.enums.PaymentModeEnum;
import com.dorrerio.licensing.enums.SubscriptionTypeEnum;
import com.dorrerio.licensing.payloads.AccountDetails;
import com.dorrerio.licensing.payloads.CountryDetails;
import com.dorrerio.licensing.payloads.CustomerDetails;
import com.dorrerio.licensing.payloads.PaymentDetails;
import com.dorrerio.licensing.payloads.ServicesDetails;
import com.dorrerio.licensing.repository.InvoiceRepository;
import com.dorrerio.licensing.util.CommonUtility;
import com.dorrerio.licensing.util.Constant;
import com.dorrerio.licensing.util.TokenManagement;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class InvoiceServiceImpl implements service methods required for generating 
 * and In-Process Invoices and Payment.
 *  
 */
@Service
public class InvoiceServiceImpl implements InvoiceService {
    private static final Logger logger = LogManager.getLogger(InvoiceServiceImpl.class);

    // instance of InvoiceRepository
    @Autowired
    private InvoiceRepository invoiceRepository;

    // instance of LicenseDetailsService
    @Autowired
    private LicenseDetailsService licenseDetailsService;

    // instance of PaymentGatewayService
    @Autowired
    private PaymentGatewayService paymentGatewayService;

    // instance of AccountService
    @Autowired
    private AccountService accountService;

    // instance of SubscriptionTemplateService
    @Autowired
    private SubscriptionTemplateService subscriptionTemplateService;

    // instance of TaxRegistrationService
    @Autowired
    private TaxRegistrationService taxRegistrationService;

    // instance of PricingService
    @Autowired
    private PricingService pricingService;

    // due date duration in days for Invoices, from configuration
    @Value("${due-date-days}")
    private int dueDateDuration;

    // billing cycle scheduler cron, from configuration
    @Value("${billing-scheduler-cron}")
    private String billingSchedulerCron;

    @Override
    public void save(Invoice invoice) {
        invoiceRepository.save(invoice);
    }

    /**
     * This method returns a List of invoices for given invoice status and upto a due date.
     * @param givenStatus status of the invoice.
     * @param dueDate due date of the invoice.
     * @return List of Invoice Details.
     */
    @Override
    public List<Invoice> findInvoiceForGivenStatusBeforeDueDate(short givenStatus, long dueDate) {
        logger.trace("Finding the invoice for given status.");
        List<Invoice> invoiceList = invoiceRepository.findInvoiceForGivenStatusBeforeDueDate(givenStatus, dueDate);
        logger.debug("Invoice is successfully for given status: {}.", invoiceList);
        return invoiceList;
    }

    /**
     * This method returns list of Invoices based on fetched using Account Name, Project Name, Invoice Status, Start
     * Time and End Time.
     * @param saasAccountName Saas Account Name.
     * @param saasProjectName Saas Project Name.
     * @param invoiceStatus Invoice status to be fetched.
     * @param startTime start time of the Invoice entry.
     * @param endTime end time of the Invoice entry.
     * @return list of Invoices.
     */
    @Override
    public List<Invoice> findInvoiceForGivenAccNamePrjNameStatusAndDuration(String saasAccountName,
            String saasProjectName, short invoiceStatus, long startTime, long endTime) {
        // Starts as an empty list so that a failed query still returns an empty list, never null.
        List<Invoice> invoiceList = new ArrayList<>();
        try {
            logger.trace(
                    "Getting the Invoices for account name: {}, project name: {}, start time: {}, end time: {} and invoice status: {}.",
                    saasAccountName, saasProjectName, startTime, endTime, invoiceStatus);
            // A start time of -1 means no lower bound, so the search runs from timestamp 0.
            if (startTime == -1) {
                startTime = 0;
            }
            // An end time of -1 means no upper bound, so the search runs up to the current time.
            if (endTime == -1) {
                endTime = TokenManagement.getCurrentTimeStamp();
            }
            // The ALL status selects the query without a status filter; any other value filters on
            // that exact status.
            if (invoiceStatus == InvoiceStatusEnum.ALL.getVal()) {
                invoiceList = invoiceRepository.findInvoiceForGivenAccNamePrjNameAndDuration(saasAccountName,
                        saasProjectName, startTime, endTime);
            } else {
                invoiceList = invoiceRepository.findInvoiceForGivenAccNamePrjNameStatusAndDuration(saasAccountName,
                        saasProjectName, invoiceStatus, startTime, endTime);
            }
            logger.debug("Invoices detail list are successfully fetched: {}.", invoiceList);
        } catch (Exception e) {
            logger.error("Exception during fetching the list of invoices {}.", e.getMessage());
        }
        return invoiceList;
    }

    /**
     * This method saves the Invoice and License list.
     * 
     * @param account Account entity.
     * @param invoice Invoice entity.
     * @param licenseDetailsList License Details list.
     */
    @Override
    @Transactional
    public void saveInvoiceAndLicensesList(Account account, Invoice invoice, List<LicenseDetails> licenseDetailsList) {
        // Licenses are saved even when no invoice was produced, so status changes and credit
        // resets made during billing persist. The list must not be null.
        logger.trace("Save the invoices and license list.");
        if (licenseDetailsList.size() > 0) {
            licenseDetailsService.saveAll(licenseDetailsList);
        }
        // The account's billing window only advances, and the invoice is only saved, when the
        // invoice has a gateway id. A null invoice, passed when there is nothing to bill, leaves
        // the account dates untouched.
        if (invoice != null && invoice.getInvoiceId() != null) {
            if (account != null) {
                // Moves the window forward by one cron period. The old "to" date becomes the new
                // "from" date, and the new "to" date is the next time the billing cron fires after
                // it. For a cron firing on the 1st of each month, a window ending on the 1st of
                // one month becomes one running to the 1st of the next.
                LocalDateTime dateTime = TokenManagement.getTimestampToDateTime(account.getNextInvoiceToDate());
                long fromDate = account.getNextInvoiceToDate();
                long toDate = TokenManagement.getNextExecutionDateTimeOfCronInMillis(billingSchedulerCron, dateTime);
                account.setNextInvoiceFromDate(fromDate);
                account.setNextInvoiceToDate(toDate);
                accountService.save(account);
                logger.debug("Save the invoices and license in the account services: {}.", accountService);
            }
            invoiceRepository.save(invoice);
        }
    }

    /**
     * This method generates Invoice for given Account Details, discount, from date and to date.
     * @param accountDetails account details consists of invoice details.
     * @param discount discount percent to be applied.
     * @param fromDate from date for which invoice is being generated.
     * @param toDate to date for which invoice is being generated.
     * @return Invoice details.
     */
    @Override
    public Invoice generateInvoice(AccountDetails accountDetails, int discount, LocalDateTime fromDate,
            LocalDateTime toDate) {
        logger.trace("Generate the invoices.");
        String formattedFromDate = CommonUtility.getDateInFormat(fromDate, "MMMM dd, yyyy");
        String formattedToDate = CommonUtility.getDateInFormat(toDate, "MMMM dd, yyyy");
        // The ratio is taken over the days of fromDate's month, since toDate (the next billing run)
        // may already fall on the 1st of the next month.
        int daysInMonth = fromDate.toLocalDate().lengthOfMonth();
        double proRataRatio = CommonUtility.getProRataRatio(fromDate.getDayOfMonth(), daysInMonth);
        // Fills the coupon name's placeholders with the day before fromDate and the days of its
        // month. For example, a period from the 11th of a 30-day month gives "10" and "30".
        String proRataCouponName = Constant.PRO_RATA_COUPON_CODE
                .replace(Constant.PRO_RATA_DURATION, String.valueOf(fromDate.getDayOfMonth() - 1))
                .replace(Constant.TOTAL_DURATION, String.valueOf(daysInMonth));
        // The account, its country details and its tax registration must all exist, because each
        // is dereferenced without a null check.
        Account account = accountService
                .getAccountByPPCustomerId(accountDetails.getCustomerDetails().getPpCustomerId());
        CountryDetails countryDetails = subscriptionTemplateService
                .getCountryDetailsByCountryCode(account.getCountry());
        TaxRegistration taxRegistration = taxRegistrationService.getTaxRegistrationByCCAndState(account.getCountry(),
                countryDetails.isStateNeeded() ? account.getState() : "");
        Invoice invoice = paymentGatewayService.createInvoice(accountDetails, dueDateDuration, proRataRatio,
                proRataCouponName, discount, formattedFromDate, formattedToDate, countryDetails.isAutomaticTax(),
                taxRegistration.getRegistrationId());
        // The due date counts from the start of the billing period, not from the creation time.
        // The 24L keeps the arithmetic in long: 15 days gives 15 * 86,400,000 = 1,296,000,000 ms,
        // and larger day counts would overflow int.
        invoice.setDueDate(TokenManagement.getDateTimeToTimestamp(fromDate) + (dueDateDuration * 24L * 60 * 60 * 1000));
        // Reminders stay at 0 unless sending the invoice succeeds below.
        invoice.setReminders(0L);
        invoice.setCreationDate(System.currentTimeMillis());
        invoice.setAccount(account);
        logger.debug("Invoices are generated: {}.", invoice);
        // Failures in fetching the link or sending the invoice are only logged. The invoice is
        // still returned, without a link or with reminders at 0.
        try {
            logger.debug("Invoice link is successfully sent.");
            invoice.setInvoiceLink(paymentGatewayService.getInvoice(invoice.getInvoiceId()));
        } catch (Exception e) {
            logger.error("Exception during generating the invoice link.");
            e.printStackTrace();
        }
        try {
            if (paymentGatewayService.sendInvoiceOrReceipt(invoice.getInvoiceId())) {
                invoice.setReminders(1L);
            }
        } catch (Exception e) {
            logger.error("Exception during generating the invoice.");
            e.printStackTrace();
        }
        return invoice;
    }

    /**
     * This method performs payment operation for given invoice.
     * @param customerId customer ID for pay the invoice.
     * @param invoice invoice is provided as argument input for which payment is to be done.
     * @param cardId customer card id.
     * @param isDefault whether the card is to be made the default one.
     * @return Invoice details.
     */
    @Override
    public Invoice payInvoice(String customerId, Invoice invoice, String cardId, boolean isDefault) {
        // Only the passed invoice is changed and nothing is persisted here. On success the link is
        // fetched again after payment; on failure the existing link is kept.
        if (paymentGatewayService.payInvoice(customerId, invoice.getInvoiceId(), cardId, isDefault)) {
            invoice.setInvoiceStatus(InvoiceStatusEnum.PAID.getVal());
            invoice.setInvoiceLink(paymentGatewayService.getInvoice(invoice.getInvoiceId()));
        } else {
            invoice.setInvoiceStatus(InvoiceStatusEnum.FAILURE.getVal());
        }
        logger.debug("Pay the invoice: {}.", invoice);
        return invoice;
    }

    /**
     * This method process billing of an account and a project.
     * @param account Account entity.
     * @param accountLicenseAssociationList list of AccountLicenseAssociation entities.
     * @param fromDate from date.
     * @param toDate to date.
     * @param isRenewLicense boolean flag for license renewal.
     * @return Invoice details for the account and project.
     */
    @Override
    public Invoice processBillingOfAccountAndProject(Account account,
            List<AccountLicenseAssociation> accountLicenseAssociationList, LocalDateTime fromDate, LocalDateTime toDate,
            boolean isRenewLicense) throws Exception {
        // Precondition: at least one association must carry an account with a ppCustomerId,
        // otherwise findFirst().get() throws NoSuchElementException. The first such id is used for
        // the whole list.
        Stream<String> ppCustomerIdStream = accountLicenseAssociationList.stream()
                .filter(ala -> (ala.getAccount() != null && ala.getAccount().getPpCustomerId() != null))
                .map(ala -> ala.getAccount().getPpCustomerId());
        if (ppCustomerIdStream != null) {
            String ppCustomerId = ppCustomerIdStream.findFirst().get();
            // Collects licenses whose renew date has the same year and month as fromDate; the day
            // and time are ignored.
            Set<String> renewLicenseIdSet = accountLicenseAssociationList.stream()
                    .filter(ala -> isInCurrentMonth(fromDate,
                            TokenManagement.getTimestampToDateTime(ala.getRenewLicenseDate())))
                    .map(ala -> ala.getCrLicenseId()).collect(Collectors.toSet());
            Pair<AccountDetails, List<LicenseDetails>> accountAndLicensesDetailsPair = getAccountDetailsForBillingItems(
                    ppCustomerId, account, accountLicenseAssociationList, isRenewLicense, renewLicenseIdSet);
            AccountDetails accountDetails = accountAndLicensesDetailsPair.getKey();
            List<LicenseDetails> licenseDetailsList = accountAndLicensesDetailsPair.getValue();
            Invoice invoice = null;
            int discount = 0;
            // An invoice is created only when at least one billable line was built. Otherwise null
            // goes on, so only the changed licenses are saved.
            if (accountDetails.getServicesDetails().size() > 0) {
                invoice = generateInvoice(accountDetails, discount, fromDate, toDate);
            }
            saveInvoiceAndLicensesList(account, invoice, licenseDetailsList);
            return invoice;
        } else {
            logger.error("No ppCustomerId found for account: {}, project: {}.", account.getSaasAccountName(),
                    account.getSaasProjectName());
            throw new Exception("No ppCustomerId found for account: " + account.getSaasAccountName() + ", project: "
                    + account.getSaasProjectName() + ".");
        }
    }

    /**
     * This method returns AccountDetails and LicensesDetails for billing items.
     * @param ppCustomerId payment processor customer id.
     * @param account Account entity.
     * @param accountLicenseAssociationList list of AccountLicenseAssociation entities.
     * @param isRenewLicense boolean flag for license renewal.
     * @param renewLicenseIdSet Set of renew license CRLicense ID.
     * @return Pair of AccountDetails and List of LicenseDetails.
     */
    private Pair<AccountDetails, List<LicenseDetails>> getAccountDetailsForBillingItems(String ppCustomerId,
            Account account, List<AccountLicenseAssociation> accountLicenseAssociationList, boolean isRenewLicense,
            Set<String> renewLicenseIdSet) {
        AccountDetails accountDetails = new AccountDetails();
        accountDetails.setAccountName(account.getSaasAccountName());
        accountDetails.setProjectName(account.getSaasProjectName());
        accountDetails.setSubscriptionType(SubscriptionTypeEnum.PRO.getVal());
        CustomerDetails customerDetails = new CustomerDetails();
        customerDetails.setPpCustomerId(ppCustomerId);
        accountDetails.setCustomerDetails(customerDetails);
        logger.debug("Account details of process billing of each account and project: {}.", accountDetails);
        PaymentDetails paymentDetails = new PaymentDetails();
        paymentDetails.setPaymentMode(PaymentModeEnum.MONTHLY.getVal());
        accountDetails.setPaymentDetails(paymentDetails);
        List<ServicesDetails> servicesDetailsList = new ArrayList<ServicesDetails>();
        List<LicenseDetails> licenseDetailsList = new ArrayList<>();
        // Only PRO associations are billed. A cancelled license is kept only while it still has
        // consumed credits, so its last usage gets billed. Lines are built per template, then per
        // price.
        Map<Long, List<LicenseDetails>> ldListGrpByTemplateIdMap = accountLicenseAssociationList.stream()
                .filter(ala -> (ala.getSubscriptionType() == SubscriptionTypeEnum.PRO.getVal()))
                .map(ala -> ala.getLicenseDetails()).flatMap(Collection::stream)
                .filter(l -> (l.getLicenseStatus() != AccountStatusEnum.CANCELLED.getVal() || l.getConsumedCredits() != 0))
                .collect(Collectors.groupingBy(l -> l.getTemplateId()));
        for (Map.Entry<Long, List<LicenseDetails>> ldListGrpByTemplateIdEntry : ldListGrpByTemplateIdMap.entrySet()) {
            long templateId = ldListGrpByTemplateIdEntry.getKey();
            SubscriptionTemplate subscriptionTemplate = subscriptionTemplateService
                    .getSubscriptionTemplateByTemplateId(templateId);
            // Licenses under an unknown template are neither billed nor saved.
            if (subscriptionTemplate == null) {
                logger.error("No Subscription Found for the given templateId: {}.", templateId);
                continue;
            }
            Map<Long, List<LicenseDetails>> ldListGrpByPriceIdMap = ldListGrpByTemplateIdEntry.getValue().stream()
                    .collect(Collectors.groupingBy(l -> l.getPriceId()));
            for (Map.Entry<Long, List<LicenseDetails>> ldListGrpByPriceIdEntry : ldListGrpByPriceIdMap.entrySet()) {
                long priceId = ldListGrpByPriceIdEntry.getKey();
                // priceDetails is dereferenced without a null check whenever a line is built, so
                // the price must exist.
                PriceDetails priceDetails = pricingService.getPricingById(priceId);
                double unitsConsumed = 0;
                double unitsBought = 0;
                double payAsYouGoUnitsConsumed = 0;
                double renewUnits = 0;
                for (LicenseDetails licenseDetails : ldListGrpByPriceIdEntry.getValue()) {
                    boolean flag = false;
                    // A pending cancellation is finalised by this billing run; flag marks the
                    // license for saving.
                    if (licenseDetails.getLicenseStatus() == AccountStatusEnum.CANCELLATION_IN_PROGRESS.getVal()) {
                        licenseDetails.setLicenseStatus(AccountStatusEnum.CANCELLED.getVal());
                        flag = true;
                    }
                    // Units of 0 or less mean pay-as-you-go, where all consumption is billed.
                    // Positive units are bought, and the add-on line is consumption beyond them
                    // summed over the whole price group. Example: A bought 100 and used 130, B has
                    // 0 and used 40. That gives consumed 170, bought 100, pay-as-you-go 40 and
                    // add-on 170 - 40 - 100 = 30. A license using less than it bought offsets one
                    // that used more.
                    unitsConsumed += licenseDetails.getConsumedUnits();
                    unitsBought += Math.max(licenseDetails.getUnits(), 0);
                    payAsYouGoUnitsConsumed += licenseDetails.getUnits() <= 0 ? licenseDetails.getConsumedUnits() : 0;
                    // This runs after the cancellation check, so a license just moved to CANCELLED
                    // is not renewed.
                    renewUnits += renewLicenseIdSet.contains(licenseDetails.getCrLicenseId())
                            && licenseDetails.getUnits() > 0
                            && licenseDetails.getLicenseStatus() == AccountStatusEnum.ACTIVE.getVal()
                                    ? licenseDetails.getUnits()
                                    : 0;
                    // The reset comes after the usage has been summed. Doing it earlier would bill
                    // zero. It happens only on renewal runs and only when credits were consumed.
                    if (licenseDetails.getConsumedCredits() != 0 && isRenewLicense) {
                        licenseDetails.setConsumedCredits(0);
                        licenseDetails.setConsumedUnits(0);
                        flag = true;
                    }
                    if (flag) {
                        licenseDetailsList.add(licenseDetails);
                    }
                }
                logger.debug("License details for process billing: {}.", licenseDetailsList);
                // Pay-as-you-go and renewal lines use the base price id; the add-on line uses
                // ppAddOnPriceId.
                double totalUnitsConsumed = payAsYouGoUnitsConsumed;
                double totalAddOnUnitsConsumed = unitsConsumed - payAsYouGoUnitsConsumed - unitsBought;
                if (totalUnitsConsumed > 0) {
                    ServicesDetails servicesDetails = new ServicesDetails();
                    servicesDetails.setPpTemplateId(subscriptionTemplate.getPpTemplateId());
                    servicesDetails.setDescription(subscriptionTemplate.getDescription());
                    servicesDetails.setServiceName(subscriptionTemplate.getServiceName());
                    servicesDetails.setParameter(subscriptionTemplate.getParameter());
                    // Fractional units are rounded up, so 12.2 bills as 13.
                    servicesDetails.setUnits((long) Math.ceil(totalUnitsConsumed));
                    servicesDetails.setAddOn(false);
                    servicesDetails.setCurrency(priceDetails.getCurrency());
                    servicesDetails.setPpPriceId(priceDetails.getPpPriceId());
                    servicesDetailsList.add(servicesDetails);
                }
                if (totalAddOnUnitsConsumed > 0) {
                    ServicesDetails addOnServiceDetails = new ServicesDetails();
                    addOnServiceDetails.setPpTemplateId(subscriptionTemplate.getPpTemplateId());
                    addOnServiceDetails.setDescription(subscriptionTemplate.getDescription());
                    addOnServiceDetails.setServiceName(subscriptionTemplate.getServiceName());
                    addOnServiceDetails.setParameter(subscriptionTemplate.getParameter());
                    addOnServiceDetails.setUnits((long) Math.ceil(totalAddOnUnitsConsumed));
                    addOnServiceDetails.setAddOn(true);
                    addOnServiceDetails.setCurrency(priceDetails.getCurrency());
                    addOnServiceDetails.setPpPriceId(priceDetails.getPpAddOnPriceId());
                    servicesDetailsList.add(addOnServiceDetails);
                }
                if (renewUnits > 0 && isRenewLicense) {
                    ServicesDetails renewLicensesServiceDetails = new ServicesDetails();
                    renewLicensesServiceDetails.setPpTemplateId(subscriptionTemplate.getPpTemplateId());
                    renewLicensesServiceDetails.setDescription(subscriptionTemplate.getDescription());
                    renewLicensesServiceDetails.setServiceName(subscriptionTemplate.getServiceName());
                    renewLicensesServiceDetails.setParameter(subscriptionTemplate.getParameter());
                    renewLicensesServiceDetails.setUnits((long) Math.ceil(renewUnits));
                    renewLicensesServiceDetails.setAddOn(false);
                    renewLicensesServiceDetails.setCurrency(priceDetails.getCurrency());
                    renewLicensesServiceDetails.setPpPriceId(priceDetails.getPpPriceId());
                    servicesDetailsList.add(renewLicensesServiceDetails);
                }
            }
        }
        logger.info("Services details, add on service details and renew license services details: {}.",
                servicesDetailsList);
        accountDetails.setServicesDetails(servicesDetailsList);
        return new Pair<>(accountDetails, licenseDetailsList);
    }

    /**
     * Compares only year and month. The 1st and the 31st of the same month match; the same month
     * in different years does not.
     */
    public boolean isInCurrentMonth(LocalDateTime billingMonthDateTime, LocalDateTime licenseDateTime) {
        YearMonth billingYearMonth = YearMonth.from(billingMonthDateTime);
        YearMonth licenseYearMonth = YearMonth.from(licenseDateTime);
        return billingYearMonth.equals(licenseYearMonth);
    }
}
