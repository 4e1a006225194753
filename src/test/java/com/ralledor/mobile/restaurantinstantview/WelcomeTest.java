package com.ralledor.mobile.restaurantinstantview;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class WelcomeTest extends Base {

	@Test
	public void avvioMostraInstantViewDelRistoranteConfigurato() throws Exception {
		scrivi(new File(APP, "config.txt"), ROMA + "\n");
		scrivi(new File(APP, "4femobile_roma.txt"), FILE_ROMA);
		Welcome welcome = avvia(Welcome.class, null);
		scorri(3000);
		TabHost tab = prossima(welcome, TabHost.class);
		assertEquals("Roma", ((TextView) tab.findViewById(R.id.titolo)).getText().toString());
		assertEquals("40", ((TextView) tab.findViewById(R.id.coperti)).getText().toString());
	}
}
