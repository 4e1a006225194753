/*
 * Checks the closures screen behind TabHost's second tab and its list of z-reports, fed by XML
 * files placed under APP/Roma/<year>. Each test writes files with zreport and opens the screen
 * with chiusure. It then works the screen through clicks, scorri(0) to run the posted fragment
 * changes, and the elimina and indietro helpers. VALIDO is the sample z-report from
 * ServerFtp.ESEMPIO. SENZA_B8 is the same text without its B8 block, which schema validation
 * rejects.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.ralledor.mobile.restaurantinstantview.stubs.ServerFtp;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Closures, z-report list, back between them
public class ChiusureTest extends Base {
	static final String VALIDO = leggi(new File(ServerFtp.ESEMPIO, "4FEReport_2024_03_05_0012_01_Roma.xml"));
	/**
	 * (?s) lets the dot cross newlines, and the greedy .* spans from the first <B8> to the last
	 * </B8>.
	 */
	static final String SENZA_B8 = VALIDO.replaceAll("(?s)<B8>.*</B8>", "");

	static File zreport(String data_z_pos, String contenuto) throws Exception {
		// For example, 2024_03_05_0012_01 gives Roma/2024/4FEReport_2024_03_05_0012_01_Roma.xml,
		// where the first four chars pick the year folder.
		File f = new File(APP, "Roma/" + data_z_pos.substring(0, 4) + "/4FEReport_" + data_z_pos + "_Roma.xml");
		scrivi(f, contenuto);
		return f;
	}

	TabHost chiusure() throws Exception {
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		TabHost tab = apriTabHost("Roma");
		tab.findViewById(R.id.tab2_button).performClick();
		// Runs the fragment change that the tab click posted.
		scorri(0);
		return tab;
	}

	// the z-report list's delete icon of row n, confirmed
	static ListView elimina(TabHost tab, int n) {
		ListView lista = tab.findViewById(R.id.stagione_listview);
		// The row is built straight from the adapter; its delete icon, then the dialog's positive
		// button, carry out the deletion.
		lista.getAdapter().getView(n, null, lista).findViewById(R.id.elimina).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		scorri(0);
		return lista;
	}

	static void indietro(TabHost tab) {
		tab.onBackPressed();
		scorri(0);
	}

	@Test
	public void chiusureDelloZreportPiuRecente() throws Exception {
		// Four z-reports over two days; the screen is expected on 2024_03_05_0012_01, shown with
		// slashes as 2024/03/05_0012_01.
		zreport("2024_03_04_0013_01", VALIDO);
		zreport("2024_03_05_0011_01", VALIDO);
		zreport("2024_03_05_0012_02", VALIDO);
		zreport("2024_03_05_0012_01", VALIDO);
		TabHost tab = chiusure();
		assertEquals("2024/03/05_0012_01", testo(tab, R.id.sot));
		// Money totals are expected with a $ prefix and comma decimals, and stock as a piece
		// count.
		assertEquals("$ 1.234,50", testo(tab, R.id.button_articoli));
		assertEquals("$ -15,00", testo(tab, R.id.button_offerte));
		assertEquals("$ 20,00", testo(tab, R.id.button_remise));
		assertEquals("$ 50,00", testo(tab, R.id.button_conto_cliente));
		assertEquals("Pezzi 25", testo(tab, R.id.button_stock));
		assertEquals("$ 210,00", testo(tab, R.id.button_tasse));
		// Tapping a total opens the detail for the same z-report, with one padded name and amount
		// line.
		tab.findViewById(R.id.button_tasse).performClick();
		scorri(0);
		assertEquals("2024/03/05_0012_01", testo(tab, R.id.sottotitolo));
		assertEquals("Tasse               210,00\n", testo(tab, R.id.testo));
	}

	@Test
	public void totaleErratoONessunoZreport() throws Exception {
		TabHost vuoto = chiusure();
		// With no z-report at all, the screen only toasts the search error.
		assertEquals(vuoto.getString(R.string.Errore_durante_la_ricerca_dei_file_xml), ShadowToast.getTextOfLatestToast());

		// A B2 total of 15.0 instead of -15,00 marks the file corrupt: its button keeps the bare
		// label, and a tap shows the corrupt-file dialog instead of the dettagli_zreport fragment.
		zreport("2024_03_05_0012_01", VALIDO.replace("<TOTAL>-15,00</TOTAL>\n  </B2>", "<TOTAL>15.0</TOTAL>\n  </B2>"));
		TabHost tab = chiusure();
		assertEquals("Offerte", testo(tab, R.id.button_offerte));
		tab.findViewById(R.id.button_offerte).performClick();
		AlertDialog corrotto = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(corrotto.isShowing());
		assertEquals(tab.getString(R.string.file_xml_corrotto), shadowOf(corrotto).getTitle().toString());
		assertEquals(null, tab.getFragmentManager().findFragmentByTag("dettagli_zreport"));

		// an empty total is corrupt too, and the totals after it still show
		zreport("2024_03_05_0012_01", VALIDO.replace("<TOTAL>-15,00</TOTAL>\n  </B2>", "<TOTAL></TOTAL>\n  </B2>"));
		TabHost vuota = chiusure();
		assertEquals("$ 210,00", testo(vuota, R.id.button_tasse));
		vuota.findViewById(R.id.button_offerte).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != corrotto && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void validazioneDelloZreport() throws Exception {
		// Only VALIDO passes; the older sample from ESEMPIO and the copy without B8 both fail the
		// schema.
		assertTrue(Parser.validateXMLSchema(zreport("2024_03_05_0012_01", VALIDO).getPath()));
		String totale_prima = leggi(new File(ServerFtp.ESEMPIO, "4FEReport_2024_03_04_0011_01_Roma.xml"));
		assertFalse(Parser.validateXMLSchema(zreport("2024_03_05_0012_02", totale_prima).getPath()));
		assertFalse(Parser.validateXMLSchema(zreport("2024_03_05_0012_03", SENZA_B8).getPath()));
	}

	@Test
	public void listaEliminaLoZreportNonValidoEApreLeChiusure() throws Exception {
		zreport("2024_03_05_0012_01", VALIDO);
		File non_valido = zreport("2024_03_04_0011_01", SENZA_B8);
		TabHost tab = chiusure();
		tab.findViewById(R.id.sot).performClick();
		scorri(0);
		ListView lista = tab.findViewById(R.id.stagione_listview);
		// Both files are listed, with the newest at row 0.
		assertEquals(2, lista.getCount());
		View nuovo = lista.getAdapter().getView(0, null, lista);
		View vecchio = lista.getAdapter().getView(1, null, lista);
		assertEquals("2024/03/05", ((android.widget.TextView) nuovo.findViewById(R.id.data)).getText().toString());
		// The delete icon is hidden on row 0 and shown on the older row 1.
		assertEquals(View.INVISIBLE, nuovo.findViewById(R.id.elimina).getVisibility());
		assertEquals(View.VISIBLE, vecchio.findViewById(R.id.elimina).getVisibility());

		// Picking a row reopens the closures on that z-report, here the one without B8.
		lista.performItemClick(vecchio, 1, 1);
		scorri(0);
		assertEquals("2024/03/04_0011_01", testo(tab, R.id.sot));
		tab.findViewById(R.id.sot).performClick();
		scorri(0);
		// Deleting row 1 removes the file and its row and toasts File_cancellato.
		assertEquals(1, elimina(tab, 1).getCount());
		assertFalse(non_valido.exists());
		assertEquals(tab.getString(R.string.File_cancellato), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void indietroDaListaEDettaglio() throws Exception {
		zreport("2024_03_04_0011_01", VALIDO);
		// Here the newest file is the one without B8, so deleting row 0 removes the z-report
		// currently on screen.
		File nuovo = zreport("2024_03_05_0012_01", SENZA_B8);
		TabHost tab = chiusure();
		tab.findViewById(R.id.button_articoli).performClick();
		scorri(0);
		// Back from the detail returns to the closures fragment on the same z-report.
		indietro(tab);
		assertTrue(tab.getFragmentManager().findFragmentByTag("chiusure").isVisible());
		assertEquals("2024/03/05_0012_01", testo(tab, R.id.sot));

		tab.findViewById(R.id.sot).performClick();
		scorri(0);
		indietro(tab);
		assertTrue(tab.getFragmentManager().findFragmentByTag("chiusure").isVisible());

		tab.findViewById(R.id.sot).performClick();
		scorri(0);
		// After the shown file is deleted from the list, going back moves the closures to the
		// remaining z-report.
		elimina(tab, 0);
		assertFalse(nuovo.exists());
		indietro(tab);
		assertEquals("2024/03/04_0011_01", testo(tab, R.id.sot));

		// A further back leaves the closures for the instant_view fragment, still showing the 40
		// covers.
		indietro(tab);
		assertTrue(tab.getFragmentManager().findFragmentByTag("instant_view").isVisible());
		assertEquals("40", testo(tab, R.id.coperti));
	}
}
