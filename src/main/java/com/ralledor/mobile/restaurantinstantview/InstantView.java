/*
 * Shows one restaurant's current takings and covers, read from a text file on external storage,
 * and appends a numbered error report when that file is missing or empty or has a line that fails
 * its check. onCreateView binds the views and sets up the host's action bar. onActivityCreated
 * picks the last configured restaurant, registers the broadcast receiver and calls load_info, or
 * opens Setting when no restaurant is configured. load_info reads the first seven lines of the
 * file by position, checks each against its own pattern, fills the matching views and carries
 * running totals from an earlier line to a later one. The receiver reloads the view when a
 * "ControlloFtp" broadcast about the shown restaurant arrives, and onDestroy unregisters it.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class InstantView extends Fragment {

    /**
     * Application context kept in onCreateView. onActivityCreated and onDestroy use it to register
     * and unregister the receiver, so it must be set before either of them runs.
     */
    Context context;
    private LinearLayout tab1_layout;
    LinearLayout tabs;
    LinearLayout actionbar;
    /**
     * Title in the host activity's action bar. load_info writes the restaurant name here, and the
     * receiver compares each broadcast against this text.
     */
    TextView TitoloBar;
    TextView ora;
    TextView nome_ristorante;
    TextView giorno;
    TextView pagato;
    TextView non_pagato;
    TextView coperti;
    TextView trak;
    TextView coperti_in_corso;
    TextView totale_pagato_non;
    TextView totale_coperti;
    TextView data;
    TextView storni;
    Bundle con;
    // lista di ristoranti abilitati
    ArrayList<Multi_Login> multiLogins;
    /**
     * Restaurant whose file is shown. onActivityCreated replaces the intent value with the last
     * entry of multiLogins.
     */
    String Nome_File;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance when the activity is re-created, so the fields survive while
        // onCreateView and onActivityCreated run again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment1, container, false);
        Typeface ANB = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIALNB.ttf");
        context = getActivity().getApplicationContext();
        ((TabHost)getActivity()).setCurrTab(1);
        actionbar = (LinearLayout) getActivity().findViewById(R.id.actionbar);
        actionbar.setVisibility(View.VISIBLE);
        TitoloBar = (TextView) getActivity().findViewById(R.id.titolo);
        TitoloBar.setTypeface(ANB);

        getActivity().findViewById(R.id.tab1_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tab4_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tab3_button).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tab2_button).setVisibility(View.VISIBLE);
        tab1_layout = (LinearLayout)getActivity().findViewById(R.id.tab1_layout);
        //Set background
        int[] xcolors = {getResources().getColor(R.color.white),getResources().getColor(R.color.nero)};
        // Vertical gradient from white at the top to nero at the bottom, with square corners.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, xcolors);
        gd.setCornerRadius(0f);
        tab1_layout.setBackground(gd);

        ora = (TextView)rootView.findViewById(R.id.ora);
        ora.setTypeface(ANB);
        data = (TextView)rootView.findViewById(R.id.data);
        data.setTypeface(ANB);
        nome_ristorante = (TextView)rootView.findViewById(R.id.restaurant_name);
        giorno = (TextView)rootView.findViewById(R.id.giorno);
        giorno.setTypeface(ANB);
        pagato = (TextView)rootView.findViewById(R.id.pagato);
        pagato.setTypeface(ANB);
        non_pagato = (TextView)rootView.findViewById(R.id.valore_non_pagato);
        non_pagato.setTypeface(ANB);
        totale_pagato_non = (TextView)rootView.findViewById(R.id.totale_pagamenti);
        totale_pagato_non.setTypeface(ANB);
        coperti = (TextView)rootView.findViewById(R.id.coperti);
        coperti.setTypeface(ANB);
        coperti_in_corso = (TextView)rootView.findViewById(R.id.coperti_in_corso);
        coperti_in_corso.setTypeface(ANB);
        totale_coperti = (TextView)rootView.findViewById(R.id.totale_coperti);
        totale_coperti.setTypeface(ANB);
        trak = (TextView)rootView.findViewById(R.id.track);
        trak.setTypeface(ANB);
        storni = (TextView)rootView.findViewById(R.id.valore_storni);
        storni.setTypeface(ANB);
        con = getArguments();

        return rootView;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Config extra is read as a list of Multi_Login, and its size is checked below, so the
        // host must supply it.
        multiLogins =  (ArrayList<Multi_Login>) getActivity().getIntent().getSerializableExtra("Config");
        Nome_File = getActivity().getIntent().getStringExtra("Nome_File");
        //Registra il BroadcastReceiver i messaggi che arrivano ControlloFTP (il servizio)
        LocalBroadcastManager.getInstance(context).registerReceiver(ControlloFTP, new IntentFilter("ControlloFtp"));
        // The receiver is registered before this branch, so it stays registered even when the
        // activity is finished below; onDestroy undoes the registration.
        if(multiLogins.size()!=0){
            // The last configured restaurant is the one loaded: with entries A, B and C, only C's
            // file is read.
            Nome_File = multiLogins.get(multiLogins.size()-1).getRistorante();
            load_info(Nome_File);
        }else {
            // With no restaurant configured, Setting is opened with Control_Activity set to 1 and
            // this activity closes.
            Intent i = new Intent(context,Setting.class);
            i.putExtra("Control_Activity", 1);
            startActivity(i);
            getActivity().finish();

        }


    }

    public void load_info(String nome_file){

        // nf2 parses the amounts after their comma has been turned into a dot.
        NumberFormat nf2 = NumberFormat.getInstance(new Locale("it_IT"));
        nf2.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(2);
        Locale loc = getResources().getConfiguration().locale;

        // df formats amounts with grouping and two decimals, using the symbols of the device
        // locale: 1434.5 becomes "1,434.50" in an English locale and "1.434,50" in an Italian one.
        NumberFormat nf = NumberFormat.getCurrencyInstance(loc);
        DecimalFormat df = (DecimalFormat)nf;
        df.applyPattern("###,##0.00");
        // Every amount is shown as this symbol, a space and the df text.
        String simbolo = Currency.getInstance(loc).getSymbol();
        // One flag per check, held at 1 until the check passes: 0 to 6 for the file's lines, 7 for
        // the file existing and 8 for it having a first line.
        int Errore[] = {1,1,1,1,1,1,1,1,1};
        try {

            TitoloBar.setText(nome_file);
            // The file name is lower-cased here. verifica_file_scaricato_e_non_vuoto does not
            // lower-case it.
            File ristorante = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+"4femobile_"+nome_file.toLowerCase()+".txt");
            // A missing path, or a directory with that name, leaves Errore[7] at 1 and clears the
            // views.
            if(ristorante.exists()&& ristorante.isFile()) {
                Errore[7] = 0;
                // The file is decoded as ISO-8859-1, so each byte becomes one character.
                InputStreamReader in = new InputStreamReader(new FileInputStream(Environment.getExternalStorageDirectory() + "/RestaurantInstantView/" + "4femobile_" + nome_file.toLowerCase() + ".txt"), "ISO-8859-1");
                BufferedReader fr = new BufferedReader(in);
                String riga = fr.readLine();
                // An empty file clears the views and leaves Errore[8] at 1. The line flags also
                // stay at 1, but the report starts from slot 7.
                if(riga == null){
                    Load_Empty_InstantView();
                }else{
                    Errore[8]=0;
                    // i is the line index that picks the case. totcop and tot carry sums from one
                    // line to a later one, so each depends on the earlier line having been read in
                    // the same call.
                    int i = 0;
                    int totcop=0;
                    double tot =0;
                    int intero_coperti=0;
                    while (riga != null) {
                        switch (i) {
                            case 0:
                                // Accepts only "dd/MM/yy HH:mm:ss" with a single space, for
                                // example "05/03/24 21:47:10". The split below relies on that space
                                // to separate date from time.
                                String regE = "([\\d]{2})(\\/)([\\d]{2})(\\/)([\\d]{2})(\\ )([\\d]{2})(\\:)([\\d]{2})(\\:)([\\d]{2})";
                                // Errore[0] is cleared as soon as the pattern matches, even if a
                                // parse below then fails.
                                if (Pattern.matches(regE, riga)) {
                                    Errore[i]=0;
                                    // Splitting on the single space gives the date in Val[0] and
                                    // the time in Val[1].
                                    String Val[] = riga.split("\\x20");
                                    data.setText(Val[0].trim());
                                    try {
                                        // Both patterns are the same, so this parse and format
                                        // only normalises the date. A parse failure leaves the raw
                                        // text set just above.
                                        final String OLD_FORMAT = "dd/MM/yy"; // data nel file
                                        final String NEW_FORMAT = "dd/MM/yy"; // data in uscita

                                        String oldDateString = Val[0].trim();
                                        String newDateString;

                                        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
                                        // SimpleDateFormat is lenient by default, so "31/02/24"
                                        // parses as 2 March and is shown as "02/03/24".
                                        Date d = sdf.parse(oldDateString);
                                        sdf.applyPattern(NEW_FORMAT);
                                        newDateString = sdf.format(d);
                                        data.setText(newDateString);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        final String OLD_FORMAT = "HH:mm:ss";
                                        final String NEW_FORMAT = "HH:mm";
                                        String oldDateString = Val[1].trim();
                                        String newDateString;

                                        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
                                        // For "21:47:10" the seconds are dropped and ora shows
                                        // "21:47".
                                        Date d = sdf.parse(oldDateString);
                                        sdf.applyPattern(NEW_FORMAT);
                                        newDateString = sdf.format(d);
                                        ora.setText(newDateString);
                                    }catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Giorno della settimana ricavato dalla data

                                    final String OLD_FORMAT = "dd/MM/yy"; // data nel file
                                    final String NEW_FORMAT = "EEEE"; // data in uscita
                                    String data_input = Val[0];
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
                                        Date n = sdf.parse(data_input);
                                        // The weekday name uses the device locale: "05/03/24"
                                        // gives "Tuesday" in English.
                                        sdf = new SimpleDateFormat(NEW_FORMAT, loc);
                                        String newDateString = sdf.format(n);
                                        giorno.setText(newDateString);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }
                                break;
                            case 1:
                                // Accepts a word label, optional tabs or spaces, one colon, then
                                // digits with an optional comma and up to two decimals, for
                                // example "Pagato: 1234,50". The digits may be absent, so
                                // "Pagato:" matches but then fails to parse, and Errore[1] stays
                                // 1.
                                if (Pattern.matches("([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    // The label cannot hold a colon, so v has exactly two parts.
                                    // The -1 limit keeps v[1] even when nothing follows the colon.
                                    String v[] = riga.split(":", -1);

                                    try {
                                        String f = v[1].trim();
                                        // "1234,50" becomes "1234.50" and is parsed as 1234.5.
                                        f=f.replace(',', '.');
                                        Number number = nf2.parse(f);
                                        // The paid amount starts the running total, and case 4
                                        // adds the unpaid amount to it.
                                        tot = number.doubleValue();

                                        pagato.setText(simbolo+" "+df.format(number));
                                        Errore[i]=0;
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }



                                }
                                break;
                            case 2:
                                if (Pattern.matches("([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    String Val[] = riga.split(":", -1);


                                    try
                                    {
                                        // The pattern also accepts decimals such as "12,5", which
                                        // Integer.valueOf rejects. In that case coperti keeps its
                                        // old text, totcop stays 0 and Errore[2] stays 1.
                                        coperti.setText(String.valueOf(Integer.valueOf(Val[1].trim())));
                                        // Reads back the shown text so that case 6 can add the
                                        // covers in course to it.
                                        totcop=Integer.parseInt(coperti.getText().toString().trim());
                                        Errore[i]=0;
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    }



                                }
                                break;
                            case 3:
                                // This label may contain a '/'. As in cases 1 and 4, the comma
                                // becomes a dot before parsing.
                                if (Pattern.matches("([\\w]*)([\\x2F]*)([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    String V[] = riga.split(":", -1);

                                    try
                                    {
                                        Number number = nf2.parse(V[1].trim().replace(',', '.'));
                                        // Storni are only shown; they are not added to tot.
                                        // "10,00" shows as the symbol followed by "10.00" in an
                                        // English locale.
                                        storni.setText(simbolo+" "+df.format(number));
                                        Errore[i]=0;

                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                }

                                break;
                            case 4:

                                // The label here must be two words joined by exactly one space,
                                // for example "Non pagato: 200,00".
                                if (Pattern.matches("([\\w]*)([\\x20]{1})([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    String v[] = riga.split(":", -1);

                                    try {
                                        String f = v[1].trim();
                                        f=f.replace(',', '.');
                                        Number number = nf2.parse(f);
                                        tot += number.doubleValue();
                                        non_pagato.setText(simbolo + " " + df.format(number));
                                        Errore[i]=0;
                                    } catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                    try {
                                        // The total is written whenever this line matches its
                                        // pattern, even if the amount above failed to parse.
                                        totale_pagato_non.setText(simbolo + " " + df.format(tot));
                                    }catch (NumberFormatException ex) {
                                        ex.printStackTrace();
                                    }

                                }
                                break;
                            case 5:
                                if (Pattern.matches("([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    String ValT[] = riga.split(":", -1);
                                    try
                                    {
                                        // Track must be a whole number. Parsing and printing it
                                        // drops leading zeros, so "007" shows as "7".
                                        trak.setText(Integer.toString(Integer.parseInt(ValT[1].trim())));
                                        Errore[i]=0;
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                }
                                break;
                            case 6:
                                // The label must be three words joined by single spaces, for
                                // example "Coperti in corso: 8".
                                if (Pattern.matches("([\\w]*)([\\x20]{1})([\\w]*)([\\x20]{1})([\\w]*)([\\x09]*)([\\s]*)([\\x09]*)+\\x3A([\\x09]*)([\\s]*)([\\x09]*)([\\d]*)([\\x2C]{0,1})([\\d]{0,2})", riga)) {
                                    String V[] = riga.split(":", -1);

                                    try
                                    {
                                        intero_coperti = Integer.parseInt(V[1].trim());
                                        coperti_in_corso.setText(Integer.toString(intero_coperti));
                                        // With 12 covers from case 2 and 8 here, totale_coperti
                                        // shows 20.
                                        totcop+=intero_coperti;
                                        totale_coperti.setText(Integer.toString(totcop));
                                        Errore[i]=0;
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                }

                                break;
                        }


                        // i advances with every line read, so a missing line shifts each later
                        // line into the wrong case.
                        riga = fr.readLine();
                        i++;
                    }
                }
                fr.close();

            }else{
                Load_Empty_InstantView();
            }

        } catch (IOException e) {
            // An IOException raised before the first line is read leaves Errore[8] at 1, so it is
            // reported as an empty file (#25).
            e.printStackTrace();
        }
        // controllo becomes true when any of the nine checks failed.
        boolean controllo = false;
        for(int s=0;s<Errore.length;s++){
            if(Errore[s]!=0){
                controllo = true;
                break;
            }
        }
        if(controllo){
            // Report timestamp, with milliseconds and time-zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSSZ");
            Report rp = new Report();
            String str_errore ="";
            Date currentDate = new Date();
            // Only the first failing check is reported, because of the break below. Each check
            // has its own code, from #17 to #25; a missing or empty file (slots 7 and 8, whose
            // lines were never read) is reported before the line checks.
            for(int n = (Errore[7]==1 || Errore[8]==1) ? 7 : 0;n < Errore.length;n++){
                // For a file of only three lines, slots 3 to 6 stay at 1, and #20 is the one
                // reported.
                if(Errore[n]==1){
                    switch(n){
                        case 0:str_errore = "#17: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format date time "+"Restaurant: "+nome_file;break;
                        case 1:str_errore = "#18: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format paid  "+"Restaurant: "+nome_file;break;
                        case 2:str_errore = "#19: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format covered "+"Restaurant: "+nome_file;break;
                        case 3:str_errore = "#20: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format storni "+"Restaurant: "+nome_file;break;
                        case 4:str_errore = "#21: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format not paid "+"Restaurant: "+nome_file;break;
                        case 5:str_errore = "#22: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format track "+"Restaurant: "+nome_file;break;
                        case 6:str_errore = "#23: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: Wrong format covered in course "+"Restaurant: "+nome_file;break;
                        case 7:str_errore = "#24: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: File Restaurant don't Exist "+"Restaurant: "+nome_file;break;
                        case 8:str_errore = "#25: "+sdf.format(currentDate)+" Fragment: InstantView " +" Description: File Restaurant Empty "+"Restaurant: "+nome_file;break;
                    }
                    break;
                }
            }
            rp.write_report_append(str_errore);
        }
    }

    /**
     * Reloads the figures for Nome_File, the restaurant chosen in onActivityCreated.
     */
    public void SetNomeFile(String item) {
        load_info(Nome_File);
    }



    @Override
    public void onPause(){
        super.onPause();


    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated and uses the context kept from
        // onCreateView.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ControlloFTP);
    }
    /**
     * Acts only when the Ristorante extra equals the title text, ignoring case, and the fragment
     * tagged instant_view is visible. A false Controllo turns the title rosso. Anything else,
     * including a missing extra, turns the title bianco and reloads the figures.
     */
    private final BroadcastReceiver ControlloFTP = new BroadcastReceiver() {
        @Override


        public void onReceive(Context context, Intent intent) {
            boolean controllo = intent.getBooleanExtra("Controllo",true);
            FragmentManager fm = getFragmentManager();
            // The reload goes through the fragment registered under instant_view, looked up again
            // by its tag.
            InstantView fr = (InstantView) fm.findFragmentByTag("instant_view");
            String rist=intent.getStringExtra("Ristorante");

            if(TitoloBar.getText().toString().toLowerCase().compareTo(rist.toLowerCase())==0){
                if(fm.findFragmentByTag("instant_view")!=null&&fm.findFragmentByTag("instant_view").isVisible()){
                    if(!controllo){
                        TitoloBar.setTextColor(getResources().getColor(R.color.rosso));
                    }else{
                        TitoloBar.setTextColor(getResources().getColor(R.color.bianco));
                        fr.load_info(intent.getStringExtra("Ristorante"));

                    }
                }
            }


        }
    };
    /**
     * Returns true only for a regular file of at least one byte, in the same folder and with the
     * same prefix that load_info reads.
     */
    public boolean verifica_file_scaricato_e_non_vuoto(String nome_File){
        String path_file = "4femobile_" + nome_File + ".txt";
        File ristorante = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+path_file);
        boolean controllo = false;
        if (ristorante.exists()&& ristorante.isFile())
            if(ristorante.length() >0)
                controllo = true;
        return controllo;
    }
    /**
     * Clears the eleven value views and leaves the title bar as it is, so the restaurant name
     * stays shown.
     */
    public void Load_Empty_InstantView(){
        data.setText(null);
        ora.setText(null);
        pagato.setText(null);
        non_pagato.setText(null);
        coperti.setText(null);
        coperti_in_corso.setText(null);
        giorno.setText(null);
        storni.setText(null);
        trak.setText(null);
        totale_coperti.setText(null);
        totale_pagato_non.setText(null);
    }
}
