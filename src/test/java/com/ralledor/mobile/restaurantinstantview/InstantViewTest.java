/*
 * Checks the instant view that TabHost opens for Roma from 4femobile_roma.txt in APP. It covers
 * the figures shown, the report entries written for a missing or malformed file, and the refresh
 * from the FTP server through the first tab button. Report entries are told apart by their '#NN: '
 * prefix in report.txt.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

// The instant view of the shown restaurant
public class InstantViewTest extends Base {

	@Test
	public void mostraTutteLeCifreDelFile() throws Exception {
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		TabHost tab = apriTabHost("Roma");
		assertEquals("Roma", testo(tab, R.id.titolo));
		assertEquals("05/03/24", testo(tab, R.id.data));
		// The weekday is expected in English for the 05/03/24 line.
		assertEquals("Tuesday", testo(tab, R.id.giorno));
		assertEquals("21:47", testo(tab, R.id.ora));
		// Figures are shown with $ and dot decimals. The payments total is paid plus unpaid,
		// 1234,50 + 100,00 = 1,334.50, and the covers total is 40 + 12 = 52.
		assertEquals("$ 1,234.50", testo(tab, R.id.pagato));
		assertEquals("$ 100.00", testo(tab, R.id.valore_non_pagato));
		assertEquals("$ 1,334.50", testo(tab, R.id.totale_pagamenti));
		assertEquals("40", testo(tab, R.id.coperti));
		assertEquals("12", testo(tab, R.id.coperti_in_corso));
		assertEquals("52", testo(tab, R.id.totale_coperti));
		assertEquals("3", testo(tab, R.id.track));
		assertEquals("$ 12.50", testo(tab, R.id.valore_storni));
		assertEquals("", leggi(new File(APP, "report.txt")));
		// once read, the file is closed
		try (java.util.stream.Stream<Path> aperti = Files.list(Paths.get("/proc/self/fd"))) {
			// Lists this process's open descriptors through Linux /proc and counts those whose
			// link target ends with the file name.
			assertEquals(0, aperti.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith("4femobile_roma.txt");
				} catch (IOException e) {
					return false;
				}
			}).count());
		}
	}

	@Test
	public void fileMancanteOErratoVaNelReport() throws Exception {
		TabHost tab = apriTabHost("Roma");
		assertEquals("", testo(tab, R.id.pagato));
		// With no file, the fields stay empty and an entry starting '#24: ' is written.
		assertTrue(leggi(new File(APP, "report.txt")).startsWith("#24: "));

		new File(APP, "report.txt").delete();
		// A short date and a non-numeric covers value give one '#17: ' entry; the date stays empty
		// while the valid paid figure still shows.
		scrivi(new File(APP, "4femobile_roma.txt"), "5/3/24 21:47\nPagato: 1234,50\nCoperti: quaranta\n");
		tab = apriTabHost("Roma");
		String report = leggi(new File(APP, "report.txt"));
		assertTrue(report, report.startsWith("#17: "));
		// Counting by split: "#17: ..." splits into an empty lead and one part, length 2, so 1
		// entry.
		assertEquals(1, report.split("#").length - 1);
		assertEquals("", testo(tab, R.id.data));
		assertEquals("$ 1,234.50", testo(tab, R.id.pagato));
	}

	@Test
	public void tab1AggiornaDalServerETitoloRossoSeFallisce() throws Exception {
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA.replace("Coperti: 40", "Coperti: 10"));
		TabHost tab = apriTabHost("Roma");
		TextView titolo = tab.findViewById(R.id.titolo);
		assertEquals("10", testo(tab, R.id.coperti));
		tab.findViewById(R.id.tab1_button).performClick();
		// With no server running, the refresh fails: the title turns red, a '#05: ' entry appears
		// and the old figures stay.
		attendi(() -> titolo.getCurrentTextColor() == tab.getResources().getColor(R.color.rosso));
		assertTrue(leggi(new File(APP, "report.txt")).contains("#05: "));
		assertEquals("10", testo(tab, R.id.coperti));

		avviaFtp();
		// With the listing refused, a '#08: ' entry is written and the figures still stay.
		elencoFallisce(true);
		tab.findViewById(R.id.tab1_button).performClick();
		attendi(() -> leggi(new File(APP, "report.txt")).contains("#08: "));
		assertEquals("10", testo(tab, R.id.coperti));

		elencoFallisce(false);
		tab.findViewById(R.id.tab1_button).performClick();
		// Once the listing works, the server copy with 40 covers replaces the local 10, and the
		// title turns white again.
		attendi(() -> testo(tab, R.id.coperti).equals("40"));
		assertEquals(tab.getResources().getColor(R.color.bianco), titolo.getCurrentTextColor());
		assertFalse(new File(APP, "4femobile_roma2.txt").exists());
	}
}
