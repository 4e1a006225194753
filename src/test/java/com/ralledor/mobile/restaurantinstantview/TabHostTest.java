/*
 * Robolectric tests for the TabHost activity. Each test opens it through the shared Base helpers,
 * then checks its views, fragments, started services and started activities through Robolectric
 * shadows. The first test runs a full restaurant switch against the FTP stub and a Roma file on
 * local storage. The second checks that a destroyed TabHost ignores a later "Timer" broadcast. The
 * third checks the website tab with and without an activity that can handle a view intent.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// Restaurant choice, back on the instant view, website tab
public class TabHostTest extends Base {

	@Test
	public void sceltaRistoranteScaricaEMostraIlRistorante() throws Exception {
		avviaFtp();
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		TabHost tab = apriTabHost("Roma", "Milano", "Bari");
		// With these three names passed in this order, the title starts on Bari.
		assertEquals("Bari", testo(tab, R.id.titolo));
		tab.findViewById(R.id.titolo).performClick();
		scorri(0);
		// Tapping the title opens the restaurant chooser, and the tab strip is hidden while it is
		// open.
		assertEquals(View.GONE, tab.findViewById(R.id.tabs).getVisibility());
		ListView lista = tab.findViewById(R.id.listview);
		// The rows come out as Bari, Milano, Roma, which is not the order that was passed to
		// apriTabHost.
		assertEquals("Bari", ((Multi_Login) lista.getItemAtPosition(0)).getRistorante());
		assertEquals("Milano", ((Multi_Login) lista.getItemAtPosition(1)).getRistorante());
		assertEquals("Roma", ((Multi_Login) lista.getItemAtPosition(2)).getRistorante());
		// Taps row 1, which is Milano; the position and the id are both 1.
		lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
		scorri(0);
		assertEquals("Milano", testo(tab, R.id.titolo));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tabs).getVisibility());
		// Milano's data arrives over the FTP started by avviaFtp, so the test waits for the covers
		// field to read 25 before checking the unpaid amount.
		attendi(() -> testo(tab, R.id.coperti).equals("25"));
		assertEquals("$ 45.50", testo(tab, R.id.valore_non_pagato));

		tab.findViewById(R.id.cambia_ristorante).performClick();
		scorri(0);
		// Back from the chooser returns to the instant view instead of leaving the app, and the
		// chooser fragment is removed, not just hidden.
		tab.onBackPressed();
		scorri(0);
		assertTrue(tab.getFragmentManager().findFragmentByTag("instant_view").isVisible());
		assertFalse(tab.getFragmentManager().findFragmentByTag("scelta_ristorante").isAdded());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tabs).getVisibility());
		assertFalse(shadowOf(tab).isTaskMovedToBack());
		// Only a second back, with no chooser open, moves the task to the back.
		tab.onBackPressed();
		assertTrue(shadowOf(tab).isTaskMovedToBack());
	}

	@Test
	public void tabHostChiusaNonAvviaPiuIlServizio() throws Exception {
		TabHost tab = apriTabHost("Roma");
		// Opening may start services; the loop below drains them so that the final assertion sees
		// only services started after destruction.
		scorri(0);
		while (shadowOf(tab).getNextStartedService() != null) ;
		Instrumentation sistema = InstrumentationRegistry.getInstrumentation();
		// Pause, stop and destroy run in the order the system uses when it closes an activity.
		sistema.callActivityOnPause(tab);
		sistema.callActivityOnStop(tab);
		sistema.callActivityOnDestroy(tab);
		// After destruction, this Timer broadcast must not lead to any service start.
		LocalBroadcastManager.getInstance(application()).sendBroadcast(new Intent("Timer"));
		scorri(0);
		assertEquals(null, shadowOf(tab).getNextStartedService());
	}

	@Test
	public void schedaSitoApreIlBrowserSeCe() throws Exception {
		TabHost tab = apriTabHost("Roma");
		tab.findViewById(R.id.tab3_layout).performClick();
		// With no activity resolving the intent, the tap shows the browser error toast and starts
		// nothing.
		assertEquals(tab.getString(R.string.Errore_durante_lapertura_del_browser), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(tab).getNextStartedActivity());

		Intent sito = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registering a fake browser for the site intent lets the same tap start a view intent for
		// that address.
		shadowOf(tab.getPackageManager()).addResolveInfoForIntent(sito, browser);
		tab.findViewById(R.id.tab3_layout).performClick();
		Intent aperto = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, aperto.getAction());
		assertEquals("http://localhost/", aperto.getDataString());
	}
}
