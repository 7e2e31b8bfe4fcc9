/*
 * Checks text and address helpers with fixed inputs and hand-worked results: duration strings, day
 * counts that follow the calendar, email and JID checks, shortening of long text and IPv4
 * addresses from packed ints.
 */
package com.oblezo.mvutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class GeneralUtilsTest {

	@Test
	public void durationTexts() {
		// 999 ms shows as 00:00, so partial seconds are dropped; 65 000 ms is 1 min 5 s; past an
		// hour an unpadded hour field appears, 3 607 000 ms being 1:00:07; −2 500 ms gets a minus
		// sign.
		assertEquals("00:00", GeneralUtils.convertTime(999));
		assertEquals("01:05", GeneralUtils.convertTime(65_000));
		assertEquals("1:00:07", GeneralUtils.convertTime(3_607_000));
		assertEquals("-00:02", GeneralUtils.convertTime(-2_500));
	}

	/** Calendar days count, not 24-hour spans. */
	@Test
	public void daysBetweenCountsCalendarDays() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 10, 0, 5);
		Date now = c.getTime();
		c.set(2026, Calendar.MARCH, 9, 23, 55);
		// 23:55 to 00:05 is ten minutes but a change of calendar day, so 1; 00:01 on the same day
		// gives 0.
		assertEquals(1, GeneralUtils.daysBetween(c.getTime(), now));
		c.set(2026, Calendar.MARCH, 10, 0, 1);
		assertEquals(0, GeneralUtils.daysBetween(c.getTime(), now));
		c.set(2026, Calendar.FEBRUARY, 8, 12, 0);
		// Across a 28-day February the 20 days left in it plus 10 give 30.
		assertEquals(30, GeneralUtils.daysBetween(c.getTime(), now));
		// Epoch zero reads 00:00 in GMT, whatever the default zone.
		assertEquals("00:00", GeneralUtils.getHourInGMT(new Date(0)));
	}

	@Test
	public void addressChecks() {
		assertTrue(GeneralUtils.validateEmail("bob.smith@mail.example.com"));
		// A domain without a dot fails the email check, yet it passes as a JID below.
		assertFalse(GeneralUtils.validateEmail("bob@localhost"));
		assertFalse(GeneralUtils.validateEmail("bob smith@example.com"));
		assertTrue(GeneralUtils.validateJid("room1@conference.localhost"));
		assertTrue(GeneralUtils.validateJid("bob@localhost/phone"));
		assertFalse(GeneralUtils.validateJid("my room@conference.localhost"));
		assertFalse(GeneralUtils.validateJid("bob@"));
	}

	@Test
	public void textCutAndAddressFromInt() throws Exception {
		// Longer than 10 characters, so cut to 10 with '...' added; shorter text is returned as
		// is.
		assertEquals("HomeWiFi-5...", GUIUtils.fixStringFormat("HomeWiFi-5GHz", 10));
		assertEquals("short", GUIUtils.fixStringFormat("short", 10));
		// The int is read low byte first: C0 = 192, A8 = 168, then 00 and 01.
		assertEquals("192.168.0.1", NetworkUtils.intToIP(0x0100A8C0).getHostAddress());
		// Zero gives null, not 0.0.0.0.
		assertNull(NetworkUtils.intToIP(0));
	}
}
