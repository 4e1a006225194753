/*
 * Collects an FTP login for a restaurant, lets the user pick that restaurant from the names listed
 * on the server, and stores the login both in an in-memory list and as a pipe-delimited line in
 * config.txt on external storage. The integer extra "Control_Activity" selects one of three modes:
 * first launch, adding a record, or editing one. Tapping the restaurant field validates the inputs
 * through Controllo_edit_text, then runs Download_Ristoranti in the background and shows a
 * chooser. Ok routes through ControlliAggiuntaFile to a writer method, which downloads the
 * restaurant files and opens TabHost. Save and Delete change a record in place and return the
 * updated list as the activity result.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralledor.mobile.restaurantinstantview.utils.ConstantManager;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class Setting extends Activity
{
    /**
     * Mode codes read from the "Control_Activity" extra. onCreate, onBackPressed, the Cancel
     * button and the writer methods all branch on them. PRIMO_AVVIO and MOD_AGGIUNGI lead to
     * adding a record, and MOD_MODIFICA leads to editing or deleting one.
     */
    final int PRIMO_AVVIO = 1;
    final int MOD_AGGIUNGI = 4;
    final int MOD_MODIFICA = 7;
    /**
     * Default for the "Numero_Record" extra. Save and Delete refuse to act while the index still
     * equals this value.
     */
    final int ERRORE_LETTURA_ID_RECORD = -1;
    /**
     * Modes for Controllo_edit_text. The first skips the restaurant-name check, because the name
     * is only chosen after the server listing. The second requires the name as well.
     */
    static final int ALL_EDIT_TEXT_NO_RISTORANTE = 0;
    static final int ALL_EDIT_TEXT = 1;
    /**
     * Result code set when a record was added from any mode other than first launch.
     */
    final int RITORNO_SETUP_DA_SETTING = 8;
    final int ERRORE_CONTROLLO_ACTIVITY = 0;
    EditText Username;
    EditText Password;
    EditText Server;
    EditText Work_Directory;
    EditText Restaurant_Name;
    EditText Porta;
    OperazioniFile op;
    Button Ok;
    Button Annulla;
    Button Delete;
    Button salva;
    File directory;
    File configurazione;
    /**
     * Stays 0 when the extra is absent, so every mode switch falls to its default branch and none
     * of the mode-specific buttons are shown or hidden.
     */
    int controllo_activity_chiamante;
    String Nome_File;
    int Numero_Record;
    SimpleDateFormat outFormat;
    Window window;
    /**
     * Set to 1 by the caller to show the configuration-error dialog once in onStart. It is then
     * reset so the dialog does not show again on a later onStart.
     */
    int intERRORE_CONFIGURAZIONI;
    AlertDialog errore_ristoranti;
    AlertDialog letturaristoranti;
    AlertDialog dialog_scelta_ristorante;
    /**
     * Saved logins. The list is replaced by the "Config" extra in add and edit modes and stays
     * empty on first launch. Duplicate-name checks, Save and Delete index into it, so
     * Numero_Record must be a valid index here.
     */
    ArrayList<Multi_Login> multiLogins = new ArrayList<Multi_Login>();
    /**
     * Pipe-delimited line built by Ok in the order
     * username|password|server|port|restaurant|directory. The writer methods read it, so it must
     * be set before ControlliAggiuntaFile runs.
     */
    String record;
    Intent intent;
    /**
     * Restaurant name the edited record had on entry. Save uses it to delete the old local
     * restaurant file after a rename.
     */
    String nome_record_ristorante_modificato;
    Context context;
    Networking net;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        // Languages other than Italian, English and Spanish fall back to Locale.UK. For example, a
        // device set to German gets the UK locale, while one set to Spanish keeps Spanish.
        Locale locale = Locale.getDefault();
        if(!(locale.getLanguage().compareTo(Locale.ITALIAN.toString())==0 || locale.getLanguage().compareTo(Locale.ENGLISH.toString())==0 ||
                locale.getLanguage().compareTo("es")==0 )){
            locale = Locale.UK;
        }
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        // Inflates the layout a second time, after updateConfiguration, so the views pick up
        // resources for the locale chosen above.
        setContentView(R.layout.activity_setting);
        window = getWindow();
        outFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSSZ");
        // Port, directory and server are hidden and prefilled from string resources, so only
        // username, password and restaurant are visible. In edit mode the hidden fields are
        // overwritten with the stored record's values.
        Porta = (EditText)findViewById(R.id.porta2);
        Porta.setText(R.string.server_port);
        findViewById(R.id.porta).setVisibility(View.GONE);
        Porta.setVisibility(View.GONE);
        Restaurant_Name = (EditText)findViewById(R.id.ristorante2);
        Work_Directory = (EditText)findViewById(R.id.directory2);
        Work_Directory.setText(getString(R.string.server_folder));
        Work_Directory.setVisibility(View.GONE);
        findViewById(R.id.directory).setVisibility(View.GONE);
        Server = (EditText)findViewById(R.id.server_ftp2);
        Server.setText(getString(R.string.server_address));
        findViewById(R.id.server_ftp).setVisibility(View.GONE);
        Server.setVisibility(View.GONE);
        Username = (EditText)findViewById(R.id.username2);
        Password = (EditText)findViewById(R.id.password2);
        Ok = (Button)findViewById(R.id.ok);
        Annulla = (Button)findViewById(R.id.annulla);
        Delete = (Button)findViewById(R.id.delete);
        salva = (Button)findViewById(R.id.button_modifica);
        intent = getIntent();
        op = new OperazioniFile();
        configurazione = new File(Environment.getExternalStorageDirectory() + "/RestaurantInstantView/config.txt");
        intERRORE_CONFIGURAZIONI = intent.getIntExtra("Errore_Configurazioni",-1);
        controllo_activity_chiamante = intent.getIntExtra("Control_Activity",0);
        Nome_File = intent.getStringExtra("Nome_File");
        Numero_Record = intent.getIntExtra("Numero_Record",-1);
        directory = new File(Environment.getExternalStorageDirectory() + "/RestaurantInstantView");
        context = this;
        errore_ristoranti = new AlertDialog.Builder(context).setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Lettura_Ristorante)
                .setMessage(R.string.Errore_lettura_ristoranti)
                .create();
        letturaristoranti = new AlertDialog.Builder(context).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Lettura_Ristorante).create();
        switch(controllo_activity_chiamante) {
            case PRIMO_AVVIO :
            {
                salva.setVisibility(View.GONE);
                Delete.setVisibility(View.GONE);
                Ok.setVisibility(View.VISIBLE);
                Annulla.setVisibility(View.GONE);
                Server.requestFocus();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            }
            case MOD_AGGIUNGI:
            {
                salva.setVisibility(View.GONE);
                Delete.setVisibility(View.GONE);
                Ok.setVisibility(View.VISIBLE);
                Annulla.setVisibility(View.VISIBLE);
                // The add mode receives the existing list so that Ok can reject a name that is
                // already used.
                multiLogins = (ArrayList<Multi_Login>) intent.getSerializableExtra("Config");
                Server.requestFocus();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            }
            case MOD_MODIFICA:
            {
                // Fills every field from the record at Numero_Record. The username and password
                // set here are later replaced by setCredentials, which runs at the end of
                // onCreate.
                multiLogins = (ArrayList<Multi_Login>)getIntent().getSerializableExtra("Config");
                Porta.setText(multiLogins.get(Numero_Record).getPort());
                Server.setText(multiLogins.get(Numero_Record).getServer());
                Username.setText(multiLogins.get(Numero_Record).getUsername());
                Password.setText(multiLogins.get(Numero_Record).getPassword());
                Work_Directory.setText(multiLogins.get(Numero_Record).getDirectory());
                Restaurant_Name.setText(multiLogins.get(Numero_Record).getRistorante());
                salva.setVisibility(View.VISIBLE);
                Delete.setVisibility(View.VISIBLE);
                Ok.setVisibility(View.GONE);
                Annulla.setVisibility(View.GONE);
                // Keeps the pre-edit name, because Restaurant_Name may be changed before Save is
                // pressed.
                nome_record_ristorante_modificato = multiLogins.get(Numero_Record).getRistorante();
                break;
            }
            default:
            {
                break;
            }
        }
        // Every connection field clears the chosen restaurant when it gains focus, so a name
        // picked from one server's listing is not saved together with edited credentials.
        Work_Directory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus){
                    Restaurant_Name.setText("");
                }
            }
        });
        Server.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus){
                    Restaurant_Name.setText("");
                }

            }
        });
        Porta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus){
                    Restaurant_Name.setText("");
                }
            }
        });
        Password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus){
                    Restaurant_Name.setText("");
                }
            }
        });
        Username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus){
                    Restaurant_Name.setText("");
                }

            }
        });
        // The restaurant field is not typed into. A tap triggers the server listing, and the name
        // arrives from the chooser dialog.
        Restaurant_Name.setFocusable(false);
        Restaurant_Name.setClickable(true);
        Restaurant_Name.setEnabled(true);
        Restaurant_Name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the field blocks a second tap from starting a parallel listing. It is
                // re-enabled in onPostExecute, or immediately below if validation fails.
                Restaurant_Name.setEnabled(false);
                Restaurant_Name.setClickable(false);
                Restaurant_Name.setText("");
                if(Controllo_edit_text(ALL_EDIT_TEXT_NO_RISTORANTE)) {
                    Multi_Login accesso = new Multi_Login();
                    accesso.setServer(Server.getText().toString());
                    accesso.setUsername(Username.getText().toString());
                    accesso.setPassword(Password.getText().toString());
                    accesso.setDirectory(Work_Directory.getText().toString());
                    accesso.setPort(Porta.getText().toString());
                    Download_Ristoranti task = new Download_Ristoranti();
                    // From Honeycomb on, execute() runs tasks serially. The thread-pool executor
                    // lets this listing run without waiting behind other AsyncTasks.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accesso);
                    }else{
                        task.execute(accesso);
                    }
                }else{
                    Restaurant_Name.setEnabled(true);
                    Restaurant_Name.setClickable(true);
                }
            }
        });
        salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ftp ftp = new Ftp();
                // Checks, in order: the record index is known, all fields are valid, and no other
                // record has the same name when compared case-insensitively. For example, renaming
                // record 2 to "ROMA" is rejected when record 0 is "roma", but keeping record 2's
                // own name is allowed because index 2 is skipped.
                if(Numero_Record != ERRORE_LETTURA_ID_RECORD) {
                    boolean exist_ristorante = false;
                    if(Controllo_edit_text(ALL_EDIT_TEXT)) {
                        for (int y = 0; y < multiLogins.size(); y++) {
                            if (Numero_Record != y) {
                                if(multiLogins.get(y).getRistorante().toLowerCase().compareTo(Restaurant_Name.getText().toString().toLowerCase()) == 0){
                                    exist_ristorante = true;
                                    break;
                                }
                            }
                        }
                        if(!exist_ristorante){
                            multiLogins.get(Numero_Record).setPort(Porta.getText().toString());
                            multiLogins.get(Numero_Record).setUsername(Username.getText().toString());
                            multiLogins.get(Numero_Record).setPassword(Password.getText().toString());
                            multiLogins.get(Numero_Record).setServer(Server.getText().toString());
                            multiLogins.get(Numero_Record).setRistorante(Restaurant_Name.getText().toString());
                            multiLogins.get(Numero_Record).setDirectory(Work_Directory.getText().toString());
                            Date currentDate = new Date();
                            String errore_chiamata_metodo_33 = "#33: " + outFormat.format(currentDate) + " Class: Setting.ClickButton_Salva Description: Saving file Failed " ;
                            // Fetches the restaurant files for the edited login before the result
                            // is returned to the caller.
                            ftp.Dowload(multiLogins.get(Numero_Record), Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, getApplicationContext(), errore_chiamata_metodo_33);
                            Intent i = getIntent();
                            i.putExtra("Config", multiLogins);
                            i.putExtra("Nome_File", multiLogins.get(Numero_Record).getRistorante());
                            i.putExtra("Numero_Record", Numero_Record);
                            // The caller receives the edited list, the new name and the index
                            // under the MOD_MODIFICA result code.
                            setResult(MOD_MODIFICA, i);
                            String record_da_salvare = Username.getText() + "|" + Password.getText() + "|" + Server.getText() + "|" + Porta.getText() + "|" + Restaurant_Name.getText() + "|" + Work_Directory.getText() + "\n";
                            // Rewrites line Numero_Record of the config file, so the file's line
                            // order must match multiLogins.
                            op.Modifica_Record_Configurazione(Numero_Record, record_da_salvare);
                            // After a rename, removes the file still stored under the old name.
                            if(op.ExistRestaurantFile(nome_record_ristorante_modificato)){
                                op.DeleteOnlyResturantFile(nome_record_ristorante_modificato);
                            }
                            finish();
                        }else{
                            Restaurant_Name.setText("");
                            Toast.makeText(getApplicationContext(), R.string.Impossibile_salvare_due_ristoranti_diversi_con_lo_stesso_nome, Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.Errore_scelta_file, Toast.LENGTH_SHORT).show();
                }

            }

        });

        Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle(R.string.delete_title_alert)
                        .setMessage(R.string.delete_message_alert)
                        .setPositiveButton(R.string.bottone_si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes both restaurant files named by the "Nome_File" extra,
                                // then the list entry and the config line at the same index. The
                                // activity finishes whether or not the config line was removed,
                                // and only the toast differs.
                                OperazioniFile op = new OperazioniFile();
                                if(Numero_Record != ERRORE_LETTURA_ID_RECORD) {
                                    op.DeleteOnlyResturantFile(Nome_File);
                                    op.Delete_xml_file_if_exist_Mod(Nome_File);
                                    multiLogins.remove(Numero_Record);
                                    Intent i = getIntent();
                                    i.putExtra("Config", multiLogins);
                                    i.putExtra("Nome_File", Nome_File);
                                    setResult(MOD_MODIFICA, i);
                                    if (op.Delete_Record(Numero_Record)) {
                                        Toast.makeText(context, R.string.File_cancellato, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, R.string.Errore_riprovare_ad_eliminare_il_record, Toast.LENGTH_SHORT).show();
                                    }
                                    finish();
                                }else{
                                    Toast.makeText(context, R.string.Errore_eliminazione_file_record, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.bottone_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
        Ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unlike Save, the duplicate check here covers every existing record, because the
                // new login is not in the list yet.
                if(Controllo_edit_text(ALL_EDIT_TEXT)) {
                    Multi_Login dati;
                    boolean exist_ristorante = false;
                    for(int y=0;y<multiLogins.size();y++) {
                        if (multiLogins.get(y).getRistorante().toLowerCase().compareTo(Restaurant_Name.getText().toString().toLowerCase()) == 0) {
                            exist_ristorante = true;
                            break;
                        }
                    }
                    if(!exist_ristorante){
                        dati = new Multi_Login();
                        dati.setDirectory(Work_Directory.getText().toString());
                        dati.setPort(Porta.getText().toString());
                        dati.setUsername(Username.getText().toString());
                        dati.setPassword(Password.getText().toString());
                        dati.setServer(Server.getText().toString());
                        dati.setRistorante(Restaurant_Name.getText().toString());
                        // Uses the same field order as Save, so the add and edit paths write
                        // identical line formats.
                        record = Username.getText() + "|" + Password.getText() + "|" + Server.getText() + "|" + Porta.getText() + "|" + Restaurant_Name.getText() + "|" + Work_Directory.getText() + "\n";
                        ControlliAggiuntaFile(dati);
                    }else {
                        Restaurant_Name.setText("");
                        Toast.makeText(getApplicationContext(), R.string.Impossibile_salvare_due_ristoranti_diversi_con_lo_stesso_nome, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Annulla.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel is visible only in add mode, so this is the only branch that returns a
                // result.
                switch(controllo_activity_chiamante){
                    case MOD_AGGIUNGI:
                    {
                        Intent i = getIntent();
                        setResult(MOD_AGGIUNGI, i);
                        finish();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

            }
        });

        setCredentials();
    }

    /**
     * Prefills username and password from the pair that onPostExecute stores after each listing
     * attempt. A missing key yields an empty field.
     */
    private void setCredentials() {
        String currUsername = getSharedPref().getString(ConstantManager.USERNAME, "");
        Username.setText(currUsername);
        String currPass = getSharedPref().getString(ConstantManager.PASSWORD, "");
        Password.setText(currPass);
    }

    /**
     * Captures the field values in its initialisers, on the UI thread at construction, so the
     * background work never reads views. parseInt is reached only after Controllo_edit_text has
     * forced the port to one to five digits, so it does not throw.
     */
    public class Download_Ristoranti extends AsyncTask<Multi_Login, Void, String[]> {
        AlertDialog scelta_ristorante = null;
        /**
         * Failure flags for connect, login and directory change, in that order. Each starts at 1
         * and is cleared as its step succeeds, so the first flag still set marks where the listing
         * stopped.
         */
        int[] errore = {1, 1, 1};
        String username = Username.getText().toString();
        String passw = Password.getText().toString();
        String server = Server.getText().toString();
        String dir = Work_Directory.getText().toString();
        int porta = Integer.parseInt(Porta.getText().toString());
        ArrayList<String> nomi_ristoranti = new ArrayList<String>();

        @Override
        protected void onPreExecute(){
            // A non-cancelable dialog stays up until onPostExecute dismisses it.
            letturaristoranti.show();
        }

        @Override
        protected String[] doInBackground(Multi_Login... dati) {
            //Variable Declaration
            FTPClient ftp = new FTPClient();
            String[] ristoranti = null;

            try {
                // Allows two seconds to connect, then five seconds per socket read once the server
                // greets positively. A non-positive greeting leaves errore[0] at 1 and the result
                // null.
                ftp.setConnectTimeout(2000);
                ftp.connect(server, porta);

                if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    ftp.setSoTimeout(5000);
                    errore[0] = 0;
                    if (ftp.login(username, passw)) {
                        errore[1] = 0;
                        ftp.enterLocalPassiveMode();
                        // A directory of exactly "/" skips the directory change.
                        // Controllo_edit_text turns empty or all-slash input into that value.
                        if(dir.compareTo("/") != 0){
                            if (ftp.changeWorkingDirectory(dir)) {
                                errore[2] = 0;
                            } else {
                                errore[2] = 1;
                                // Returning early still passes through finally, which closes the
                                // connection.
                                return ristoranti;
                            }
                        }else
                            errore[2] = 0;
                        ristoranti = ftp.listNames();
                        // a failed listing (null) finds no restaurant
                        for (int i = 0; ristoranti != null && i < ristoranti.length; i++) {
                            // Keeps only names with the 10-character prefix, then strips that
                            // prefix and the last four characters. For example,
                            // "4femobile_Roma.xml" becomes "Roma".
                            if (ristoranti[i].startsWith("4femobile_")) {
                                nomi_ristoranti.add(ristoranti[i].substring(10, ristoranti[i].length() - 4));
                            }
                        }
                        ristoranti = new String[nomi_ristoranti.size()];
                        ristoranti = nomi_ristoranti.toArray(ristoranti);
                        ftp.logout();
                    }
                    ftp.disconnect();
                }



            } catch (FTPConnectionClosedException e) {
                e.printStackTrace();
            }
            catch (UnknownHostException u) {
                u.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (ftp.isConnected()) {
                        ftp.disconnect();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        return ristoranti;
        }

        @Override
        protected void onPostExecute(final String[] ristoranti) {
            letturaristoranti.dismiss();
            // An empty array means the server was reached and the login and directory change
            // worked, but no name matched. In that case all flags are 0, and only the general
            // error dialog appears.
            if(ristoranti == null || ristoranti.length == 0){
                //Log
                Report rp = new Report();
                Date currentDate = new Date();
                String str_errore = null;
                // Reports only the first failed step, because the outer break leaves the loop. For
                // example, errore = {0,1,1} shows the login dialog and logs "#15".
                for(int t = 0; t < errore.length; t++){
                    if(errore[t] == 1){
                        switch (t){
                            case 0:
                            {
                                str_errore = "#14: " + outFormat.format(currentDate) + " Class: Setting  Description: Connection Failed";
                                new AlertDialog.Builder(context).setCancelable(true)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.Errore_connessione)
                                        .setMessage(R.string.Errore_server_porta)
                                        .show();
                                break;
                            }
                            case 1:
                            {
                                str_errore = "#15: " + outFormat.format(currentDate) + " Class: Setting  Description: Login Failed";
                                new AlertDialog.Builder(context).setCancelable(true)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.Errore_login)
                                        .setMessage(R.string.Errore_username_password)
                                        .show();
                                break;
                            }
                            case 2:
                            {
                                str_errore = "#16: " + outFormat.format(currentDate) + " Class: Setting  Description: Change Directory Failed";
                                new AlertDialog.Builder(context).setCancelable(true)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.Errore_login)
                                        .setMessage(R.string.Errore_directory)
                                        .show();
                                break;
                            }
                        }
                        break;
                    }
                }
                rp.write_report_append(str_errore);
                errore_ristoranti.show();
            }else{
                scelta_ristorante = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Scegli_Ristorante).setItems(ristoranti, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The chosen name fills the field, and the keyboard is hidden
                                // because the field is not typed into.
                                Restaurant_Name.setText(ristoranti[item]);
                                scelta_ristorante.dismiss();
                                InputMethodManager imm = (InputMethodManager)getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(Restaurant_Name.getWindowToken(), 0);
                            }
                        }).show();
                dialog_scelta_ristorante = scelta_ristorante;
            }
            // Runs after success and after failure, so the field can be tapped again. The
            // credentials typed are saved either way for the next setCredentials.
            Restaurant_Name.setClickable(true);
            Restaurant_Name.setEnabled(true);
            getSharedPref().edit().putString(ConstantManager.USERNAME, username).commit();
            getSharedPref().edit().putString(ConstantManager.PASSWORD, passw).commit();
            // Clears the captured values once they are no longer needed by this task.
            username = null;
            passw = null;
            server = null;
            dir = null;
            porta = 0;
            nomi_ristoranti = null;
        }
    }

    /**
     * Requires username, password and server to be non-empty. Returns false and strips "|" from
     * four fields when any checked field contains it, because "|" separates the fields of a config
     * line. Otherwise it normalises the directory and port and then applies the mode rule.
     */
    public boolean Controllo_edit_text(int modalità){
        boolean report = false;
        if(!Username.getText().toString().matches("") && !Password.getText().toString().matches("") && !Server.getText().toString().matches("")) {
            if(Username.getText().toString().contains("|") || Password.getText().toString().contains("|") || Server.getText().toString().contains("|")
                    || Work_Directory.getText().toString().contains("|") || Restaurant_Name.getText().toString().contains("|")) {
                Toast.makeText(getApplicationContext(), R.string.errore_pipe, Toast.LENGTH_SHORT).show();
                Username.setText(Username.getText().toString().replace("|", ""));
                Password.setText(Password.getText().toString().replace("|", ""));
                Work_Directory.setText(Work_Directory.getText().toString().replace("|", ""));
                Server.setText(Server.getText().toString().replace("|", ""));
                report = false;
            }else {
                // Normalises the directory to a leading and trailing slash. Empty or all-slash
                // input becomes "/", and "menu" or "a/b" gain both slashes. "/menu" gains a
                // trailing slash, and "menu/" gains a leading one. Input that matches none of
                // these patterns, such as "/menu/", is left as it is.
                if (Work_Directory.getText().toString().matches("")) {
                    Work_Directory.setText("/");
                }else {
                    if (Work_Directory.getText().toString().matches("([\\/]{1})([\\/]+)")) {
                        Work_Directory.setText("/");
                    }else {
                        if (Pattern.matches("(([^\\/]+)([\\/]{1})([^\\/]+))+||([^\\/]+)", Work_Directory.getText())) {
                            Work_Directory.setText("/" + Work_Directory.getText() + "/");
                        }else {
                            if (Pattern.matches("(([\\/])([^\\/]+))+", Work_Directory.getText())) {
                                Work_Directory.setText(Work_Directory.getText() + "/");
                            }else {
                                if (Pattern.matches("(([^\\/]+)([\\/]))+", Work_Directory.getText())) {
                                    Work_Directory.setText("/" + Work_Directory.getText());
                                }
                            }
                        }
                    }
                }
                // Anything other than one to five digits resets the port to 21. For example,
                // "8021x" becomes "21" and "2121" is kept.
                if (!Porta.getText().toString().matches("([^\\D]{1,5})")) {
                    Porta.setText("21");
                }
                switch (modalità) {
                    case ALL_EDIT_TEXT_NO_RISTORANTE: {
                        report = true;
                        break;
                    }
                    case ALL_EDIT_TEXT: {
                        if (Restaurant_Name.getText().toString().matches("")) {
                            report = false;
                            Toast.makeText(getApplicationContext(), R.string.Inserisci_tutti_i_valori, Toast.LENGTH_SHORT).show();
                        }else{
                            report = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }else {
            Toast.makeText(getApplicationContext(), R.string.Inserisci_tutti_i_valori, Toast.LENGTH_SHORT).show();
            report = false;
        }
        return report;

    }

    /**
     * Chooses a write path from the state of local storage. Without the folder, it creates the
     * folder and then the file. With the folder but no config file, it creates the file. With
     * both, it checks the record against the existing file.
     */
    public void ControlliAggiuntaFile(Multi_Login dati){
        Ftp ftp = new Ftp();
        if(directory.isDirectory() && directory.exists()){
            if(configurazione.exists() && configurazione.isFile()) {
                Controlli_Configurazione(dati, ftp);
            }else{
                Create_Configurazione(dati, ftp);
            }
        }else{
            CreaDirectory(dati, ftp);
        }
    }

    @Override
    public void onBackPressed(){
        // On first launch the task is moved to the background instead of finished. The add mode
        // returns its result code, and the edit mode finishes with no new result.
        switch(controllo_activity_chiamante){
            case  PRIMO_AVVIO:{
                moveTaskToBack(true);
                break;
            }
            case MOD_AGGIUNGI:{
                setResult(MOD_AGGIUNGI);
                finish();
                break;
            }
            case MOD_MODIFICA:{
                finish();
                break;
            }
            default:{
                break;
            }
        }
    }
    /*---------------------------------------------------LifeCycle------------------------------------------ */

    @Override
    public void onStart(){
        super.onStart();
        //------------Check Network----------------
        if(net==null){
            net = new Networking();
            if(!net.isNetworkAvailable(context))
                net.inputDialog(context);
        }else{
            if(!net.isNetworkAvailable(context))
                net.inputDialog(context);
        }
        if(intERRORE_CONFIGURAZIONI == 1){
            AlertDialog messaggio_errore_configurazioni= new AlertDialog.Builder(this).setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Errore_Configurazioni)
                    .setMessage(R.string.Messaggio_Errore_Configurazioni)
                    .create();
            messaggio_errore_configurazioni.show();
            intERRORE_CONFIGURAZIONI = 0;
        }
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onRestart(){
        super.onRestart();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    /**
     * mkdir creates only the last path level. On failure it logs "#26" and shows a toast, and
     * nothing is written.
     */
    protected void CreaDirectory(Multi_Login dati, Ftp ftp){
        if(!directory.mkdir()){
            Toast.makeText(getApplicationContext(), R.string.Cartella_Setting_non_creata_riprovare, Toast.LENGTH_SHORT).show();
            Date currentDate = new Date();
            String errore = "#26: " + outFormat.format(currentDate) + " Class: Setting.Controlli aggiunta file  Description: Creation Setting folder failed ";
            Report rp = new Report();
            rp.write_report_append(errore);
        }else{
            CreaFileConfig(dati, ftp);
        }
    }

    /**
     * Writes the record as a new config file, adds the login to the list, fetches its files and
     * opens TabHost with the list and name. When the caller was not first launch, it also sets
     * RITORNO_SETUP_DA_SETTING so the caller knows a record was added.
     */
    private void CreaFileConfig(Multi_Login dati, Ftp ftp){
        if(op.write_new_record(record, context)){
            multiLogins.add(dati);
            Date currentDate = new Date();
            String errore_chiamata_metodo_34 = "#34: " + outFormat.format(currentDate) + " Class: Setting.Crea_File_Config Description: Download file restaurant and xml Failed ";
            ftp.Dowload(dati,Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, context, errore_chiamata_metodo_34);
            Intent intent = new Intent(getApplicationContext(), TabHost.class);
            intent.putExtra("Config",multiLogins);
            intent.putExtra("Nome_File", Restaurant_Name.getText().toString());
            if(controllo_activity_chiamante != PRIMO_AVVIO) {
                setResult(RITORNO_SETUP_DA_SETTING);
                startActivity(intent);
                finish();
            }else{
                startActivity(intent);
                finish();
            }
        }else{
            Date currentDate = new Date();
            String errore = "#27: " + outFormat.format(currentDate) + " Class: Setting.Controlli aggiunta file  Description: Creation config file Failed";
            Report rp = new Report();
            rp.write_report_append(errore);
        }
    }

    /**
     * Used when the folder exists but config.txt does not. It follows the same sequence as
     * CreaFileConfig and logs "#29" with the restaurant name if the write fails.
     */
    private void Create_Configurazione(Multi_Login dati, Ftp ftp){
        if(op.write_new_record(record, context)){
            multiLogins.add(dati);
            Date currentDate = new Date();
            String errore_chiamata_metodo_35 = "#35: " + outFormat.format(currentDate) + " Class: Setting.Create_Configurazione Description: Download file restaurant and xml Failed ";
            ftp.Dowload(dati, Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, context, errore_chiamata_metodo_35);
            Intent intent = new Intent(context, TabHost.class);
            intent.putExtra("Nome_File", dati.getRistorante());
            intent.putExtra("Config", multiLogins);
            if(controllo_activity_chiamante != PRIMO_AVVIO) {
                setResult(RITORNO_SETUP_DA_SETTING);
                startActivity(intent);
                finish();
            }else{
                startActivity(intent);
                finish();
            }
        }else{
            Date currentDate = new Date();
            String errore = "#29: " + outFormat.format(currentDate) + " Class: Setting.Controlli aggiunta file  Description: Save first record into config Failed. " + "Restaurant: " + dati.getRistorante();
            Report rp = new Report();
            rp.write_report_append(errore);
        }
    }

    /**
     * An existing but zero-length config file is treated like a missing one. Otherwise a record
     * found neither in the file nor in the list goes to the append path. A record already stored
     * only refreshes its restaurant files and opens TabHost.
     */
    private void Controlli_Configurazione(Multi_Login dati, Ftp ftp){
        if(configurazione.length() == 0) {
            if (op.write_new_record(record, context)) {
                multiLogins.add(dati);
                Date currentDate = new Date();
                String errore_chiamata_metodo_36 = "#36: " + outFormat.format(currentDate) + " Class: Setting.Controlli_Configurazione Description: Download file restaurant and xml Failed ";
                ftp.Dowload(dati, Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, context, errore_chiamata_metodo_36);
                Intent intent = new Intent(getApplicationContext(), TabHost.class);
                intent.putExtra("Config", multiLogins);
                intent.putExtra("Nome_File", dati.getRistorante());
                if (controllo_activity_chiamante != PRIMO_AVVIO) {
                    setResult(RITORNO_SETUP_DA_SETTING);
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(intent);
                    finish();
                }
            }
        }else {
            if (!op.Record_Equal(record, context) && !multiLogins.contains(dati)) {
                EsisteRecordNelFileConfigurazione(dati, ftp);
            }else{
                AggiornaFileRistorante(dati, ftp);
            }
        }
    }

    /**
     * Refuses the new record when a restaurant file under that name already exists, and clears the
     * name and directory so the user must choose again.
     */
    private void EsisteRecordNelFileConfigurazione(Multi_Login dati, Ftp ftp){
        if(!op.ExistFileRecord(dati.getRistorante())){
            AggiungiConfigurazioneAppend(dati, ftp);
        }else{
            Toast.makeText(getApplicationContext(), R.string.Impossibile_salvare_due_ristoranti_diversi_con_lo_stesso_nome, Toast.LENGTH_SHORT).show();
            Restaurant_Name.setText(null);
            Work_Directory.setText(null);
        }
    }

    /**
     * Appends the line to the existing config file, then follows the same list, download and
     * TabHost sequence as the other writers. It logs "#28" on a failed write.
     */
    protected void AggiungiConfigurazioneAppend(Multi_Login dati, Ftp ftp){
        if(op.write_record_append(record, context)){
            multiLogins.add(dati);
            Date currentDate = new Date();
            String errore_chiamata_metodo_37 = "#37: " + outFormat.format(currentDate) + " Class: Setting.Aggiunta_Configurazione_Append Description: Download file restaurant and xml Failed ";
            ftp.Dowload(dati,Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, context, errore_chiamata_metodo_37);
            Intent intent = new Intent(getApplicationContext(), TabHost.class);
            intent.putExtra("Nome_File", dati.getRistorante());
            intent.putExtra("Config",multiLogins);
            if(controllo_activity_chiamante != PRIMO_AVVIO) {
                setResult(RITORNO_SETUP_DA_SETTING);
                startActivity(intent);
                finish();
            }else{
                startActivity(intent);
                finish();
            }
        }else{
            Date currentDate = new Date();
            String errore = "#28: " + outFormat.format(currentDate) + " Class: Setting.Controlli aggiunta file  Description: Failed Write record into config. " + " Restaurant: " + dati.getRistorante();
            Report rp = new Report();
            rp.write_report_append(errore);
        }
    }

    /**
     * Private preferences hold the last username and password used for a listing.
     */
    private SharedPreferences getSharedPref() {
        return getSharedPreferences(ConstantManager.SHARED_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Writes nothing to the config file. It only downloads the restaurant files again and opens
     * TabHost with the current list.
     */
    private void AggiornaFileRistorante(Multi_Login dati, Ftp ftp){
        Date currentDate = new Date();
        String errore_chiamata_metodo_38 = "#38: " + outFormat.format(currentDate) + " Class: Setting.Aggiorna_File_Ristorante Description: Update file restaurant and xml Failed ";
        ftp.Dowload(dati,Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, context, errore_chiamata_metodo_38);
        Intent intent = new Intent(getApplicationContext(),TabHost.class);
        intent.putExtra("Nome_File",dati.getRistorante());
        intent.putExtra("Config",multiLogins);
        if(controllo_activity_chiamante != PRIMO_AVVIO) {
            setResult(RITORNO_SETUP_DA_SETTING);
            startActivity(intent);
            finish();
        }else{
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the most recent restaurant chooser, or null until a listing has succeeded.
     */
    public AlertDialog getDialog(){
        return dialog_scelta_ristorante;
    }
}
