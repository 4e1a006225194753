/*
 * Checks three separate behaviours on the Base setup. The first is the report.txt file in APP,
 * which grows by appended entries and is cut back once it passes 3 MiB. The second is the
 * no-connection alert raised by TabHost and Setting, and the third is the layout of the fragment
 * test screen.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Error report, network check, fragment test screen
public class AltriTest extends Base {

	@Test
	public void reportAggiungeERiduceOltre3MiB() throws Exception {
		// Emptying storage makes the first append create report.txt with exactly one entry and its
		// separator line.
		svuota(SD);
		File report = new File(APP, "report.txt");
		assertTrue(new Report().write_report_append("#01: primo"));
		assertEquals("#01: primo\n-------------------------\n", leggi(report));

		// 200000 lines of 18 to 23 bytes add up to far more than the 3145728-byte (3 MiB) limit.
		try (FileWriter grande = new FileWriter(report, true)) {
			for (int n = 0; n < 200000; n++) grande.write("riga " + n + " ..........\n");
		}
		assertTrue(report.length() > 3145728);
		// The append past the limit keeps only the tail: 98 filler lines from riga 199902 to riga
		// 199999, then the new entry and its separator, 100 lines in all.
		new Report().write_report_append("#02: ultimo");
		String[] righe = leggi(report).split("\n");
		assertEquals(100, righe.length);
		assertEquals("riga 199902 ..........", righe[0]);
		assertEquals("#02: ultimo", righe[98]);
		assertEquals("-------------------------", righe[99]);
		// After the cut the file must still be writable by its owner and take further appends.
		assertTrue(new Report().write_report_append("#03: dopo"));
		assertTrue(Files.getPosixFilePermissions(report.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertTrue(leggi(report).endsWith("#03: dopo\n-------------------------\n"));
	}

	@Test
	public void senzaReteTabHostESettingAvvisano() throws Exception {
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		apriTabHost("Roma");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// With no active network info the app sees the device as offline.
		ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		TabHost tab = apriTabHost("Roma");
		AlertDialog avviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.Nessuna_connessione), shadowOf(avviso).getMessage().toString());
		avviso.dismiss();
		// Setting in mode 1 must raise its own new alert rather than leave the dismissed one as
		// the latest.
		avvia(Setting.class, new Intent().putExtra("Control_Activity", 1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != avviso);
		assertEquals(tab.getString(R.string.Nessuna_connessione), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void schermataDiProvaApreIlSuoLayout() {
		// The test screen's content root is expected to hold a FrameLayout as its first child.
		Test_Activity_for_fragment prova = avvia(Test_Activity_for_fragment.class, null);
		assertTrue(((ViewGroup) prova.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
	}
}
