/*
 * Checks Version.isEarlierThan: parts compare as numbers from the left, a missing part counts as
 * zero, and null, unreadable or overlong input gives the results shown.
 */
package com.obvotix.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionTest {

	@Test
	public void partsCompareAsNumbersFromTheLeft() {
		assertTrue(Version.isEarlierThan("3.9", "3.12"));
		assertFalse(Version.isEarlierThan("3.12", "3.9.9"));
		assertFalse(Version.isEarlierThan("3.12", "3.12.0"));
		assertTrue(Version.isEarlierThan("3.12", "3.12.1"));
		assertFalse(Version.isEarlierThan("3.12.1", "3.12"));
		// Surrounding spaces and the -beta suffix still let 2 read as earlier than 2.10.
		assertTrue(Version.isEarlierThan(" 2-beta.9 ", "2.10"));
		assertTrue(Version.isEarlierThan(null, "0.1"));
		assertFalse(Version.isEarlierThan("x", ""));
		// A part beyond long range must not count as later, so the answer is false.
		assertFalse(Version.isEarlierThan("99999999999999999999", "1"));
	}
}
