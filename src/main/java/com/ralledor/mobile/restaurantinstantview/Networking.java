/*
 * Tells whether the device has a connected network and shows the no-connection alert built from
 * the Errore_connessione and Nessuna_connessione strings.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Controllo della connessione di rete
public class Networking {

	public boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo rete = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, so null counts as
		// unavailable.
		return rete != null && rete.isConnected();
	}

	public void inputDialog(Context context)
	{
		// No buttons are set, so only cancelling, allowed by setCancelable(true), closes the
		// alert.
		new AlertDialog.Builder(context).setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Errore_connessione)
				.setMessage(R.string.Nessuna_connessione)
				.show();
	}
}
