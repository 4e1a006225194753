/*
 * Lists the closures available for the restaurant named in the host's title bar and opens the one
 * that is tapped. onResume rebuilds the list each time the fragment resumes, reading and sorting
 * the entries through OperazioniFile. The item listener parses the chosen entry's XML file and
 * swaps this fragment for a Chiusure fragment that holds the parsed data. The swap needs this
 * fragment to have been added under the tag lista_zreport, which onCreateView looks up.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Classe che crea la lista delle chiusure disponibili
public class Lista_zreport extends Fragment {

    // Lista visualizzata
    ListView lista;
    // Adapter
    ListAdapter adapter;

    Context context;
    /**
     * This fragment as found by its tag; the click handler removes it through this reference.
     */
    Fragment fragment_lista_zreport;

    TextView titoloBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }
    // Crea la struttura grafica per la Lista
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.stagione_list, container, false);
        TabHost host = (TabHost) getActivity();
        host.setCurrTab(2);  // Imposta il Tab 2
        titoloBar = (TextView) getActivity().findViewById(R.id.titolo);

        // The context comes from the container, so the view must be inflated into a parent.
        context = container.getContext();
        lista = (ListView)rootView.findViewById(R.id.stagione_listview);
        fragment_lista_zreport = getActivity().getFragmentManager().findFragmentByTag("lista_zreport");
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                OperazioniFile op = new OperazioniFile();
                Element_list_zreport selezionato = (Element_list_zreport) lista.getItemAtPosition(position);

                String xmlpath= op.CreatePathXML(selezionato);
                Parser p = new Parser();
                ArrayList<Xml_File> xml = p.parseXmlFile(xmlpath);
                Chiusure stagione = new Chiusure();
                Bundle args = new Bundle();
                args.putParcelableArrayList("xml", xml);
                // Subtitle joins date, z-report and POS with underscores, for example
                // "05/03/24_12_1".
                args.putString("Subtitle", selezionato.getData() + "_"
                        + selezionato.getZReport() + "_" + selezionato.getPos());

                stagione.setArguments(args);
                FragmentManager manager = getActivity().getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Removing the list and adding Chiusure in one transaction shows the closure in
                // its place, and no back-stack entry is added.
                transaction.remove(fragment_lista_zreport);
                transaction.add(R.id.fragment_container, stagione, "chiusure");
                transaction.commit();
                adapter=null;

            }
        });
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        super.onResume();

        OperazioniFile op = new OperazioniFile();
        // Reading here rather than in onCreateView lists the restaurant that is in the title at
        // each resume.
        List<Element_list_zreport> zreport = op.Sort(op.Read_xml_files_Mod(titoloBar.getText().toString(), true));
        adapter = new Adapter_list_zreport(context, R.layout.element_chiusura_list, zreport,fragment_lista_zreport);
        lista.setAdapter(adapter);


    }
}
