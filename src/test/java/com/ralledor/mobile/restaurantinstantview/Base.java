/*
 * Gives every test a Robolectric run with external storage in target/sdcard and an FTP home in
 * target/ftp filled from ServerFtp.ESEMPIO. It also provides helpers to write and read files,
 * start activities and drive the main looper. prepara wipes and refills both folders before each
 * test. chiudi waits for AsyncTask work, stops TabHost timers and stops the server after it.
 * Activities started through avvia are kept in attivita so chiudi can reach them. attendi polls
 * for results from worker threads while running queued main-thread work.
 */
package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralledor.mobile.restaurantinstantview.stubs.ServerFtp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// Common ground of the tests: one external storage folder, the FTP stand-in and the main looper.
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
	/**
	 * Root handed to ShadowEnvironment as external storage; APP, the folder the app writes to,
	 * sits under it.
	 */
	static final File SD = new File("target/sdcard").getAbsoluteFile();
	static final File APP = new File(SD, "RestaurantInstantView");
	static final File HOME_FTP = new File("target/ftp").getAbsoluteFile();
	/**
	 * One config.txt record: user|password|host|port|restaurant|directory, aimed at the local
	 * server on port 2121 opened by avviaFtp.
	 */
	static final String ROMA = "cameriere|segreta|localhost|2121|Roma|/";
	/**
	 * A restaurant's instant-view file: a timestamp line, then labelled figures written with comma
	 * decimals.
	 */
	static final String FILE_ROMA = "05/03/24 21:47:10\nPagato: 1234,50\nCoperti: 40\nStorni: 12,50\n"
			+ "Non pagato: 100,00\nTrack: 3\nCoperti in corso: 12\n";
	FtpServer server;
	List<Activity> attivita = new ArrayList<>();

	@Before
	public void prepara() throws Exception {
		// LocalBroadcastManager is one per process: each test starts with a new one, as a new process would
		java.lang.reflect.Field unico = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		unico.setAccessible(true);
		// A null static instance makes the next getInstance build a new manager.
		unico.set(null, null);
		// Points the external storage directory at SD, so the app writes where the tests read.
		ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
		shadowOf(application()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Wiping must come before copying, since Files.copy throws when a target file already
		// exists.
		svuota(SD);
		svuota(HOME_FTP);
		APP.mkdirs();
		HOME_FTP.mkdirs();
		for (File f : ServerFtp.ESEMPIO.listFiles())
			Files.copy(f.toPath(), new File(HOME_FTP, f.getName()).toPath());
	}

	@After
	public void chiudi() throws Exception {
		// FTP work still running finishes inside its own test
		java.util.concurrent.ThreadPoolExecutor lavori = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Work left running could otherwise write into folders that the next prepara has just
		// emptied.
		attendi(() -> lavori.getActiveCount() == 0);
		// Each TabHost's timer is stopped so it cannot fire after the test.
		for (Activity a : attivita)
			if (a instanceof TabHost) ((TabHost) a).Stop_timer();
		// server stays null in tests that never call avviaFtp.
		if (server != null) server.stop();
	}

	void avviaFtp() throws Exception {
		// Port 2121 matches the port in ROMA and in the records written by apriTabHost.
		server = ServerFtp.avvia(2121, HOME_FTP);
	}

	// from now on the server answers the name listing (NLST) with a failure, or again normally
	void elencoFallisce(boolean fallisce) {
		if (!fallisce) {
			((DefaultFtpServer) server).getFtplets().clear();
			return;
		}
		((DefaultFtpServer) server).getFtplets().put("elenco", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession sessione, FtpRequest richiesta) throws FtpException, IOException {
				// Only NLST is intercepted; every other command runs as usual.
				if (!richiesta.getCommand().equals("NLST")) return FtpletResult.DEFAULT;
				sessione.write(new DefaultFtpReply(550, "elenco non disponibile"));
				// The 550 reply is already sent, and SKIP keeps the server from running the
				// command itself.
				return FtpletResult.SKIP;
			}
		});
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; SD and HOME_FTP are
	 * kept so their paths stay usable.
	 */
	static void svuota(File f) {
		File[] figli = f.listFiles();
		if (figli != null) for (File c : figli) svuota(c);
		if (!f.equals(SD) && !f.equals(HOME_FTP)) f.delete();
	}

	static void scrivi(File f, String testo) throws IOException {
		f.getParentFile().mkdirs();
		// ISO_8859_1 maps each char to one byte both here and in leggi, so text read back equals
		// text written.
		Files.write(f.toPath(), testo.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String leggi(File f) {
		try {
			// A missing file reads as an empty string, which tests compare against when no report
			// is expected.
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
		} catch (IOException e) {
			// Rethrown unchecked so leggi can run inside attendi's BooleanSupplier lambdas.
			throw new java.io.UncheckedIOException(e);
		}
	}

	<T extends Activity> T avvia(Class<T> classe, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible before
		// returning it.
		T a = Robolectric.buildActivity(classe, intent).setup().get();
		attivita.add(a);
		return a;
	}

	// config.txt with the given restaurants, then TabHost started as Welcome does
	TabHost apriTabHost(String... nomi) throws IOException {
		// The same restaurants go both into the Config extra and into config.txt, so the intent
		// and the file agree.
		ArrayList<Multi_Login> config = new ArrayList<>();
		String righe = "";
		for (String n : nomi) {
			config.add(new Multi_Login("cameriere", "segreta", "localhost", "2121", n, "/"));
			righe += "cameriere|segreta|localhost|2121|" + n + "|/\n";
		}
		scrivi(new File(APP, "config.txt"), righe);
		Intent i = new Intent(application(), TabHost.class);
		i.putExtra("Config", config);
		i.putExtra("Control_Activity", 1);
		i.putExtra("Errore_Configurazioni", 0);
		return avvia(TabHost.class, i);
	}

	static String testo(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	// starts the activity that the given one asked for, as the system would
	<T extends Activity> T prossima(Activity da, Class<T> classe) {
		// getNextStartedActivity takes the intent off the queue, so each start is handed on only
		// once.
		Intent i = shadowOf(da).getNextStartedActivity();
		assertTrue("attesa " + classe.getSimpleName() + ", avviata " + i, i != null && i.getComponent().getClassName().equals(classe.getName()));
		return avvia(classe, i);
	}

	static android.app.Application application() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	static void scorri(long ms) {
		// Advances the looper clock by ms and runs tasks due by then; 0 runs only what is already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// waits for work on other threads (FTP, AsyncTask) while running the main looper
	static void attendi(BooleanSupplier condizione) throws InterruptedException {
		// 15000 ms deadline. Each round sleeps 50 ms and idles the main looper, so callbacks
		// posted from worker threads get delivered.
		long fine = System.currentTimeMillis() + 15000;
		while (!condizione.getAsBoolean()) {
			assertTrue("tempo scaduto", System.currentTimeMillis() < fine);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
