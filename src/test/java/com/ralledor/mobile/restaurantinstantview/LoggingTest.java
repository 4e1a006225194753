/*
 * Drives the Logging activity against the local FTP server. A good login writes config.txt from
 * the server's restaurants, stores the credentials in shared preferences, downloads data and opens
 * TabHost. Failures show toasts or dialogs and write report entries. accedi fills both fields and
 * presses OK. Results come from other threads, so tests wait with attendi before reading files or
 * started activities.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralledor.mobile.restaurantinstantview.activities.Logging;
import com.ralledor.mobile.restaurantinstantview.utils.ConstantManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Log in and settings tab
public class LoggingTest extends Base {

	Logging accedi(String utente, String password) {
		Logging logging = avvia(Logging.class, null);
		((TextView) logging.findViewById(R.id.login_username)).setText(utente);
		((TextView) logging.findViewById(R.id.login_password)).setText(password);
		logging.findViewById(R.id.login_ok).performClick();
		return logging;
	}

	@Test
	public void accessoConfiguraIRistorantiDelServer() throws Exception {
		avviaFtp();
		Logging logging = accedi("cameriere", "segreta");
		// The TabHost start marks the end of the login work; peek leaves it queued for prossima.
		attendi(() -> shadowOf(logging).peekNextStartedActivity() != null);
		// Restaurants are written in the order Milano, then Roma, in the ROMA record format.
		assertEquals("cameriere|segreta|localhost|2121|Milano|/\n" + ROMA + "\n", leggi(new File(APP, "config.txt")));
		assertEquals("cameriere", logging.getSharedPref().getString(ConstantManager.USERNAME, null));
		assertEquals("segreta", logging.getSharedPref().getString(ConstantManager.PASSWORD, null));
		File zreport = new File(APP, "Roma/2024/4FEReport_2024_03_05_0012_01_Roma.xml");
		// Waits until the local z-report has the server copy's full length, since the file can
		// exist before the download ends.
		attendi(() -> zreport.length() == new File(HOME_FTP, zreport.getName()).length());
		// The server's 4femobile_Roma.txt lands locally under the lower-case name
		// 4femobile_roma.txt.
		assertEquals(leggi(new File(HOME_FTP, "4femobile_Roma.txt")), leggi(new File(APP, "4femobile_roma.txt")));
		// The older z-report on the server is not expected to be fetched by the login.
		assertTrue(!new File(APP, "Roma/2024/4FEReport_2024_03_04_0011_01_Roma.xml").exists());
		TabHost tab = prossima(logging, TabHost.class);
		assertEquals("Roma", tab.getIntent().getStringExtra("Nome_File"));
		assertEquals(2, ((ArrayList<Multi_Login>) tab.getIntent().getSerializableExtra("Config")).size());
		assertEquals("40", ((TextView) tab.findViewById(R.id.coperti)).getText().toString());
	}

	@Test
	public void erroriDiAccesso() throws Exception {
		Logging vuoto = avvia(Logging.class, null);
		((TextView) vuoto.findViewById(R.id.login_username)).setText("cameriere");
		((TextView) vuoto.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done pressed on the password field while it is empty is expected to toast
		// Inserisci_tutti_i_valori.
		assertEquals(application().getString(R.string.Inserisci_tutti_i_valori), ShadowToast.getTextOfLatestToast());

		accedi("cameriere", "segreta");
		// Without a server, the login writes a '#14: ' entry and shows the Errore_connessione
		// dialog.
		attendi(() -> leggi(new File(APP, "report.txt")).startsWith("#14: "));
		assertEquals(application().getString(R.string.Errore_connessione), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		avviaFtp();
		accedi("cameriere", "sbagliata");
		// A wrong password writes a '#15: ' entry, shows Errore_login and leaves no config.txt.
		attendi(() -> leggi(new File(APP, "report.txt")).contains("#15: "));
		assertEquals(application().getString(R.string.Errore_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(!new File(APP, "config.txt").exists());
	}

	@Test
	public void schedaImpostazioniApreLoggingConLeCredenziali() throws Exception {
		avviaFtp();
		Logging logging = accedi("cameriere", "segreta");
		attendi(() -> shadowOf(logging).peekNextStartedActivity() != null);
		TabHost tab = prossima(logging, TabHost.class);
		// The fourth tab opens Logging with isSettings set and both fields filled with the saved
		// credentials.
		tab.findViewById(R.id.tab4_button).performClick();
		Intent impostazioni = shadowOf(tab).peekNextStartedActivity();
		assertTrue(impostazioni.getBooleanExtra("isSettings", false));
		Logging di_nuovo = prossima(tab, Logging.class);
		assertEquals("cameriere", ((TextView) di_nuovo.findViewById(R.id.login_username)).getText().toString());
		assertEquals("segreta", ((TextView) di_nuovo.findViewById(R.id.login_password)).getText().toString());
	}
}
