/*
 * Checks how NavigationItemsHelper builds a menu tree from a flat title/URI list and how
 * SimOperatorUtil decides on premium. The SIM is faked through Robolectric's TelephonyManager
 * shadow.
 */
package de.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NavigationItemsHelper's menu rules and SimOperatorUtil's premium rule. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Encodes every second entry, the URIs, in place before building. A reused array would be
	 * encoded twice and turn mailto: into mailto%253A, which is why callers pass clones.
	 */
	private static NavigationItem menu(String... titlesAndUris) throws Exception {
		for (int i = 1; i < titlesAndUris.length; i += 2) {
			titlesAndUris[i] = URLEncoder.encode(titlesAndUris[i], "utf-8");
		}
		return NavigationItemsHelper.getNavigationMenu(titlesAndUris);
	}

	private void sim(String operator, String name) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator(operator);
		shadowOf(telephony).setSimOperatorName(name);
	}

	@Test
	public void nestedSubmenusTakeTheirEntriesWhichTheLevelsAboveSkip() throws Exception {
		NavigationItem root = menu("A", "submenu://2", "B", "submenu://1", "C", "http://c", "D", "http://d", "E", "http://e");
		assertEquals(2, root.size());
		NavigationItem a = root.getNavigationItem(0);
		assertEquals(2, a.size());
		assertEquals("B", a.getNavigationItem(0).getTitle());
		assertEquals("C", a.getNavigationItem(0).getNavigationItem(0).getTitle());
		assertEquals("D", a.getNavigationItem(1).getTitle());
		assertEquals("E", root.getNavigationItem(1).getTitle());
	}

	@Test
	public void exclusiveEntriesOnlyForPremiumAndUnknownUrisDropped() throws Exception {
		String[] entries = { "Mail", "mailto:info@example.org", "X", "menu://exclusive/menu://map" };
		// Robolectric gives each test a fresh SIM state, which is not premium here. Both the
		// mailto entry and the exclusive one are therefore dropped.
		assertEquals(0, menu(entries.clone()).size());
		sim("26201", "T-Mobile D");
		NavigationItem premium = menu(entries.clone());
		assertEquals(1, premium.size());
		assertEquals("menu://map", premium.getNavigationItem(0).getUri());
	}

	@Test
	public void premiumNeedsTheTelekomCodeAndName() {
		// Only 2621 with Telekom passes. A changed name, a changed code with a changed name, and
		// the shortened code 26 are all refused.
		sim("26201", "Vodafone.de");
		assertFalse(SimOperatorUtil.isTelekomPremium(context));
		sim("26202", "Telekom.de");
		assertFalse(SimOperatorUtil.isTelekomPremium(context));
		sim("26", "Telekom");
		assertFalse(SimOperatorUtil.isTelekomPremium(context));
		sim("2621", "Telekom");
		assertTrue(SimOperatorUtil.isTelekomPremium(context));
	}
}
