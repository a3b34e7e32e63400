/*
 * Covers the currency calculator that HNBTecaj starts, once from the options menu with every
 * currency in both spinners and once from a row's context menu with a single fixed pair. Each case
 * takes the Intent HNBTecaj sent, builds Kalkulator from it, chooses currencies and an amount,
 * clicks OK and reads the HTML the calculator loaded into its WebView.
 */
package com.tools.tecaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class KalkulatorTest {
	HNBTecaj activity;

	@Before
	public void launch() throws Exception {
		activity = HNBTecajTest.launched();
	}

	// starts the calculator from the intent that HNBTecaj sent
	Kalkulator started() {
		// Read from HNBTecaj's shadow, so the calculator gets exactly the extras the list screen
		// sent; if nothing was started this is null and the test fails.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Kalkulator.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Kalkulator.class, intent).setup().get();
	}

	static String convert(Kalkulator calc, String from, String to, String amount) {
		select(calc.ulazna_valuta, from);
		select(calc.izlazna_valuta, to);
		((EditText) calc.findViewById(R.id.ulazni_iznos)).setText(amount);
		calc.findViewById(R.id.ok).performClick();
		WebView web = (WebView) calc.findViewById(R.id.webview);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static void select(Spinner spinner, String currency) {
		// Every position is scanned, so the match need not come first; with no match the selection
		// stays as it was, and convert would then reuse the previous currency.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (currency.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}

	@Test
	public void convertsFromTheOptionsMenu() {
		shadowOf(activity).clickMenuItem(HNBTecaj.CALC_MENU);
		Kalkulator calc = started();
		assertEquals("Izracun prema tecaju na dan " + HNBTecajTest.button(activity), calc.getTitle().toString());
		assertEquals(14, calc.ulazna_valuta.getCount());
		assertEquals(14, calc.izlazna_valuta.getCount());

		// Expected figures are computed in float, not double, so their text can equal the page's
		// digit for digit; JPY is quoted per 100, so 750 HRK at 5.051588 gives 100 × 750 /
		// 5.051588, about 14846.8 JPY.
		String html = convert(calc, "HRK", "JPY", "750");
		assertTrue(html, html.contains("750.0 HRK<br><br>"
				+ "Po prodajnom " + (100f * 750f / 5.051588f) + " JPY<br>"
				+ "Po srednjem " + (100f * 750f / 5.036479f) + " JPY<br>"
				+ "Po kupovnom " + (100f * 750f / 5.02137f) + " JPY<br>"));

		// The other way multiplies: 200 JPY at 5.051588 per 100 gives 10.103176 HRK.
		html = convert(calc, "JPY", "HRK", "200");
		assertTrue(html, html.contains("200.0 JPY<br><br>"
				+ "Po prodajnom " + (5.051588f * 200f / 100f) + " HRK<br>"
				+ "Po srednjem " + (5.036479f * 200f / 100f) + " HRK<br>"
				+ "Po kupovnom " + (5.02137f * 200f / 100f) + " HRK<br>"));

		// Exactly one side must be HRK, and an empty amount is reported on the page as a
		// calculation error.
		assertTrue(convert(calc, "HRK", "HRK", "1").contains("Barem jedna valuta mora biti razlicita od HRK"));
		assertTrue(convert(calc, "EUR", "JPY", "1").contains("Barem jedna valuta mora biti HRK"));
		assertTrue(convert(calc, "HRK", "EUR", "").contains("Desila se greska pri izracunu"));
	}

	@Test
	public void convertsFromACurrencyRow() {
		ListView list = activity.getListView();
		// Lets the ListView lay out its rows; before that, getChildAt returns null.
		ShadowLooper.idleMainLooper();
		// the header row offers no menu
		list.showContextMenuForChild(list.getChildAt(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		for (int item = 0; item < 2; item++) {
			// Row 2 is CAD; item 0 converts from HRK and item 1 the other way, so the two spinners
			// swap roles and each holds only one currency.
			list.showContextMenuForChild(list.getChildAt(2));
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Izracunaj iz HRK u CAD", menu.getListView().getItemAtPosition(0).toString());
			assertEquals("Izracunaj iz CAD u HRK", menu.getListView().getItemAtPosition(1).toString());
			shadowOf(menu).clickOnItem(item);

			Kalkulator calc = started();
			Spinner from = item == 0 ? calc.ulazna_valuta : calc.izlazna_valuta;
			Spinner to = item == 0 ? calc.izlazna_valuta : calc.ulazna_valuta;
			assertEquals(1, from.getCount());
			assertEquals("HRK", from.getItemAtPosition(0));
			assertEquals(1, to.getCount());
			assertEquals("CAD", to.getItemAtPosition(0));
		}

		// while another day loads, the old rows offer no menu
		PausedExecutorService loads = new PausedExecutorService();
		// Background loads are queued and never run, because runAll is not called, so the newly
		// chosen day stays loading.
		ShadowPausedAsyncTask.overrideExecutor(loads);
		activity.findViewById(R.id.pickDate).performClick();
		// DatePickerDialog is an AlertDialog; OK without changing the date asks for the day
		// already shown.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		list.showContextMenuForChild(list.getChildAt(2));
		// Any row menu would now be the latest alert dialog, so still finding the picker proves
		// that none appeared.
		assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
	}
}
