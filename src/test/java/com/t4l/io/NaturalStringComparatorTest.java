/*
 * Each test sorts a short name list with NaturalStringComparator(false) and checks the exact
 * resulting order. The expectations need digit runs to compare by value (2 before 10), Picture1 to
 * fall between album and picture2, and dotted dates and nine-digit runs to order by their numbers.
 */
package com.t4l.io;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The file lists of the library panels and the FTP dialog sort names the way a user reads them. */
public class NaturalStringComparatorTest {

	@Test
	public void numbersInsideNamesSortByValue() {
		// Arrays.asList returns a fixed-size list backed by the array, which List.sort rearranges
		// in place.
		List names = Arrays.asList(new String[] {"picture10.jpg", "picture2.jpg", "Picture1.jpg", "album.jpg"});
		names.sort(new NaturalStringComparator(false));
		assertEquals(Arrays.asList(new String[] {"album.jpg", "Picture1.jpg", "picture2.jpg", "picture10.jpg"}), names);
	}

	@Test
	public void namesWithDottedDatesSort() {
		List names = Arrays.asList(new String[] {"trip 2010.05.12.jpg", "trip 2009.11.3.jpg"});
		names.sort(new NaturalStringComparator(false));
		assertEquals(Arrays.asList(new String[] {"trip 2009.11.3.jpg", "trip 2010.05.12.jpg"}), names);
	}

	@Test
	public void longDigitRunsDifferingInLowDigitsSort() {
		List names = Arrays.asList(new String[] {"cam 100000003.png", "cam 100000001.png", "cam 100000002.png"});
		names.sort(new NaturalStringComparator(false));
		assertEquals(Arrays.asList(new String[] {"cam 100000001.png", "cam 100000002.png", "cam 100000003.png"}), names);
	}
}
