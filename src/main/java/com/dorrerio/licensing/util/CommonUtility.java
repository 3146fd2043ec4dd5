package com.dorrerio.licensing.util;

import com.dorrerio.licensing.payloads.ResponsePayload;
import com.dorrerio.licensing.payloads.StatusDetails;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Static helpers for Base64, date formatting, pro-rata billing and the common response wrapper.
 */
public class CommonUtility {

    /**
     * Uses the platform default charset. Any exception, including a null input, yields an empty
     * string rather than propagating.
     */
    public static String encodeintoBase64(String original) {
        String encodedString = "";
        try {
            encodedString = Base64.getEncoder().encodeToString(original.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    public static String decodeFromBase64(String encodedString) {
        String decodedString = "";

        try {
            // Malformed Base64 or a null input is caught, so callers get "" and cannot tell it
            // apart from an empty payload.
            decodedString = new String(Base64.getDecoder().decode(encodedString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    public static String getDateInFormat(LocalDateTime dateTime, String format) {
        // Formatting the date in the given format
        return dateTime
                .format(DateTimeFormatter.ofPattern(format));
    }

    /**
     * Returns the fraction of the month before the current day. Day 10 of 30 gives 21 invoice days
     * and (30 - 21) / 30 = 0.3; day 1 gives 0.
     */
    public static double getProRataRatio(int currentDayOfTheMonth, int lastDayOfTheMonth) {

        // Calculate the number of remaining days in the month
        int daysForTheInvoice = lastDayOfTheMonth - currentDayOfTheMonth + 1;

        // Calculate the ratio of days of the month already passed
        return (double) (lastDayOfTheMonth - daysForTheInvoice) / lastDayOfTheMonth;
    }

    public static long getAmountOffOnProRataRatio(double totalPriceInCents, double proRataRatio) {
        // The cast truncates toward zero: 999 cents at 0.3 gives 299.7, charged as 299.
        return (long) (totalPriceInCents * proRataRatio);
    }

    public static ResponseEntity<ResponsePayload> getGenericResponseStructure(List<?> data, String status,
                                                                              HttpStatus statusCode, String message) {
        // Create a ResponsePayload object to hold the response data
        ResponsePayload response = new ResponsePayload();

        // Create a StatusDetails object to hold the status details
        StatusDetails statusDetails = new StatusDetails();

        // Set the data in the response
        response.setData(data);

        // Set the status details
        statusDetails.setStatus(status);
        // The body repeats the numeric HTTP status so clients can read it without the response
        // line.
        statusDetails.setStatusCode(statusCode.value());

        // Add the status details to the response
        response.setStatus(statusDetails);

        // Return a ResponseEntity with the response and the given HTTP status code
        return new ResponseEntity<>(response, statusCode);
    }

}
