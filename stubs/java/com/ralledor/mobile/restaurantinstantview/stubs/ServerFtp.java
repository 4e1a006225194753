// Stand-in for the restaurant's FTP server: Apache FtpServer on localhost with one user, whose home
// folder holds the restaurants' 4femobile files and z-reports. Started by the tests and by Dispositivo.
package com.ralledor.mobile.restaurantinstantview.stubs;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class ServerFtp {
	public static final String UTENTE = "cameriere";
	public static final String PASSWORD = "segreta";
	public static final File ESEMPIO = new File("stubs/ftp").getAbsoluteFile();

	// avvia il server su localhost alla porta data, con la cartella home dell'utente
	public static FtpServer avvia(int porta, File home) throws FtpException {
		FtpServerFactory fabbrica = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(porta);
		fabbrica.addListener("default", listener.createListener());
		UserManager utenti = new PropertiesUserManagerFactory().createUserManager();
		BaseUser utente = new BaseUser();
		utente.setName(UTENTE);
		utente.setPassword(PASSWORD);
		utente.setHomeDirectory(home.getAbsolutePath());
		utenti.save(utente);
		fabbrica.setUserManager(utenti);
		FtpServer server = fabbrica.createServer();
		server.start();
		return server;
	}
}
