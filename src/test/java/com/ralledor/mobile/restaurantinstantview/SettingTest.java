/*
 * Drives the Setting activity in its three modes against the local FTP server, whose restaurant
 * list (Milano, Roma) feeds the restaurant picker. apri stores the credentials in shared
 * preferences, then starts Setting with the config list, record index, file name and mode. scegli
 * taps the restaurant field and, once the listing arrives, picks from the list dialog. Tests check
 * config.txt, the files under APP, the result handed back and the next activity started.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralledor.mobile.restaurantinstantview.utils.ConstantManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Restaurant setup in modes 1 (first start), 4 (add) and 7 (modify)
public class SettingTest extends Base {
	/**
	 * Milano's config record, in the same format as ROMA.
	 */
	static final String MILANO = "cameriere|segreta|localhost|2121|Milano|/";

	Setting apri(int modo, ArrayList<Multi_Login> config, int numero, String nome) {
		// commit writes the credentials synchronously, so they are in place before the activity
		// reads them.
		application().getSharedPreferences(ConstantManager.SHARED_PREFERENCES, 0).edit()
				.putString(ConstantManager.USERNAME, "cameriere").putString(ConstantManager.PASSWORD, "segreta").commit();
		Intent i = new Intent(application(), Setting.class);
		i.putExtra("Config", config);
		i.putExtra("Numero_Record", numero);
		i.putExtra("Nome_File", nome);
		i.putExtra("Control_Activity", modo);
		return avvia(Setting.class, i);
	}

	static ArrayList<Multi_Login> config(String... nomi) {
		ArrayList<Multi_Login> lista = new ArrayList<>();
		for (String n : nomi) lista.add(new Multi_Login("cameriere", "segreta", "localhost", "2121", n, "/"));
		return lista;
	}

	static String testo(Setting s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	// taps the restaurant field and picks one of the server's restaurants
	static void scegli(Setting s, String nome) throws Exception {
		s.findViewById(R.id.ristorante2).performClick();
		// The list dialog appears only after the server's listing comes back, so the loop waits
		// for an AlertDialog that has a list view.
		attendi(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog scelta = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] voci = shadowOf(scelta).getItems();
		assertEquals("[Milano, Roma]", Arrays.toString(voci));
		// Clicks the item by the position of its name among the items.
		shadowOf(scelta).clickOnItem(Arrays.asList(voci).indexOf(nome));
		assertEquals(nome, testo(s, R.id.ristorante2));
	}

	@Test
	public void primoAvvioScriveIlRecordEApreTabHost() throws Exception {
		avviaFtp();
		Setting s = apri(1, null, -1, null);
		scegli(s, "Roma");
		s.findViewById(R.id.ok).performClick();
		// Mode 1 writes a single record, starts TabHost for Roma and finishes.
		assertEquals(ROMA + "\n", leggi(new File(APP, "config.txt")));
		TabHost tab = prossima(s, TabHost.class);
		assertEquals("Roma", tab.getIntent().getStringExtra("Nome_File"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void aggiuntaControllaDuplicatiEPipe() throws Exception {
		avviaFtp();
		scrivi(new File(APP, "config.txt"), MILANO + "\n");
		Setting s = apri(4, config("Milano"), -1, "Milano");
		((TextView) s.findViewById(R.id.ristorante2)).setText("milano");
		// A name equal to an existing one when case is ignored is refused with a toast, and the
		// field is cleared.
		s.findViewById(R.id.ok).performClick();
		assertEquals(s.getString(R.string.Impossibile_salvare_due_ristoranti_diversi_con_lo_stesso_nome), ShadowToast.getTextOfLatestToast());
		assertEquals("", testo(s, R.id.ristorante2));

		((TextView) s.findViewById(R.id.username2)).setText("came|riere");
		// The pipe separates fields in config.txt, so a username containing '|' is refused when
		// the restaurant field is tapped and is put back to cameriere.
		s.findViewById(R.id.ristorante2).performClick();
		assertEquals(s.getString(R.string.errore_pipe), ShadowToast.getTextOfLatestToast());
		assertEquals("cameriere", testo(s, R.id.username2));

		scegli(s, "Roma");
		s.findViewById(R.id.ok).performClick();
		assertEquals(MILANO + "\n" + ROMA + "\n", leggi(new File(APP, "config.txt")));
		// Mode 4 ends with result code 8 and starts TabHost with both records.
		assertEquals(8, shadowOf(s).getResultCode());
		TabHost tab = prossima(s, TabHost.class);
		assertEquals(2, ((ArrayList<Multi_Login>) tab.getIntent().getSerializableExtra("Config")).size());
	}

	@Test
	public void elencoFallitoDiceCheNonCiSonoRistoranti() throws Exception {
		avviaFtp();
		elencoFallisce(true);
		Setting s = apri(1, null, -1, null);
		s.findViewById(R.id.ristorante2).performClick();
		String nessuno = s.getString(R.string.Errore_lettura_ristoranti);
		// A refused listing shows the Errore_lettura_ristoranti dialog instead of a list.
		attendi(() -> nessuno.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void modificaSalvaOEliminaIlRecord() throws Exception {
		scrivi(new File(APP, "config.txt"), MILANO + "\n" + ROMA + "\n");
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		scrivi(new File(APP, "Roma/2024/4FEReport_2024_03_05_0012_01_Roma.xml"), "<REPORT/>");
		// Mode 7 edits record 1, Roma, so its values appear in the fields.
		Setting s = apri(7, config("Milano", "Roma"), 1, "Roma");
		assertEquals("Roma", testo(s, R.id.ristorante2));
		((TextView) s.findViewById(R.id.porta2)).setText("porta");
		((TextView) s.findViewById(R.id.directory2)).setText("a/b");
		// the user asks to delete, answers No, then saves
		s.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// Saving is expected to write the port porta as 21 and the directory a/b as /a/b/, remove
		// the local 4femobile_roma.txt and return the updated config.
		s.findViewById(R.id.button_modifica).performClick();
		assertEquals(MILANO + "\ncameriere|segreta|localhost|21|Roma|/a/b/\n", leggi(new File(APP, "config.txt")));
		assertFalse(new File(APP, "4femobile_roma.txt").exists());
		assertEquals("21", ((ArrayList<Multi_Login>) shadowOf(s).getResultIntent().getSerializableExtra("Config")).get(1).getPort());
		assertTrue(s.isFinishing());

		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		Setting elimina = apri(7, config("Milano", "Roma"), 1, "Roma");
		// Confirming deletion drops Roma's record, its instant-view file and the Roma folder with
		// its z-reports, and returns the one remaining record.
		elimina.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		scorri(0);
		assertEquals(MILANO + "\n", leggi(new File(APP, "config.txt")));
		assertFalse(new File(APP, "4femobile_roma.txt").exists());
		assertFalse(new File(APP, "Roma").exists());
		assertEquals(1, ((ArrayList<Multi_Login>) shadowOf(elimina).getResultIntent().getSerializableExtra("Config")).size());
		assertEquals(elimina.getString(R.string.File_cancellato), ShadowToast.getTextOfLatestToast());
	}
}
