/*
 * Fragment that lists the restaurant login configurations and hands a tapped row to its host
 * activity. onAttach requires the host to implement OnItemSelectedListener. onCreateView wires the
 * views, hides the host's action bar and shows the add button unless the caller mode is
 * SCELTA_RISTORANTE. onResume reloads the list from the host intent's "Config" extra and sorts it
 * by restaurant name. The add button opens Setting for a result, and onActivityResult finishes the
 * host when Setting returns RITORNO_SETUP_DA_SETTING.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Setup extends Fragment{
	/**
	 * Used both as the "Control_Activity" extra sent to Setting and as the request code.
	 */
	final int MOD_AGGIUNGI = 4;
	final int SCELTA_RISTORANTE=2;
	/**
	 * Compared against the result code, not the request code, in onActivityResult.
	 */
	final int RITORNO_SETUP_DA_SETTING=8;

	Button aggiungi;
	int controllo_activity_chiamante;
	ArrayList<Multi_Login> multiLogin;
	Context context;
	private OnItemSelectedListener listener;
	Bundle con;

	ImageView scelta;
	ImageView elimina;
	TextView TitoloBar;
	ListView listView;
	LinearLayout tabs;
	LinearLayout actionbar;

	public interface OnItemSelectedListener {
		/**
		 * Receives the restaurant name, the row position in the sorted list and the mode this
		 * fragment was opened with.
		 */
		public void onNomeFileSelected(String nome, int e, int controllo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment3, container, false);
		// The container must be non-null here, or this call throws.
		context = container.getContext();
		actionbar = (LinearLayout)getActivity().findViewById(R.id.actionbar);
		tabs = (LinearLayout)getActivity().findViewById(R.id.tabs);

		scelta = (ImageView) rootView.findViewById(R.id.img_scelta); 

		elimina = (ImageView) rootView.findViewById(R.id.elimina); 

		TitoloBar = (TextView) getActivity().findViewById(R.id.titolo);

		aggiungi = (Button) rootView.findViewById(R.id.add_resturant);
		
		listView = ( ListView ) rootView.findViewById( R.id.listview );
		con = getArguments();
		
		actionbar.setVisibility(View.GONE);
		// getArguments() must be non-null; a missing key gives 0, which shows the add button.
		controllo_activity_chiamante = getArguments().getInt("Control_Activity", 0);
		multiLogin = (ArrayList<Multi_Login>) getActivity().getIntent().getSerializableExtra("Config");
		
		if(controllo_activity_chiamante==SCELTA_RISTORANTE)

			aggiungi.setVisibility(View.GONE);
		else
			aggiungi.setVisibility(View.VISIBLE);

		/* aggiungo il controllo sul tocco della riga selezionata */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The position indexes the adapter set in onResume, so it refers to the sorted
				// order. The listener is set in onAttach, which runs before any click.
				listener.onNomeFileSelected(((Multi_Login)listView.getItemAtPosition(position)).getRistorante(), position, controllo_activity_chiamante);
			}
		});

		aggiungi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, Setting.class);
				i.putExtra("Config", multiLogin);
				i.putExtra("Nome_File", TitoloBar.getText().toString());
				i.putExtra("Control_Activity", MOD_AGGIUNGI);
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(i, MOD_AGGIUNGI);			    
			}
		});

		return rootView;
	}


	public void onResume()
	{
		super.onResume();

		ImageView view = (ImageView)getActivity().findViewById(R.id.image);

		// Read again on each resume so the list follows the host intent's current extra.
		// Collections.sort then reorders this list in place.
		multiLogin = (ArrayList<Multi_Login>) getActivity().getIntent().getSerializableExtra("Config");

		// sort dell'ArrayList per nome del ristorante
		Comparator<Multi_Login> comparator = new Comparator<Multi_Login>() {
			public int compare(Multi_Login obj1, Multi_Login obj2) {
				// Both names are lower-cased and then compared ignoring case, so "bar Roma" sorts
				// before "Caffe". A null name throws here.
				return obj1._rest_name.toLowerCase().compareToIgnoreCase(obj2._rest_name.toLowerCase());
			}
		};
		Collections.sort(multiLogin, comparator);

		Adapter_list_ristoranti adapter =  new Adapter_list_ristoranti(getActivity().getApplicationContext(), multiLogin);
		listView.setAdapter(adapter);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (OnItemSelectedListener) activity;

		} catch (ClassCastException e) {
			// Fails fast with a message that names the host activity when it does not implement
			// the callback.
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// Any result code other than 8 is ignored. For 8, data must be non-null.
		switch(resultCode){
		case RITORNO_SETUP_DA_SETTING:

			getActivity().getIntent().putExtra("Config", data.getStringExtra("Config"));

			getActivity().finish();

			break;
		default: 

			break;
		}
	}

}
