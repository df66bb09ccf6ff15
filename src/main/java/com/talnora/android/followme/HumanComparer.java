/*
 * Compares two strings in natural order. Other characters compare one by one, ignoring case. Runs
 * of digits compare by value without being parsed, so runs of any length work.
 */
package com.talnora.android.followme;

/**
 * Natural order of strings: runs of digits compare by value, so "B2" comes before "B10".
 */
public class HumanComparer {

	public static int compareStringTo(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			// Both strings are at a digit, so each side consumes its whole digit run. After
			// leading zeros are dropped, the shorter run is the smaller number, and runs of equal
			// length compare digit by digit. For "B2" vs "B10" the runs are "2" and "10", with
			// lengths 1 and 2, so the result is -1.
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int startA = i;
				int startB = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) {
					i++;
				}
				while (j < b.length() && Character.isDigit(b.charAt(j))) {
					j++;
				}
				String numA = stripZeros(a.substring(startA, i));
				String numB = stripZeros(b.substring(startB, j));
				if (numA.length() != numB.length()) {
					return numA.length() - numB.length();
				}
				int cmp = numA.compareTo(numB);
				if (cmp != 0) {
					return cmp;
				}
			} else {
				int cmp = Character.toLowerCase(ca) - Character.toLowerCase(cb);
				if (cmp != 0) {
					return cmp;
				}
				i++;
				j++;
			}
		}
		// One string ran out. The one with fewer characters left sorts first, so "B" comes before
		// "B1", and "a01" vs "a1" gives 0.
		return (a.length() - i) - (b.length() - j);
	}

	/**
	 * Drops leading zeros but keeps the last digit: "007" becomes "7" and "000" becomes "0".
	 */
	private static String stripZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}
