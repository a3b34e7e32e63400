/*
 * Drives the HNBTecaj list screen under Robolectric against the local exchange-list server: each
 * test waits for today's list, then checks the title, the date button, the info text and the rows,
 * picks other days through the date dialog, or opens the menus. KalkulatorTest, WidgetTest and
 * Start reuse the static helpers, so changing them changes those tests too.
 */
package com.tools.tecaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HNBTecajTest {
	HNBTecaj activity;

	// HNBTecaj as the launcher starts it, once today's list is shown
	static HNBTecaj launched() throws Exception {
		// Can run before every test: the server is created once, and each call points the proxy
		// properties back at it, which undoes WidgetTest.noServer.
		hnb.TecajServer.start();
		HNBTecaj activity = Robolectric.setupActivity(HNBTecaj.class);
		// Wait.until idles the main looper between checks, so a result that the background load
		// posts back can reach the activity and install the list.
		Wait.until(() -> activity.getListAdapter() != null);
		return activity;
	}

	@Before
	public void launch() throws Exception {
		activity = launched();
	}

	static String info(HNBTecaj activity) {
		return ((TextView) activity.findViewById(R.id.tecajna_info)).getText().toString();
	}

	static String button(HNBTecaj activity) {
		return ((TextView) activity.findViewById(R.id.pickDate)).getText().toString();
	}

	// the date button, then the picker's OK, then the list of that day
	static void pick(HNBTecaj activity, int year, int month, int day) throws Exception {
		// Kept for an identity check: the wait below ends only when the activity installs a
		// different adapter, so a reload that reused the old adapter would time out.
		ListAdapter before = activity.getListAdapter();
		activity.findViewById(R.id.pickDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> activity.getListAdapter() != before);
	}

	static String today(int daysAhead) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysAhead);
		return new SimpleDateFormat("dd.MM.yyyy.").format(c.getTime());
	}

	static boolean offersCalculator(HNBTecaj activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(HNBTecaj.CALC_MENU) != null;
	}

	@Test
	public void showsTodaysList() {
		Calendar c = Calendar.getInstance();
		// The button reads day, dot, month name, space, year and a trailing space, as in
		// "5.svibanj 2010 ", so only its two ends are checked and the month name need not be
		// known.
		assertTrue(button(activity).startsWith(c.get(Calendar.DAY_OF_MONTH) + "."));
		assertTrue(button(activity).endsWith(" " + c.get(Calendar.YEAR) + " "));
		assertEquals("Tecaj HNB-a na dan " + button(activity), activity.getTitle().toString());
		assertTrue(info(activity).startsWith("Broj: "));
		// The list is made the day before it takes effect, so the info shows yesterday and then
		// today, both in the dd.MM.yyyy. form that today() produces.
		assertTrue(info(activity).contains("\nIzradjeno: " + today(-1) + "\nU uporabi od: " + today(0)));

		ListAdapter rows = activity.getListAdapter();
		assertEquals(14, rows.getCount());
		assertEquals("VALUTA", ((Map) rows.getItem(0)).get("line1"));
		Map jpy = (Map) rows.getItem(6);
		assertEquals("100 JPY", jpy.get("line1"));
		// KalkulatorTest expects these same three floats behind its "Po prodajnom", "Po kupovnom"
		// and "Po srednjem" lines, so a change here must be made there too.
		assertEquals(5.051588f, jpy.get("line2"));
		assertEquals(5.02137f, jpy.get("line3"));
		assertEquals(5.036479f, jpy.get("line4"));
		assertEquals("Sifra valute: 392", jpy.get("line5"));
		assertTrue(offersCalculator(activity));
	}

	@Test
	public void loadsTheChosenDay() throws Exception {
		// Picker months are zero-based, so 4 is May and the expected date is 05.05.2010.
		pick(activity, 2010, 4, 5);
		assertEquals("5.svibanj 2010 ", button(activity));
		assertEquals("Tecaj HNB-a na dan 5.svibanj 2010 ", activity.getTitle().toString());
		assertTrue(info(activity).contains("U uporabi od: 05.05.2010."));
		assertEquals(14, activity.getListAdapter().getCount());
	}

	@Test
	public void looksBackNineDaysAndNoFurther() throws Exception {
		Calendar c = Calendar.getInstance();
		// The server answers no day after today, so a day nine ahead can only end on today's list
		// by stepping back nine days; ten ahead finds nothing and leaves an empty list with no
		// calculator item.
		c.add(Calendar.DAY_OF_MONTH, 9);
		pick(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertTrue(info(activity).contains("U uporabi od: " + today(0)));

		c.add(Calendar.DAY_OF_MONTH, 1);
		pick(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertTrue(info(activity).startsWith("NE MOGU UCITATI TECAJNU LISTU "));
		assertEquals(0, activity.getListAdapter().getCount());
		assertFalse(offersCalculator(activity));
	}

	@Test
	public void showsHelpAndAbout() {
		shadowOf(activity).clickMenuItem(HNBTecaj.HELP_MENU);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.tekst_pomoc, shadowOf(help).getMessage().toString());
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK button's dismissal is posted to the main looper, so the looper must run before
		// isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(help.isShowing());

		shadowOf(activity).clickMenuItem(HNBTecaj.ABOUT_MENU);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Tecajna lista"));
		assertEquals("OK", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
