/*
 * Static text helpers for invitation messages: checking that text fits the GSM 7-bit SMS alphabet,
 * scanning for whitespace and punctuation, forgiving phone-number matching, day differences,
 * e-mail matching and number formatting. The scanning methods share one rule: isSeparator accepts
 * everything isWhiteSeparator does plus some punctuation. The find methods return the string
 * length when nothing matches, so the result can be used directly as a substring bound. Every
 * method is static and keeps no state, so call order never matters.
 */
package com.david.honey.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class InviteTextUtils {

	public static final String REPLACE_NAME_PATTERN = "##NAME##";
	public static final String REPLACE_NUMBER_PATTERN = "##NUMBER##";
	public static final String REPLACE_TEXT_PATTERN = "##TEXT##";

	public static final String COMMA_STRING = ",";
	public static final String NEW_LINE_STRING = "\n";
	public static final String SPACE_STRING = " ";
	public static final String EMPTY_STRING = "";

	/**
	 * Tail length kept by getSignificatMsisdnDigits; it differs from the seven digits that
	 * comparePhoneNumbers compares.
	 */
	private static final int MIN_MSISDN_LENGTH = 9;

	public static final int MSISDN_SIGNIFICANT_DIGITS_LENGTH = 7;

	/**
	 * 24 * 60 * 60 * 1000, which fits in an int; differenceInDays divides a long by it, so the
	 * arithmetic stays long until the final cast.
	 */
	private static final int NUM_OF_MILISECONDS_IN_A_DAY = 86400000;

	/**
	 * Characters accepted by isGsm7Char, with newline appended; membership is a linear indexOf
	 * search.
	 */
	private static final String GSM7_CHARS = " @£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}\\[~]|€ÆæßÉ!\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"+NEW_LINE_STRING;

	public static boolean isGsm7Char(char ch) {
		return GSM7_CHARS.indexOf(ch) !=-1;
	}
	
	/**
	 * A null or empty string counts as encodable and returns true; otherwise the first character
	 * missing from GSM7_CHARS makes the result false.
	 */
	public static boolean isGsm7String(String text) {
		if (!TextUtils.isEmpty(text)) {
			for (char ch: text.toCharArray()) {
				if (!isGsm7Char(ch)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean stringEndWithWhiteSpace(String string) {
		return (string.endsWith(SPACE_STRING) || string.endsWith(NEW_LINE_STRING) || string.endsWith("\t") || string.endsWith("\r"));
	}

	public static boolean isWhiteSeparator(char ch) {
		if (ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r') {
			return true;
		}
		return false;
	}

	/**
	 * Punctuation set extends the whitespace set, so every white separator also counts here.
	 */
	public static boolean isSeparator(char ch) {
		if (isWhiteSeparator(ch) || ch == '.' || ch == ',' || ch == '-'
				|| ch == '?' || ch == '!') {
			return true;
		}
		return false;
	}

	/**
	 * Find the first character that is not a white separator
	 * 
	 * @param string
	 * @return position or length of input string in case of no such character
	 */
	public static int findFirsNontWhiteSeparator(String string) {
		return findFirsNontWhiteSeparator(string, 0);
	}

	/**
	 * Find the first character that is not a white separator, starting with offset
	 * 
	 * @param string
	 * @param offset
	 * @return position or length of input string in case of no such character
	 */
	public static int findFirsNontWhiteSeparator(String string, int offset) {
		// When offset is already at or past the end, the loop never runs and offset comes back
		// unchanged. Example: "  ab" from offset 0 returns 2.
		int i = offset;
		for (; i < string.length(); i++) {
			if (!isWhiteSeparator(string.charAt(i))) {
				break;
			}
		}
		return i;
	}

	public static int findFirstSeparator(String string) {
		return findFirstSeparator(string, 0);
	}

	public static int findFirstSeparator(String string, int offset) {
		// Example: "hi, there" returns 2, the comma; "hello" has no separator and returns 5, its
		// length.
		int i = offset;
		for (; i < string.length(); i++) {
			if (isSeparator(string.charAt(i))) {
				break;
			}
		}
		return i;
	}

	/**
	 * Trims, then splits at the last space; tab, newline and carriage return are each tried only
	 * when no earlier kind occurs. Example: " foo bar " trims to "foo bar" and yields "bar". When
	 * no separator is found, the untrimmed input is returned.
	 */
	public static String lastWordInString(String string) {
		String stripped = string.trim();
		int last = stripped.lastIndexOf(' ');
		if (last == -1) {
			last = stripped.lastIndexOf('\t');
		}
		if (last == -1) {
			last = stripped.lastIndexOf('\n');
		}
		if (last == -1) {
			last = stripped.lastIndexOf('\r');
		}
		return (last != -1 ? stripped.substring(last + 1) : string);
	}

	/**
	 * Compare phone numbers in a forgiving way. Ignores a leading '+' or '0'
	 * and further leading zeroes, and compares the last significant digits of
	 * long numbers.
	 * 
	 * @param phoneNumber1
	 * @param phoneNumber2
	 * @return true is the phone number may be the same
	 */
	public static boolean comparePhoneNumbers(String phoneNumber1,
			String phoneNumber2) {

		// unsual cases, avoid exceptions
		if ((phoneNumber1 == null) || (phoneNumber1.length() == 0)) {
			return false;
		}
		if ((phoneNumber2 == null) || (phoneNumber2.length() == 0)) {
			return false;
		}

		// Identical strings match whatever their format.
		if (phoneNumber1.equals(phoneNumber2)) {
			return true;
		}

		boolean hasPlus1 = (phoneNumber1.charAt(0) == '+');
		boolean hasPlus2 = (phoneNumber2.charAt(0) == '+');
		// Two plus-prefixed numbers are accepted only by exact equality, so reaching here with
		// both plus signs means a mismatch.
		if (hasPlus1 && hasPlus2) {
			return phoneNumber1.equals(phoneNumber2);
		}

		boolean hasAsterix1 = (phoneNumber1.charAt(0) == '*');
		boolean hasAsterix2 = (phoneNumber2.charAt(0) == '*');

		boolean hasZero1 = (phoneNumber1.charAt(0) == '0');
		boolean hasZero2 = (phoneNumber2.charAt(0) == '0');

		// A single leading '+' or '0' is dropped, then the loops below strip any further zeroes,
		// so "+0054" and "054" both reduce to "54".
		if (hasPlus1 || hasZero1) {
			phoneNumber1 = phoneNumber1.substring(1);
		}
		if (hasPlus2 || hasZero2) {
			phoneNumber2 = phoneNumber2.substring(1);
		}

		int len1 = phoneNumber1.length();
		int len2 = phoneNumber2.length();

		while ((len1 > 0) && phoneNumber1.charAt(0) == '0') {
			phoneNumber1 = phoneNumber1.substring(1);
			len1--;
		}
		while ((len2 > 0) && (phoneNumber2.charAt(0) == '0')) {
			phoneNumber2 = phoneNumber2.substring(1);
			len2--;
		}

		// since at this point both numbers are without '+' comparison is valid
		// (needed due to ambiguity of starting zeros)
		if (hasPlus1 && hasPlus2 && len1 > 0 && len2 > 0
				&& phoneNumber1.charAt(0) != phoneNumber2.charAt(0)) {
			return false;
		}

		// Without a leading asterisk, seven or more remaining digits make a full number, which is
		// compared by its tail. A number is a short code when it has fewer than seven digits and
		// either starts with '*' or has no plus; short codes must match exactly.
		boolean isMsisdn1 = !hasAsterix1 && (len1 >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);
		boolean isMsisdn2 = !hasAsterix2 && (len2 >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);

		boolean isShortCode1 = !((!hasAsterix1 && hasPlus1)
				|| len1 >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);
		boolean isShortCode2 = !((!hasAsterix2 && hasPlus2)
				|| len2 >= MSISDN_SIGNIFICANT_DIGITS_LENGTH);

		if (isShortCode1 && isShortCode2) {
			return phoneNumber1.equals(phoneNumber2);
		}

		// Example: "0541234567" and "+972541234567" strip to "541234567" and "972541234567". Both
		// keep at least seven digits, and their last seven, "1234567", match, so the result is
		// true.
		if (isMsisdn1 && isMsisdn2) {
			String sig1 = phoneNumber1
					.substring(len1 - MSISDN_SIGNIFICANT_DIGITS_LENGTH);
			String sig2 = phoneNumber2
					.substring(len2 - MSISDN_SIGNIFICANT_DIGITS_LENGTH);
			return sig1.equals(sig2);
		}

		// phone numbers are not in the same format
		return false;

	}

	/**
	 * Integer division truncates toward zero: a 36-hour gap gives 1, and a date2 later than date1
	 * gives a negative count. Only elapsed milliseconds count, not calendar boundaries.
	 */
	public static int differenceInDays(Date date1, Date date2) {
		long difference = date1.getTime() - date2.getTime();
		int numOfDays = (int) (difference / (NUM_OF_MILISECONDS_IN_A_DAY));
		return numOfDays;
	}

	/**
	 * Keeps the last nine characters of longer numbers, so "+972541234567" becomes "541234567".
	 * Shorter input is returned unchanged, and null or empty input yields null.
	 */
	public static String getSignificatMsisdnDigits(String phoneNumber) {
		String signNumber = phoneNumber;
		if (TextUtils.isEmpty(phoneNumber)) {
			signNumber = null;
		} else if (phoneNumber.length() >= MIN_MSISDN_LENGTH) {
			int startPosition = phoneNumber.length() - MIN_MSISDN_LENGTH;
			signNumber = phoneNumber.substring(startPosition);
		}
		return signNumber;
	}

	/**
	 * The pattern is compiled on each call and must match the whole string. It requires 1 to 256
	 * letters, digits or + . _ % -, then an at sign. After that comes a label starting with a
	 * letter or digit, then at least one more dot-separated label.
	 */
	public static boolean isEmail(String string) {
		Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
						+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

		return EMAIL_ADDRESS_PATTERN.matcher(string).matches();
	}
	
	public static String formatNumber(int number) {
		// Groups by thousands and prints at most two fraction digits, using the default locale's
		// symbols; in an English locale 1234.5678 prints as "1,234.57".
		DecimalFormat format = new DecimalFormat("###,###,###.##");
		return format.format(number);
	}
	
	public static String formatNumber(double number) {
		DecimalFormat format = new DecimalFormat("###,###,###.##");
		return format.format(number);
	}
	
	public static String booleanToString(boolean bool) {
		return (bool ? "1" : "0");
	}
}
