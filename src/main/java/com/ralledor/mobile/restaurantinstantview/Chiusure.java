/*
 * Shows the totals of one closing (Z-report) on eight buttons and opens the detail screen for a
 * chosen statistic. The list of Xml_File objects under the "xml" argument is checked first by
 * controllo_contenuto_file_xml, which builds one validity flag per position. Those flags decide
 * whether a button opens Dettagli_zreport or shows the corrupt-file dialog. After the activity is
 * created, load_info_chiusure writes each formatted total onto its button, unless the list was
 * null. Tapping the subtitle swaps this fragment for Lista_zreport.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

public class Chiusure extends Fragment {
    /**
     * These indexes serve both as positions in ArrLs_xml_file and in the validity array, and as
     * the statistic index derived from each file's name.
     */
    final int ARTICLES=0;
    final int OFFERT_RETOUR=1;
    final int SUIVI =2;
    final int DOCUMENTS=3;
    final int REMISE=4;
    final int COMPTE_CLIENT=5;
    final int STOCK=6;
    final int TAXE=7;
    Button articoli,offerte,operatore,documenti,remise,conto_cliente,stock,tasse;
    TextView sottotitolo;
    Context context;
    ArrayList <Xml_File> ArrLs_xml_file;
    Bundle con;
    /**
     * One flag per index 0..7. A button reads the flag at its own index.
     */
    boolean [] bool_contenuto_xml_integro;
    AlertDialog xml_non_integro;
    FragmentManager manager;
    /**
     * Set only by controllo_contenuto_file_xml when the list is null; it stops load_info_chiusure
     * from iterating a null list.
     */
    boolean xml_null=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as the list and flags
        // survive a rotation.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.stagione_grid, container, false);
        context = container.getContext();
        con = getArguments();
        Typeface ANB = Typeface.createFromAsset(getActivity().getAssets(),"fonts/ARIALNB.ttf");
        sottotitolo =(TextView) rootView.findViewById(R.id.sot);
        manager=getFragmentManager();
        articoli = (Button) rootView.findViewById(R.id.button_articoli);
        offerte = (Button) rootView.findViewById(R.id.button_offerte);
        operatore = (Button) rootView.findViewById(R.id.button_operatore);
        documenti = (Button) rootView.findViewById(R.id.button_documenti);
        remise = (Button) rootView.findViewById(R.id.button_remise);
        conto_cliente = (Button) rootView.findViewById(R.id.button_conto_cliente);
        stock = (Button) rootView.findViewById(R.id.button_stock);
        tasse = (Button) rootView.findViewById(R.id.button_tasse);
        // The caller must put this list in the arguments; a missing key gives null, which the
        // validity check turns into all-false flags.
        ArrLs_xml_file = con.getParcelableArrayList("xml");
        // Must run before load_info_chiusure in onActivityCreated, since it sets xml_null.
        bool_contenuto_xml_integro=controllo_contenuto_file_xml();
        sottotitolo.setTypeface(ANB);
        sottotitolo.setText(con.getString("Subtitle"));
        // Built once and shown again by every button whose statistic failed the check.
        xml_non_integro=new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.file_xml_corrotto)
                .setMessage(R.string.Attenzione_xml_corrotto).create();
        // Listener sottotitolo
        sottotitolo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // carico il fragment
                Bundle args = new Bundle();
                args.putString("sottotitolo",sottotitolo.getText().toString());
                Lista_zreport fragment = new Lista_zreport();
                fragment.setArguments(args);
                FragmentTransaction transaction = manager.beginTransaction();
                // Removal is by the "chiusure" tag, so this fragment must have been added with
                // that tag. The back stack entry lets Back restore it.
                transaction.remove(manager.findFragmentByTag("chiusure"));
                transaction.add(R.id.fragment_container,fragment,"lista_zreport");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        articoli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Each button follows the same rule: open the detail screen only if the flag
                    // at its index is true, otherwise warn.
                    if (bool_contenuto_xml_integro[ARTICLES]) {
                        avvia_detail(ArrLs_xml_file.get(ARTICLES).getStatistiche());
                    }
                    else{
                        xml_non_integro.show();
                    }
            }
        });
        offerte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bool_contenuto_xml_integro[OFFERT_RETOUR]) {
                    avvia_detail(ArrLs_xml_file.get(OFFERT_RETOUR).getStatistiche());
                }
                else{
                    xml_non_integro.show();
                }
            }
        });
        operatore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (bool_contenuto_xml_integro[SUIVI]) {
                        avvia_detail(ArrLs_xml_file.get(SUIVI).getStatistiche());
                    }
                    else{
                        xml_non_integro.show();
                    }
            }
        });
        documenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (bool_contenuto_xml_integro[DOCUMENTS]) {
                        avvia_detail(ArrLs_xml_file.get(DOCUMENTS).getStatistiche());
                    }
                    else{
                        xml_non_integro.show();
                    }
            }
        });
        remise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bool_contenuto_xml_integro[REMISE]) {
                    avvia_detail(ArrLs_xml_file.get(REMISE).getStatistiche());
                }
                else{
                    xml_non_integro.show();
                }
            }
        });
        conto_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bool_contenuto_xml_integro[COMPTE_CLIENT]) {
                    avvia_detail(ArrLs_xml_file.get(COMPTE_CLIENT).getStatistiche());
                }
                else{
                    xml_non_integro.show();
                }
            }
        });
        stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bool_contenuto_xml_integro[STOCK]) {
                    avvia_detail(ArrLs_xml_file.get(STOCK).getStatistiche());
                }
                else{
                    xml_non_integro.show();
                }
            }
        });
        tasse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bool_contenuto_xml_integro[TAXE]) {
                    avvia_detail(ArrLs_xml_file.get(TAXE).getStatistiche());
                }
                else{
                    xml_non_integro.show();
                }
            }
        });
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if(!xml_null)
            load_info_chiusure(ArrLs_xml_file);
    }

    /**
     * An empty statistics list shows an error toast and does not navigate. Otherwise the list and
     * the subtitle are passed in a Bundle to a new Dettagli_zreport, which replaces this fragment
     * on the back stack.
     */
    public void avvia_detail(ArrayList<Element_dettagli_chiusure> statistiche){


        if (statistiche.size()!=0) {
            Dettagli_zreport fragment = new Dettagli_zreport();
            Bundle args = new Bundle();
            args.putSerializable("statistiche", statistiche);
            args.putString("Subtitle", con.getString("Subtitle"));
            fragment.setArguments(args);
            FragmentManager manager = getActivity().getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag("chiusure"));
            transaction.add(R.id.fragment_container, fragment, "dettagli_zreport");
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else{
            Toast.makeText(context,R.string.Errore_nel_contenuto,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only files with a statistic name and a total that matches the number pattern update a
     * button. Any other file leaves that button's text unchanged.
     */
    public void load_info_chiusure(ArrayList<Xml_File> xml){
        Locale ita=new Locale("it_IT");
        // The valuta string is split as two language letters, one separator, then the country. For
        // example "it_IT" gives Locale("it", "IT").
        Locale lang = new Locale(getString(R.string.valuta).substring(0,2),getString(R.string.valuta).substring(3,getString(R.string.valuta).length()));
        // The symbol comes from the device's default locale, while grouping and decimal marks come
        // from the valuta locale.
        Currency currency = Currency.getInstance(Locale.getDefault());
        String simbolo= currency.getSymbol();
        NumberFormat f= NumberFormat.getInstance(ita);
        f.setMaximumFractionDigits(2);
        f.setMinimumFractionDigits(2);
        NumberFormat nf = NumberFormat.getNumberInstance(lang);
        DecimalFormat df = (DecimalFormat)nf;
        // Always two decimals with thousands grouping. With an Italian locale, 1234.5 prints as
        // 1.234,50.
        df.applyPattern("###,##0.00");
        try {
            for (int y = 0; y < xml.size(); y++) {
                if (xml.get(y).getNomeStatistica() != null) {
                    // The name without its first character is the 1-based statistic number. For
                    // example, "3" there gives index 2 (SUIVI). A non-numeric name throws, and the
                    // catch below ends the whole loop, so later files are not shown either.
                    int numero_statistica = Integer.parseInt(xml.get(y).getNomeStatistica().substring(1)) - 1; // ottiene la posizione nella matrice
                    String totale = xml.get(y).getTotale();
                    if (totale != null) { // se non è null
                        // Accepts an optional minus, digits, a comma, dot or nothing, then exactly
                        // two digits; or plain digits. "12,50" passes, and "12,5" does not.
                        if (Pattern.matches("([\\-]{0,1}[\\d]+([\\,]{1}||[\\.]{1})[\\d]{2})|([\\d]+)", totale)) { // controlla se la stringa è valida
                            if (numero_statistica != STOCK) { // se è diversa dalla 6 mette il totale nella statistica giusta
                                // The comma is turned into a dot because Double.parseDouble only
                                // accepts a dot.
                                Number valore = Double.parseDouble(totale.replace(",","."));
                                switch (numero_statistica) {
                                    case ARTICLES:
                                        articoli.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case OFFERT_RETOUR:
                                        offerte.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case SUIVI:
                                        operatore.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case DOCUMENTS:
                                        documenti.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case REMISE:
                                        remise.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case COMPTE_CLIENT:
                                        conto_cliente.setText(simbolo + " " + df.format(valore));
                                        break;
                                    case TAXE:
                                        tasse.setText(simbolo + " " + df.format(valore));
                                        break;
                                }

                            } else{ // statistica dello stock: mostra il numero di pezzi
                                // Stock is a piece count, so its raw total is shown without
                                // currency or formatting.
                                stock.setText(getString(R.string.Pezzi) + " " + xml.get(y).getTotale());
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Each list position bx gets its flag at index bx. A flag stays true only if the file is
     * non-null, has a name, a non-empty statistics list, a total matching the number pattern, and
     * a non-null text in every element.
     */
    public boolean [] controllo_contenuto_file_xml(){
        // Positions not covered by the list remain true.
        boolean [] contenuto_valido={true,true,true,true,true,true,true,true};
        if (ArrLs_xml_file!=null) { // controlla che non sia null
            for (int bx = 0; bx < ArrLs_xml_file.size(); bx++) { // ciclo che prende gli oggetti xml_file, dove ci sono le xml di ogni statistica
                Xml_File xmlfile_statistica_Bx = ArrLs_xml_file.get(bx);  // prende l'oggetto 'xmlfile
                if (xmlfile_statistica_Bx != null) {  // controllo se non è null
                    String str_nome_statistica = xmlfile_statistica_Bx.getNomeStatistica();  // prende il nome della statistica
                    String string_totale = xmlfile_statistica_Bx.getTotale(); // prende il totale della statistica
                    ArrayList<Element_dettagli_chiusure> arrlist_statistiche = xmlfile_statistica_Bx.getStatistiche(); // prende l'ArrayList di 'Element_dettagli_chiusure'
                    if (str_nome_statistica != null && arrlist_statistiche.size() != 0 && string_totale != null) { // controlla che nulla sia null
                        if (Pattern.matches("([\\-]{0,1}[\\d]+([\\,]{1}||[\\.]{1})[\\d]{2})|([\\d]+)", string_totale)) { // se matcha il formato di un numero
                            // dentro all'if
                            for (int y = 0; y < arrlist_statistiche.size(); y++) { // ciclo che controlla il contenuto nell'ArrayList contenente gli elementi statistici
                                // One element with null text is enough to mark the whole statistic
                                // invalid.
                                if (arrlist_statistiche.get(y).getTesto() == null) { // se il 'testo' in un elemento è null, imposta il valore a 'false' nella matrice
                                    contenuto_valido[bx] = false;
                                }
                            }
                        } else { // se invece 'string_totale' non è un formato valido
                            contenuto_valido[bx] = false;
                        }
                    } else { // se 'str_nome_statistica' o 'string_totale' sono null o 'arrlist_statistiche' è vuoto imposta il valore nella matrice 'contenuto_valido' su false.
                        contenuto_valido[bx] = false;
                    }
                } else { // se 'xmlfile_statistica_Bx' null , imposta sempre false nella matrice
                    contenuto_valido[bx] = false;
                }
            }
        }
        else{
            // A null list marks every statistic invalid and tells onActivityCreated to skip
            // loading totals.
            xml_null=true;
            contenuto_valido= new boolean[]{false,false,false,false,false,false,false,false};


        }
        return contenuto_valido;
    }
// fine classe

}
