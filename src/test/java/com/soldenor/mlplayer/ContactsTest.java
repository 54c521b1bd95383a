/*
 * Robolectric tests of contact search and the person card, each signing in as a seeded user and
 * driving the screens through AppHarness.step strings. Results are read back from the search list
 * by names(), which keeps only contact rows, so the expected lists hold names alone. The dial
 * check records outgoing intents in AppHarness.outside and inspects the one the call button
 * produced.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.soldenor.mlplayer.business.TContactsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.talletia.app.zel.R;

/** Contacts and person info: quick search, paging, recent contacts, the card's call. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void servers() throws Exception {
		// The servers are started before the app is pointed at them, so every test signs in
		// against a fresh setup.
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void aSearchByPartOfANameFindsThePersonWhoseCardCalls() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("More"));
		assertTrue(AppHarness.step("Contacts"));
		assertTrue(AppHarness.step("Search"));
		// The "#edit=" step types into the search box, and "ave" is a fragment from the middle of
		// "Dave Sun", so the match is not by prefix.
		assertTrue(AppHarness.step("#edit=ave"));
		assertEquals(Arrays.asList("Dave Sun"), names());

		assertTrue(AppHarness.step("Dave Sun"));
		assertTrue(AppHarness.fragments().endsWith("CMPersonInfoFragment"));
		List<String> card = AppHarness.textsOnScreen(AppHarness.top().getWindow().getDecorView());
		assertTrue(card.containsAll(Arrays.asList("Dave Sun", "Management", "13800000004")));
		// Clearing the recorded intents makes index 0 below the intent from this tap rather than
		// one left over from earlier steps.
		AppHarness.outside.clear();
		assertTrue(AppHarness.step(AppHarness.top().getString(R.string.makecall)));
		Intent dial = AppHarness.outside.get(0);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel URI carries the same number the card showed, so the call uses the card's data.
		assertEquals("tel:13800000004", dial.getData().toString());

		// called: a recent contact, shown while the search box is empty
		assertTrue(AppHarness.step("back"));
		assertTrue(AppHarness.step("#edit="));
		assertEquals(Arrays.asList("Dave Sun"), names());
	}

	@Test
	public void aSearchWithNoMatchShowsNoResults() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("More"));
		assertTrue(AppHarness.step("Contacts"));
		assertTrue(AppHarness.step("Search"));
		assertTrue(AppHarness.step("#edit=Erin"));   // of another enterprise
		assertEquals(new ArrayList<String>(), names());
		// The empty layout must show the no-result text, not merely an empty list.
		assertTrue(AppHarness.textsOnScreen(AppHarness.top().findViewById(R.id.emptyLayout))
				.contains(AppHarness.top().getString(R.string.contacts_search_fail)));
	}

	/** Pinyin initials and departments match too; the results come a page at a time. */
	@Test
	public void pinyinDepartmentAndPaging() throws Exception {
		AppHarness.signIn("alice", "alice123");
		assertTrue(AppHarness.step("More"));
		assertTrue(AppHarness.step("Contacts"));
		assertTrue(AppHarness.step("Search"));
		assertTrue(AppHarness.step("#edit=zw"));
		assertEquals(Arrays.asList("张伟"), names());
		assertTrue(AppHarness.step("#edit=finance"));
		assertEquals(Arrays.asList("王芳"), names());

		assertTrue(AppHarness.step("#edit=a"));   // a in the name, pinyin or department: six people
		// Six people match but only five show, so the first page holds five, in this order.
		assertEquals(Arrays.asList("Alice Wang", "Carol Zhao", "Dave Sun", "李娜", "王芳"), names());
		assertTrue(AppHarness.step("Load more"));
		// Load more appends the sixth person after the first page and keeps the earlier rows and
		// their order.
		assertEquals(Arrays.asList("Alice Wang", "Carol Zhao", "Dave Sun", "李娜", "王芳", "张伟"), names());
	}

	/** The names the result list holds, in its order. */
	private static List<String> names() {
		// The list is looked up on the current top activity at each call, so it reflects whatever
		// screen is shown now.
		ListView list = (ListView) AppHarness.top().findViewById(R.id.listSearch);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapter items of any other type are skipped, so only contact rows are counted.
			if (item instanceof TContactsItem) {
				out.add(((TContactsItem) item).GetName());
			}
		}
		return out;
	}
}
