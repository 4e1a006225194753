// Stand-in for the phone: starts Welcome under Robolectric and does the system's part (main looper in
// real time, activities, results, services, permission requests answered Allow, external storage and the
// app's SharedPreferences kept in target/dispositivo), driven by commands on standard input. It also starts ServerFtp on localhost:2121 with the sample folder.
package com.ralledor.mobile.restaurantinstantview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralledor.mobile.restaurantinstantview.Welcome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Dispositivo {
	static final String FINE = "\u0000fine";
	final ArrayDeque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
	final Map<Class<? extends Service>, ServiceController<? extends Service>> servizi = new HashMap<>();
	int richiesteServizi;

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result esito = JUnitCore.runClasses(Dispositivo.class);
		esito.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(esito.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void accendi() throws Exception {
		File sd = new File("target/dispositivo/sdcard").getAbsoluteFile();
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		// the app's preferences last between starts, as its external storage does
		File preferenze = new File("target/dispositivo/shared_prefs").getAbsoluteFile();
		File preferenzeApp = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		copia(preferenze, preferenzeApp);
		FtpServer server = ServerFtp.avvia(2121, ServerFtp.ESEMPIO);
		BlockingQueue<String> comandi = new LinkedBlockingQueue<>();
		Thread lettore = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String riga; (riga = in.readLine()) != null; ) comandi.add(riga);
			} catch (Exception e) {
				e.printStackTrace();
			}
			comandi.add(FINE);
		});
		lettore.setDaemon(true);
		lettore.start();
		avvia(new Intent(RuntimeEnvironment.getApplication(), Welcome.class));
		try {
			while (true) {
				String riga = comandi.poll(50, TimeUnit.MILLISECONDS);
				scorri(50);
				if (pila.isEmpty() || riga != null && (riga.equals(FINE) || riga.trim().equals("quit"))) break;
				if (riga == null || riga.trim().isEmpty()) continue;
				System.out.println("> " + riga);
				try {
					esegui(riga.trim().split(" ", 3));
				} catch (Exception e) {
					System.out.println("errore: " + e);
				}
				scorri(300);
				if (pila.isEmpty()) break;
			}
		} finally {
			server.stop();
			copia(preferenzeApp, preferenze);
		}
	}

	static void copia(File da, File a) throws IOException {
		a.mkdirs();
		File[] file = da.listFiles();
		for (int n = 0; file != null && n < file.length; n++)
			Files.copy(file[n].toPath(), new File(a, file[n].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	void esegui(String[] c) throws Exception {
		Dialog d = dialogo();
		switch (c[0]) {
			case "click": vista(c[1]).performClick(); break;
			case "type": ((TextView) vista(c[1])).setText(c.length > 2 ? c[2] : ""); break;
			case "row": {
				ListView lista = (ListView) vista(c[1]);
				int n = Integer.parseInt(c[2]);
				lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, lista.getItemIdAtPosition(n));
				break;
			}
			case "dialog":
				if (c[1].equals("positive") || c[1].equals("negative"))
					((AlertDialog) d).getButton(c[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				else
					shadowOf((AlertDialog) d).clickOnItem(Integer.parseInt(c[1]));
				break;
			case "back":
				if (d != null) d.dismiss();
				else cima().onBackPressed();
				break;
			case "wait":
				for (long fine = System.currentTimeMillis() + (long) (Double.parseDouble(c[1]) * 1000); System.currentTimeMillis() < fine && !pila.isEmpty(); ) {
					Thread.sleep(50);
					scorri(50);
				}
				break;
			case "show": mostra(d); break;
			case "shot": {
				View radice = cima().getWindow().getDecorView();
				Bitmap immagine = Bitmap.createBitmap(radice.getWidth(), radice.getHeight(), Bitmap.Config.ARGB_8888);
				radice.draw(new Canvas(immagine));
				try (FileOutputStream out = new FileOutputStream(c[1])) {
					immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("salvata " + new File(c[1]).getAbsolutePath());
				break;
			}
			default: System.out.println("comandi: click, type, row, dialog, back, wait, show, shot, quit");
		}
	}

	// one step of the phone: the main looper, then the activities and services the app asked for
	void scorri(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) avvia(i);
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// one instance a service, as the system keeps it: an IntentService queues the requests
				Class<? extends Service> classe = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
				if (!servizi.containsKey(classe)) servizi.put(classe, Robolectric.buildService(classe, i).create());
				servizi.get(classe).withIntent(i).startCommand(0, ++richiesteServizi);
			} catch (ClassNotFoundException e) {
				System.out.println("servizio sconosciuto: " + i);
			}
		}
		boolean cimaChiusa = false;
		for (ActivityController<? extends Activity> a : new ArrayList<>(pila)) {
			if (a.get().isFinishing()) {
				cimaChiusa |= a == pila.peek();
				pila.remove(a);
				a.pause().stop().destroy();
				for (ActivityController<? extends Activity> b : pila) {
					try {
						shadowOf(b.get()).receiveResult(a.getIntent(), shadowOf(a.get()).getResultCode(), shadowOf(a.get()).getResultIntent());
					} catch (RuntimeException nessunaRichiesta) {
						// non era stata avviata per un risultato da b
					}
				}
			}
		}
		if (cimaChiusa && !pila.isEmpty()) pila.peek().restart().resume();
		else if (cimaChiusa) System.out.println("(app chiusa)");
	}

	void avvia(Intent i) {
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
			// the user taps Allow: the system grants and hands the answer to the activity that asked
			String[] permessi = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permessi);
			int[] esiti = new int[permessi.length];
			Arrays.fill(esiti, PackageManager.PERMISSION_GRANTED);
			cima().onRequestPermissionsResult(shadowOf(cima()).getLastRequestedPermission().requestCode, permessi, esiti);
			return;
		}
		try {
			if (!pila.isEmpty() && !cima().isFinishing()) pila.peek().pause().stop();
			Class<? extends Activity> classe = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
			pila.push(Robolectric.buildActivity(classe, i).setup().visible());
		} catch (ClassNotFoundException | NullPointerException e) {
			System.out.println("nessuna activity per " + i);
		}
	}

	Activity cima() {
		return pila.peek().get();
	}

	Dialog dialogo() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	View vista(String nome) {
		int id = cima().getResources().getIdentifier(nome, "id", cima().getPackageName());
		View v = id == 0 ? null : mostrata(cima().getWindow().getDecorView(), id);
		if (v == null) throw new IllegalArgumentException("nessuna vista " + nome);
		return v;
	}

	// the first view with that id that is shown, as a finger reaches no hidden one
	View mostrata(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
			View t = mostrata(((ViewGroup) v).getChildAt(n), id);
			if (t != null) return t;
		}
		return null;
	}

	void mostra(Dialog d) {
		System.out.println("[" + cima().getClass().getSimpleName() + "]");
		elenca(cima().getWindow().getDecorView(), "  ");
		if (d instanceof AlertDialog) {
			System.out.println("dialogo: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
			CharSequence[] voci = ((AlertDialog) d).getListView() == null ? null : shadowOf((AlertDialog) d).getItems();
			for (int n = 0; voci != null && n < voci.length; n++) System.out.println("  " + n + ": " + voci[n]);
		}
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	void elenca(View v, String rientro) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() > 0 && v.getId() >>> 24 == 0x7f) {
			String testo = v instanceof TextView ? ": " + ((TextView) v).getText() : "";
			System.out.println(rientro + v.getResources().getResourceEntryName(v.getId()) + testo);
		}
		if (v instanceof ListView) {
			ListView lista = (ListView) v;
			for (int n = 0; lista.getAdapter() != null && n < lista.getAdapter().getCount(); n++) {
				System.out.println(rientro + "  riga " + n + ":");
				elenca(lista.getAdapter().getView(n, null, lista), rientro + "    ");
			}
		} else if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) elenca(((ViewGroup) v).getChildAt(n), rientro + "  ");
		}
	}
}
