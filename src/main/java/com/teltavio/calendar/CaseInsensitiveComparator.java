/*
 * Orders strings by String.compareToIgnoreCase, ignoring case, for sorting the info list's names.
 */
package com.teltavio.calendar;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
