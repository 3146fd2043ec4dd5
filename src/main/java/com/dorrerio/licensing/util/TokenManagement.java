/*
 * Time helpers that read the clock in UTC and convert between LocalDateTime and epoch
 * milliseconds, always treating a LocalDateTime as UTC, so results do not depend on the server's
 * default zone. Month boundaries, day boundaries and hours per month are computed on
 * LocalDateTime, and the cron helpers use Spring's CronExpression to find upcoming run times and
 * the gap between them. The interface also exposes one shared map of TokenString entries.
 */
package com.dorrerio.licensing.util;

import com.dorrerio.licensing.enums.DurationTypeEnum;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.scheduling.support.CronExpression;

public interface TokenManagement {

	/**
	 * Interface fields are implicitly public, static and final, so this single map is shared by
	 * all code in the process; ConcurrentHashMap rejects null keys and values.
	 */
	static final Map<String, TokenString> tokenMemory = new ConcurrentHashMap<>();

	
	public static long getCurrentTimeStamp() {
		return LocalDateTime.now(ZoneOffset.UTC)
				.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();// current timeStamp in millis.
	}
	
	public static long addYearsInCurrentTimeStamp(long addonyears) {
		LocalDateTime ldt = LocalDateTime.now(ZoneOffset.UTC);
		return ldt.plusYears(addonyears).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/**
	 * Each branch compares durationType to one DurationTypeEnum value; an unmatched type leaves
	 * the result at 0. plusMonths clamps to the last valid day, so the 31st plus one month lands
	 * on the 28th, 29th or 30th.
	 */
	public static long addDurationInCurrentTimeStamp(short durationType, long addOnDuration) {
		long newTimestamp = 0;
		LocalDateTime ldt = LocalDateTime.now(ZoneOffset.UTC);
		if (durationType == DurationTypeEnum.HOUR.getVal()) {
			newTimestamp = ldt.plusHours(addOnDuration).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		} else if (durationType == DurationTypeEnum.DAY.getVal()) {
			newTimestamp = ldt.plusDays(addOnDuration).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		} else if (durationType == DurationTypeEnum.WEEK.getVal()) {
			newTimestamp = ldt.plusWeeks(addOnDuration).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		} else if (durationType == DurationTypeEnum.MONTH.getVal()) {
			newTimestamp = ldt.plusMonths(addOnDuration).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		} else if (durationType == DurationTypeEnum.YEAR.getVal()) {
			newTimestamp = ldt.plusYears(addOnDuration).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
		}
		return newTimestamp;
	}
	
	

	public static int getCurrentMonth() {
		LocalDateTime ldt = LocalDateTime.now(ZoneOffset.UTC);
		return ldt.getMonthValue();
	}

	/**
	 * Returns the current UTC hour of the day, 0 to 23, not an elapsed count.
	 */
	public static long getHours() {
		return LocalDateTime.now(ZoneOffset.UTC).atZone(ZoneOffset.UTC).getHour();
	}

	public static LocalDateTime getCurrentLocalDateTime() {
		return LocalDateTime.now(ZoneOffset.UTC).atZone(ZoneOffset.UTC).toLocalDateTime();
	}

	public static long getFirstDayOfTheMonthInMillis(LocalDateTime dateTime) {
		return getFirstDayOfTheMonth(dateTime).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/**
	 * Moves to the 1st of the same month and then to midnight, so the 17th at 15:20 becomes the
	 * 1st at 00:00:00.000.
	 */
	public static LocalDateTime getFirstDayOfTheMonth(LocalDateTime dateTime) {
		return getStartOfDay(
				dateTime.with(TemporalAdjusters.firstDayOfMonth()).atZone(ZoneOffset.UTC).toLocalDateTime());
	}

	// Function to get the Next Execution
	public static long getNextExecutionDateTimeOfCronInMillis(String cronExpressionString, LocalDateTime localDateTime) {
		return getDateTimeToTimestamp(getNextExecutionDateTimeOfCron(cronExpressionString, localDateTime));
	}
	
	/**
	 * Spring cron strings have six fields with seconds first; parse throws
	 * IllegalArgumentException on a bad string, and next returns the first match strictly after
	 * the given time.
	 */
	public static LocalDateTime getNextExecutionDateTimeOfCron(String cronExpressionString, LocalDateTime localDateTime) {
		CronExpression cronExpression = CronExpression.parse(cronExpressionString);
		return cronExpression.next(localDateTime);
	}
	
	 /**
	  * The gap depends on when this is called for irregular schedules: with "0 0 9 * * MON-FRI"
	  * called Thursday evening, the first two runs are Friday and Monday at 9:00, giving 72 hours,
	  * while called Monday evening it gives 24 hours.
	  */
	 public static long getIntervalOfCronInMillis(String cronExpressionString) {
	        // Get the first two occurrences to calculate the interval
	        CronExpression cronExpression = CronExpression.parse(cronExpressionString);
	        LocalDateTime localDateTime1 = cronExpression.next(getCurrentLocalDateTime());
	        LocalDateTime localDateTime2 = cronExpression.next(localDateTime1);
	        
	        return Duration.between(localDateTime1, localDateTime2).toMillis();

	    }

	// Function to convert timestamp to LocalDateTime
	public static LocalDateTime getTimestampToDateTime(long timestamp) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
	}

	// Function to convert LocalDateTime to timestamp
	public static long getDateTimeToTimestamp(LocalDateTime dateTime) {
		return dateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/**
	 * Midnight of the same day, the inclusive lower bound matching getEndOfDay.
	 */
	public static LocalDateTime getStartOfDay(LocalDateTime dateTime) {
		return dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
	}

	/**
	 * The last nanosecond of the day, usable as an inclusive upper bound.
	 */
	public static LocalDateTime getEndOfDay(LocalDateTime dateTime) {
		return dateTime.withHour(23).withMinute(59).withSecond(59).withNano(999999999);
	}

	// Always returns the end of the day; the billing operation type is not used
	public static LocalDateTime getEndOfDateTime(LocalDateTime dateTime, String billingOperationType) {
		return dateTime.withHour(23).withMinute(59).withSecond(59).withNano(999999999);
	}

	/**
	 * A 30-day month gives 720 and a leap-year February gives 696.
	 */
	public static long getHoursInAMonth(LocalDateTime dateTime) {
		// Number of days in the month multiplied by 24 hours
		return dateTime.with(TemporalAdjusters.lastDayOfMonth()).atZone(ZoneOffset.UTC).toLocalDateTime()
				.getDayOfMonth() * 24;
	}

}
