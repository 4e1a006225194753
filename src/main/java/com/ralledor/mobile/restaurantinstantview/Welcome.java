/*
 * Splash activity that loads restaurant login records from config.txt in external storage, then
 * routes to the next screen after a delay. Each line is split on "|", and a line is kept only if
 * it has six fields that pass controllo_configurazioni_pattern. The zero-based indexes of rejected
 * lines are collected and passed to OperazioniFile.Delete_Records. Three seconds later, controllo
 * opens TabHost with the valid records, or Logging if there are none, and passes the error flag
 * either way. onDestroy cancels that pending step.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.ralledor.mobile.restaurantinstantview.activities.BaseActivity;
import com.ralledor.mobile.restaurantinstantview.activities.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

// Activity iniziale.

public class Welcome extends BaseActivity {
    /**
     * Sent as "Control_Activity" so the next activity knows it was started from here.
     */
    final int ACTIVITY_WELCOME = 1;
    Handler timer = new Handler();
    OperazioniFile op;
    ArrayList<Multi_Login> multiLogins = new ArrayList<Multi_Login>();
    /**
     * Zero-based line indexes of rejected lines, whether the field count or a pattern check
     * failed.
     */
    ArrayList<Integer> numeri_record_errati = new ArrayList<Integer>();
    ImageView immagine;
    /**
     * Delay in milliseconds before controllo runs.
     */
    int SPLASH_TIME_OUT = 3000;
    Runnable RUN;

    /**
     * 0 when every line was accepted, 1 once any line is rejected. It is forwarded as
     * "Errore_Configurazioni".
     */
    int ERRORE_CONFIGURAZIONI = 0;
    boolean flag_fine_caricamento_dati = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // nasconde la barra del titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        // Needed only for Delete_Records, and cleared at the end of onCreate.
        op = new OperazioniFile();

        try {

            // Se il file di configurazione esiste e non è vuoto ne legge i record

            File config = new File(Environment.getExternalStorageDirectory()
                    + "/RestaurantInstantView/config.txt");

            int int_numero_record = 0;

            // A missing or empty file skips parsing and leaves multiLogins empty, so controllo
            // routes to Logging.
            if (!config.exists() || config.length() == 0) {

            } else {
                BufferedReader bre = new BufferedReader(new FileReader(config));

                String linea = bre.readLine();

                // lettura riga per riga, i record con un numero di campi diverso da 6 vengono scartati
                while (linea != null) {

                    // String.split drops trailing empty fields, so "u|p|host|80|Name|" yields 5
                    // fields and the line is rejected.
                    String[] record = linea.split("\\|");

                    if (record.length == 6) {
                        Multi_Login riga = new Multi_Login();
                        riga.setUsername(record[0]);
                        riga.setPassword(record[1]);
                        riga.setServer(record[2]);
                        riga.setPort(record[3]);
                        riga.setRistorante(record[4]);
                        riga.setDirectory(record[5]);

                        if (controllo_configurazioni_pattern(riga))
                            multiLogins.add(riga);
                        else {
                            // Six fields were present, but one of them failed its pattern check.
                            numeri_record_errati.add(int_numero_record);
                            ERRORE_CONFIGURAZIONI = 1;
                        }
                    } else {
                        numeri_record_errati.add(int_numero_record);
                        ERRORE_CONFIGURAZIONI = 1;
                    }

                    linea = bre.readLine();
                    // Incremented after each line, so the indexes match line positions counted
                    // from 0.
                    int_numero_record++;
                }
                bre.close();

                /* cancello i record errati */
                op.Delete_Records(numeri_record_errati);
            }

        } catch (IOException e) {
            // On a read error, records parsed so far are kept and startup still continues.
            e.printStackTrace();
        }

        /* fine lettura e controllo sul file di configurazione */

        // Finito il caricamento dei dati imposta l'avvenuto caricamento del file a vero
        flag_fine_caricamento_dati = true;
        // Runs whether or not the file was read, so the splash always moves on.
        gotoControllo();

        op = null;
    }

    public void controllo(){

        // At least one valid record is enough to go to TabHost.
        if(multiLogins.size() > 0 ){

            Intent i = new Intent(Welcome.this, TabHost.class);
            i.putExtra("Config", this.multiLogins);
            i.putExtra("Control_Activity", ACTIVITY_WELCOME);
            i.putExtra("Errore_Configurazioni", this.ERRORE_CONFIGURAZIONI);
            startActivity(i);
        }

        else
        {
            Intent i = new Intent(Welcome.this,Logging.class);
            i.putExtra("Control_Activity", ACTIVITY_WELCOME);
            i.putExtra("Errore_Configurazioni", this.ERRORE_CONFIGURAZIONI);
            startActivity(i);
            finish();
        }
        finish();
    }

    // Metodo realtivo al controllo dei valori estratti dal file di configurazione
    public boolean controllo_configurazioni_pattern(Multi_Login riga){

        // Fields are checked in order: username, password, port, server, directory, restaurant.
        // The first failure writes one "#39" line to the report and returns false. Username,
        // password and restaurant accept any text without a pipe. The port must be 1 to 5 digits,
        // so "8080" passes while "80a" and "123456" fail. The directory must start with "/", and
        // any further segment must end with "/", so "/" and "/menu/" pass but "/menu" fails.
        if(Pattern.matches("(([^\\|]*))", riga.getUsername()))
            if (Pattern.matches("([^\\|]*)", riga.getPassword()))
                if(Pattern.matches("([\\d]{1,5})", riga.getPort()))
                    if(Pattern.matches("(([[\\d][.]]{1,3})(([\\d]){1,3}))|(([^\\|]*[.]{0,1})+)([^\\|]{2,}?)", riga.getServer()))
                        if(Pattern.matches("(([\\/]{1})([^\\|]+[\\/]{1})*)",riga.getDirectory()))
                            if (Pattern.matches("([^\\|]*)", riga.getRistorante()))
                                return true;
                            else
                            {
                                // compongo il record con il messaggio d'errore
                                String str_errore = "#39: ";
                                // Reached when the restaurant check fails.
                                Date currentDate = new Date();
                                Report rp = new Report();
                                String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
                                // The timestamp has day/month/year, time with milliseconds and the
                                // zone offset.
                                SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                                // scrittura sull'LOG
                                rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
                                // Every failing branch writes this same line, so the log shows the
                                // whole record but not which field failed.
                                return false;
                            }
                        else
                        {
                            // compongo il record con il messaggio d'errore
                            String str_errore = "#39: ";
                            // Reached when the directory check fails.
                            Date currentDate = new Date();
                            Report rp = new Report();
                            String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
                            SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                            // scrittura sull'LOG
                            rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
                            return false;
                        }
                    else
                    {
                        // compongo il record con il messaggio d'errore
                        String str_errore = "#39: ";
                        // Reached when the server check fails.
                        Date currentDate = new Date();
                        Report rp = new Report();
                        String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
                        SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                        // scrittura sull'LOG
                        rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
                        return false;
                    }

                else
                {
                    // compongo il record con il messaggio d'errore
                    String str_errore = "#39: ";
                    // Reached when the port check fails.
                    Date currentDate = new Date();
                    Report rp = new Report();
                    String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
                    SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                    // scrittura sull'LOG
                    rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
                    return false;
                }
            else
            {
                // compongo il record con il messaggio d'errore
                String str_errore = "#39: ";
                // Reached when the password check fails.
                Date currentDate = new Date();
                Report rp = new Report();
                String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
                SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
                // scrittura sull'LOG
                rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
                return false;
            }
        else
        {
            // compongo il record con il messaggio d'errore
            String str_errore = "#39: ";
            // Reached when the username check fails.
            Date currentDate = new Date();
            Report rp = new Report();
            String dateFormat = "dd/MM/yy HH:mm:ss.SSSZ";
            SimpleDateFormat outFormat = new SimpleDateFormat(dateFormat);
            // scrittura sull'LOG
            rp.write_report_append(str_errore + outFormat.format(currentDate)+ " Class: Welcome File: Config.txt Description: Configuration restaurant " + riga.toString()+ " corrupt");
            return false;
        }
    }

    private void gotoControllo() {
        // The Handler is created with the activity on the main thread, so controllo runs on the UI
        // thread after SPLASH_TIME_OUT.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                controllo();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // leaving the splash screen cancels the pending start of the next activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every pending runnable and message on this handler.
        timer.removeCallbacksAndMessages(null);
    }
}
