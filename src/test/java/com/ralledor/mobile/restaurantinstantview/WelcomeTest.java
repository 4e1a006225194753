/*
 * Robolectric tests of the launch activity Welcome. Each test writes config.txt under APP, or
 * leaves it out, then starts Welcome and advances time. It then checks which activity Welcome
 * starts next and what that activity receives. The cases are a valid Roma record, a file that
 * mixes valid and corrupt records, and no configuration at all.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.ralledor.mobile.restaurantinstantview.activities.Logging;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// The launch reads config.txt and opens TabHost or Logging
public class WelcomeTest extends Base {

	@Test
	public void avvioMostraInstantViewDelRistoranteConfigurato() throws Exception {
		scrivi(new File(APP, "config.txt"), ROMA + "\n");
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		Welcome welcome = avvia(Welcome.class, null);
		scorri(3000);
		TabHost tab = prossima(welcome, TabHost.class);
		assertEquals("Roma", ((TextView) tab.findViewById(R.id.titolo)).getText().toString());
		// No FTP server is started in this test, so the 40 covers come from the FILE_ROMA written
		// above.
		assertEquals("40", ((TextView) tab.findViewById(R.id.coperti)).getText().toString());
	}

	@Test
	public void recordErratiScartatiRiportatiESegnalati() throws Exception {
		// This record has six pipe-separated fields but a non-numeric port; the third record below
		// has only three fields.
		String porta_errata = "cameriere|segreta|localhost|porta|Milano|/";
		scrivi(new File(APP, "config.txt"), porta_errata + "\n" + ROMA + "\nsolo|tre|campi\n");
		Welcome welcome = avvia(Welcome.class, null);
		scorri(2500);
		// At 2500 ms nothing has started yet, and the next 500 ms reach the hand-over.
		assertEquals(null, shadowOf(welcome).peekNextStartedActivity());
		scorri(500);
		// The corrupt records are dropped from config.txt, which keeps only ROMA.
		assertEquals(ROMA + "\n", leggi(new File(APP, "config.txt")));
		String report = leggi(new File(APP, "report.txt"));
		assertTrue(report.startsWith("#39: "));
		// report.txt records the rejection of the Milano record.
		assertTrue(report.contains("Configuration restaurant Milano corrupt"));
		// The intent flags the configuration error, TabHost receives only the surviving Roma
		// record, and it shows the error dialog.
		assertEquals(1, shadowOf(welcome).peekNextStartedActivity().getIntExtra("Errore_Configurazioni", 0));
		TabHost tab = prossima(welcome, TabHost.class);
		ArrayList<Multi_Login> config = (ArrayList<Multi_Login>) tab.getIntent().getSerializableExtra("Config");
		assertEquals(1, config.size());
		assertEquals("Roma", config.get(0).getRistorante());
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.Errore_Configurazioni), shadowOf(dialogo).getTitle().toString());
	}

	@Test
	public void senzaConfigurazioneApreLogging() throws Exception {
		Welcome welcome = avvia(Welcome.class, null);
		scorri(3000);
		// With no config.txt, Welcome starts Logging and finishes itself.
		prossima(welcome, Logging.class);
		assertTrue(welcome.isFinishing());
	}
}
