/*
 * Runs the Services request that TabHost starts for its restaurants, calling onHandleIntent
 * directly on the test thread so the downloads end before the asserts. One test uses a config with
 * Napoli, which has no file on the server, and Roma. The other uses a server that refuses the name
 * listing.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

// The timed refresh downloads every restaurant's file and the z-reports missing on the phone
public class ServicesTest extends Base {

	@Test
	public void aggiornamentoScaricaFileEZreportDeiRistoranti() throws Exception {
		avviaFtp();
		// An extra 4FEReport file without a restaurant suffix sits on the server, yet the list
		// later holds only Roma's two z-reports.
		scrivi(new File(HOME_FTP, "4FEReport_corto.xml"), "<REPORT/>");
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA.replace("Coperti: 40", "Coperti: 10"));
		TabHost tab = apriTabHost("Napoli", "Roma");
		// The service start does not come at once, so the test waits for it.
		attendi(() -> shadowOf(tab).peekNextStartedService() != null);
		Intent richiesta = shadowOf(tab).getNextStartedService();
		assertEquals(Services.class.getName(), richiesta.getComponent().getClassName());
		assertEquals(2, ((ArrayList<Multi_Login>) richiesta.getSerializableExtra("Config")).size());

		Robolectric.buildService(Services.class, richiesta).create().get().onHandleIntent(richiesta);
		assertTrue(new File(APP, "Roma/2024/4FEReport_2024_03_05_0012_01_Roma.xml").isFile());
		assertTrue(new File(APP, "Roma/2024/4FEReport_2024_03_04_0011_01_Roma.xml").isFile());
		String report = leggi(new File(APP, "report.txt"));
		// Napoli's missing file yields exactly one '#04: ' entry naming it, while Roma's downloads
		// still happen.
		assertTrue(report, report.startsWith("#04: ") && report.contains("Restaurant: Napoli"));
		assertEquals(1, report.split("#").length - 1);
		assertFalse(new File(APP, "4femobile_napoli.txt").exists());
		scorri(0);
		// Running the looper lets TabHost show the downloaded 40 covers in place of the local 10.
		assertEquals("40", testo(tab, R.id.coperti));

		tab.findViewById(R.id.tab2_button).performClick();
		scorri(0);
		tab.findViewById(R.id.sot).performClick();
		scorri(0);
		ListView lista = tab.findViewById(R.id.stagione_listview);
		assertEquals(2, lista.getCount());
		assertEquals("2024/03/04", ((Element_list_zreport) lista.getItemAtPosition(1)).getData());
	}

	@Test
	public void elencoFallitoRiportatoComeDownloadFallito() throws Exception {
		avviaFtp();
		elencoFallisce(true);
		// The request is built by hand with one Roma config; a refused NLST is reported with the
		// same '#04: ' prefix, and no file is written.
		Intent richiesta = new Intent(application(), Services.class).putExtra("Config", SettingTest.config("Roma"));
		Robolectric.buildService(Services.class, richiesta).create().get().onHandleIntent(richiesta);
		assertTrue(leggi(new File(APP, "report.txt")).startsWith("#04: "));
		assertFalse(new File(APP, "4femobile_roma.txt").exists());
	}
}
