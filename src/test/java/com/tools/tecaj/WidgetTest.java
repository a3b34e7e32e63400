/*
 * Tests the home-screen widget and its setup screen through Robolectric's widget manager: creating
 * a widget triggers its update, labels are read from the views it installed, and WidgetConfig is
 * built from an Intent carrying the widget id. Failure cases change process-wide state, the proxy
 * port or the active network, so the @Before step re-points the proxy and empties DataProvider's
 * kept instance before each test.
 */
package com.tools.tecaj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application context = RuntimeEnvironment.getApplication();
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	/**
	 * The shadow creates widgets and keeps the views each one last received, which label() reads.
	 */
	ShadowAppWidgetManager widgets = shadowOf(manager);

	@Before
	public void nothingLoaded() throws Exception {
		// Besides starting the server once, this resets a proxy port that noServer may have left
		// pointing at a closed port in an earlier test.
		hnb.TecajServer.start();
		// DataProvider keeps its one instance for the whole run: each test starts with a new one
		Field instance = DataProvider.class.getDeclaredField("dp_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	String label(int widgetId, int label) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(label)).getText().toString();
	}

	WidgetConfig configure(Intent intent) {
		return Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
	}

	static void noServer() throws Exception {
		// Port 0 takes a free port; closing it when the block ends leaves nothing listening there,
		// so requests through the proxy reach no server.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
	}

	static void noNetwork(Context context) {
		// Tools.haveInternet then answers false, while the proxy and server stay untouched, so
		// loads that still run go on succeeding.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void setsUpAWidget() throws Exception {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfig config = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// A new widget runs its own update, so both the currency list and the widget's first label
		// are awaited before any click.
		Wait.until(() -> config.valuta.getAdapter() != null && label(id, R.id.widget2label).length() > 0);
		assertEquals(13, config.valuta.getCount());

		KalkulatorTest.select(config.valuta, "JPY");
		config.findViewById(R.id.okconfig).performClick();
		assertEquals("JPY", WidgetConfig.getWidgetValuta(context, id));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
		// JPY is shown per 100 at the middle rate 5.036479, the figure HNBTecajTest finds under
		// line4.
		assertEquals("100.0 JPY", label(id, R.id.widget1label));
		assertEquals("5.036479 HRK", label(id, R.id.widget2label));
		assertEquals("Za dan: " + HNBTecajTest.today(0), label(id, R.id.widget3label));
	}

	@Test
	public void setUpClosesWithoutNetworkOrWidget() throws Exception {
		assertTrue(configure(new Intent()).isFinishing());

		noNetwork(context);
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfig config = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals("NEMA INTERNETA !!!", ShadowToast.getTextOfLatestToast());
		assertTrue(config.isFinishing());
		// onCreate goes on after finish(): let its load and the widget's come back
		Wait.until(() -> config.valuta.getAdapter() != null && label(id, R.id.widget2label).length() > 0);
	}

	@Test
	public void setUpWithoutAListOffersNoCurrency() throws Exception {
		noServer();
		PausedExecutorService loads = new PausedExecutorService();
		// The paused executor holds the background loads; runAll then runs them against the dead
		// port and the looper idle delivers their results, so both finish without polling.
		ShadowPausedAsyncTask.overrideExecutor(loads);
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfig config = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		loads.runAll();
		ShadowLooper.idleMainLooper();
		assertNull(config.valuta.getAdapter());
		assertEquals("NO DATA", label(id, R.id.widget2label));
	}

	@Test
	public void updatesAWidgetWithEurAndOpensTheList() throws Exception {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		Wait.until(() -> label(id, R.id.widget2label).length() > 0);
		assertEquals("1.0 EUR", label(id, R.id.widget1label));
		// With no setup the widget shows EUR per unit at the middle rate 7.532758, the value
		// DataProvider.srednji holds in the last test.
		assertEquals("7.532758 HRK", label(id, R.id.widget2label));
		assertEquals("Za dan: " + HNBTecajTest.today(0), label(id, R.id.widget3label));

		widgets.getViewFor(id).performClick();
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(HNBTecaj.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void updateWithoutAListSaysWhy() throws Exception {
		noServer();
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		Wait.until(() -> label(id, R.id.widget2label).length() > 0);
		// Without a list the first label holds only the currency name.
		assertEquals("EUR", label(id, R.id.widget1label));
		assertEquals("NO DATA", label(id, R.id.widget2label));
		assertFalse(DataProvider.getInstance().isDataUpToDate());

		noNetwork(context);
		// onUpdate is called directly as the system would; the label already has text, so the wait
		// looks for the exact NO NET value.
		widgets.getAppWidgetProviderFor(id).onUpdate(context, manager, new int[] { id });
		Wait.until(() -> label(id, R.id.widget2label).equals("NO NET"));
	}

	@Test
	public void dataProviderLoadsInTheBackground() throws Exception {
		DataProvider dp = DataProvider.getInstance();
		// The first call returns false with no data yet; without any further call the data arrives
		// in the background, and updateData then returns true.
		assertFalse(dp.updateData());
		assertNull(dp.jedinica);
		Wait.until(dp::isDataUpToDate);
		assertTrue(dp.updateData());
		assertEquals(100f, dp.jedinica.get("JPY"));
		assertEquals(7.532758f, dp.srednji.get("EUR"));
		// The dates come back in dd.MM.yyyy. form: the day in use is today and the creation date
		// yesterday, as the server's header gives them.
		assertEquals(HNBTecajTest.today(0), dp.datum_primjene);
		assertEquals(HNBTecajTest.today(-1), dp.datum_izrade);
	}
}
