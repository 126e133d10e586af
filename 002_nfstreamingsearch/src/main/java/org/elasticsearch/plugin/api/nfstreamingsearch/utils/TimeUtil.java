/*
 * Converts between epoch milliseconds and text timestamps, checks text against a pattern, rewrites
 * free-form dates using patterns read from a config file, and adds span strings such as "3d" to
 * epoch times. STANDARD_DATE_FORMAT is the pattern parsed and STANDARD_DATE_FORMAT_Z the pattern
 * written, both in UTC, and convertToDateTime chains its parse into convertEpochToDateTime. No
 * state is shared: each call builds its own formatter. On bad input, some methods throw, some
 * return the input text, and others return 0 or null.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.http.client.utils.DateUtils;

public class TimeUtil {

	private static final String UTC  = "UTC";
	public static final String YYYY_MM_DD = "YYYY-MM-DD";
	public static final String STANDARD_DATE_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String STANDARD_DATE_FORMAT_T = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String MEDIUM_DATE_FORMAT_T = "yyyy-MM-dd'T'HH:mm";
	/**
	 * Appending this to yyyy-MM-dd text yields text in STANDARD_DATE_FORMAT.
	 */
	public static final String FORMAT_SUFFIX = "T00:00:00.000";
	/**
	 * Appending this to MEDIUM_DATE_FORMAT_T text yields text in STANDARD_DATE_FORMAT.
	 */
	public static final String FORMAT_SUFFIX_FOR_MEDIUM_DATE = ":00.000";
	
	/**
	 * epochTime's toString must be a decimal long of milliseconds, or NumberFormatException is
	 * thrown; the result is rendered in UTC.
	 */
	public static String convertEpochToDateTime(Object epochTime,String pattern) {
		DateTimeFormatter formatter   = DateTimeFormatter.ofPattern(pattern);
		return Instant.ofEpochMilli(Long.parseLong(epochTime.toString())).atZone(ZoneId.of(UTC)).format(formatter);
	}
	/**
	 * Any failure, including a bad pattern or a non-numeric value, returns epochTime's own text
	 * unchanged.
	 */
	public static String convertEpochToDateTimeSystemTZone(Object epochTime,String pattern) {
		String date  = epochTime.toString();
		try {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
			date = Instant.ofEpochMilli(Long.parseLong(epochTime.toString())).atZone(ZoneId.systemDefault()).format(formatter);
		}catch (Exception e) {
		}
		return date;	
	}
	
	public static String convertEpochToDateTime(Object epochTime) {
		// The literal 'Z' in the pattern is accurate only because the zone is fixed to UTC.
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern(STANDARD_DATE_FORMAT_Z);
		return Instant.ofEpochMilli(Long.parseLong(epochTime.toString())).atZone(ZoneId.of(TimeUtil.UTC)).format(formatter);
	}
	
	//Parses yyyy-MM-dd'T'HH:mm:ss.SSS followed by one trailing character (e.g. 'Z') as UTC
	//and returns it formatted as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
	public static String convertToDateTime(Object givenTime) {
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern(STANDARD_DATE_FORMAT);
		
		// The last character is dropped whatever it is, so input without a trailing marker loses
		// its final digit and fails to parse.
		long epochDateTime = LocalDateTime.parse(givenTime.toString().substring(0, givenTime.toString().length() - 1),formatter).atZone(ZoneId.of(TimeUtil.UTC)).toInstant().toEpochMilli();
		
		return convertEpochToDateTime(epochDateTime);
	}
	
	//Parses yyyy-MM-dd'T'HH:mm:ss.SSS followed by one trailing character (e.g. 'Z') as UTC
	//and returns it as an epoch timestamp in milliseconds
	public static long convertDateTimeToEpoch(Object givenTime) {
		DateTimeFormatter formatter =  DateTimeFormatter.ofPattern(STANDARD_DATE_FORMAT);
		
		return LocalDateTime.parse(givenTime.toString().substring(0, givenTime.toString().length() - 1),formatter).atZone(ZoneId.of(TimeUtil.UTC)).toInstant().toEpochMilli();
	}
	
	
	public static String convertDate(String inputDate) {

		String[] possibleDateFormats = null;

		// The file is read again on every call, one pattern per line.
		File filePath = new File(System.getProperty("es.path.home") + "/config/date_formats.txt");
		List<String> lines = null;
		try {
			lines = Files.readAllLines(Paths.get(filePath.toString()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (lines != null) {
			possibleDateFormats = lines.toArray(new String[lines.size()]);
		}

		if (possibleDateFormats != null) {
			Date date = DateUtils.parseDate(inputDate, possibleDateFormats);
			// Output has no milliseconds and uses the JVM default time zone; text in none of the
			// patterns gives null.
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return date == null ? null : outputFormat.format(date);
		}
		return null;
	}
	
	public static boolean isValidDate(String dateText,String datePattern) {
        boolean valid = false;
        try {
        	DateTimeFormatter formatter =  DateTimeFormatter.ofPattern(datePattern);
        	// An invalid pattern also gives false, since ofPattern runs inside the try.
        	formatter.parse(dateText);
            valid = true;
        } catch (Exception e) {
            valid = false;
        }
        return valid;
    }
	
	public static long convertDateToEpoch(String dateText) {
		long epoch = 0;
		try {	
			DateTimeFormatter formatter =  DateTimeFormatter.ofPattern(STANDARD_DATE_FORMAT);
			// Either case of trailing zone letter is stripped; other text is parsed whole, still
			// as UTC.
			if(dateText.endsWith("z") || dateText.endsWith("Z")) {
				epoch = LocalDateTime.parse(dateText.substring(0, dateText.length() - 1),formatter).atZone(ZoneId.of(TimeUtil.UTC)).toInstant().toEpochMilli();
			}else {
				epoch = LocalDateTime.parse(dateText.substring(0, dateText.length()),formatter).atZone(ZoneId.of(TimeUtil.UTC)).toInstant().toEpochMilli();
			}
			
		}catch (Exception e) {
			epoch = 0;
		}
		return epoch;
	}
	
	/**
	 * The suffix is checked in the order y, w, d, h, m, s, and "m" means minutes. An unknown
	 * suffix returns 0 rather than epochtime. The count must fit an int, and a negative count
	 * moves backwards. For example, "2d" adds 2 * 86400 * 1000 = 172800000 ms.
	 */
	public static long calculateEndDateInEpoch(long epochtime, String span) {
		long result = 0;
		if (span.endsWith("y")) {
			long yearCount = Integer.parseInt(span.substring(0, span.lastIndexOf("y")));
			System.out.println(yearCount);
			// Calendar years in the JVM default time zone, so a crossed leap day counts.
			result = Instant.ofEpochMilli(epochtime).atZone(ZoneId.systemDefault()).plusYears(yearCount).toInstant().toEpochMilli();
		} else if (span.endsWith("w")) {
			long weekCount = Integer.parseInt(span.substring(0, span.lastIndexOf("w")));
			// Because weekCount is long, the product is computed in long. Weeks, days and hours
			// are fixed lengths, so daylight-saving shifts are ignored.
			result = epochtime + (604800 * weekCount * 1000);
		} else if (span.endsWith("d")) {
			long dayCount = Integer.parseInt(span.substring(0, span.lastIndexOf("d")));
			result = epochtime + (86400 * dayCount * 1000);
		} else if (span.endsWith("h")) {
			long hourCount = Integer.parseInt(span.substring(0, span.lastIndexOf("h")));
			result = epochtime + (3600 * hourCount * 1000);
		} else if (span.endsWith("m")) {
			long minuteCount = Integer.parseInt(span.substring(0, span.lastIndexOf("m")));
			result = epochtime + (60 * minuteCount * 1000);
		} else if (span.endsWith("s")) {
			long secondsCount = Integer.parseInt(span.substring(0, span.lastIndexOf("s")));
			result = epochtime + (secondsCount * 1000);
		}
		return result;
	}
}
