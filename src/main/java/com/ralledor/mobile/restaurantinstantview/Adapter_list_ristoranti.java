/*
 * Backs a list of Multi_Login records with one element_ristorante_list row each, showing the
 * record's getRistorante() in the nome_ristorante text view.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Lista dei ristoranti configurati: una riga per ristorante con il suo nome
public class Adapter_list_ristoranti extends ArrayAdapter<Multi_Login> {

	public Adapter_list_ristoranti(Context ctx, ArrayList<Multi_Login> ristoranti) {
		super(ctx, R.layout.element_ristorante_list, R.id.nome_ristorante, ristoranti);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent fills nome_ristorante with the item's toString(), since that view id went to
		// super; the next line overwrites it with the restaurant name.
		View riga = super.getView(position, convertView, parent);
		((TextView) riga.findViewById(R.id.nome_ristorante)).setText(getItem(position).getRistorante());
		return riga;
	}
}
