/*
 * Runs the app's main tabbed screen: one activity swaps tagged fragments (instant_view, chiusure,
 * setup, scelta_ristorante, lista_zreport, dettagli_zreport) in and out of a single container,
 * driven by tab, title and back-button events. The text of TitoloBar serves as the current
 * restaurant name for these transitions, and multiLogins holds the configured logins that Setup
 * selections index into. A java.util.Timer posts a local "Timer" broadcast every minute; the
 * activity's own receiver turns each one into a start of Services carrying multiLogins. The timer
 * is started in onResume and onStart and stopped in onPause. When the config file is missing or
 * empty, or no login is configured, control goes to Setting in first-run mode and this activity
 * finishes.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralledor.mobile.restaurantinstantview.activities.Logging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onNomeFileSelected is the callback this activity supplies for Setup's OnItemSelectedListener.
 */
public class TabHost extends Activity implements Setup.OnItemSelectedListener {

    /**
     * Shared bundle reused by Load_Chiusure and Load_InstantView; each of them replaces it with a
     * new Bundle, and Load_InstantView sets it to null when it ends.
     */
    Bundle args = new Bundle();//bundle
    /**
     * Used only to timestamp the error strings handed to Ftp.Dowload.
     */
    SimpleDateFormat outFormat = new SimpleDateFormat(
            "dd/MM/yy HH:mm:ss.SSSZ"); // Formato data
    /**
     * Compared with the controllo argument of onNomeFileSelected. It has the same value, 2, as
     * SCELTA_RISTORANTE, which Load_Scelta_Ristorante passes to Setup, so a pick made on that page
     * takes the show-instant-view branch.
     */
    final int LISTA_RISTORANTI = 2; // Utilizzato per understendere da quale
    // pagina ci si è spostati, ovvero da quale
    // activity, ovvero se sono andato alla
    // pagina del setup da lista ristoranti o
    // da info ritorerà l'info come risposta,
    // oppure da dove sono arrivato se sono
    // andato premendo impostazione o info
    // della lista dei ristoranti
    File configurazione;
    final int ERRORE_LETTURA_ID_RECORD = -1;
    /**
     * Sent as Control_Activity to Setting whenever the configuration is missing or the login list
     * is empty.
     */
    final int PRIMO_AVVIO = 1;
    /**
     * Serves both as the Control_Activity extra and as the request code, so onActivityResult can
     * tell the edit result apart.
     */
    final int MOD_MODIFICA = 7;
    final int SCELTA_RISTORANTE = 2;
    File directory;
    LinearLayout tabs;
    Intent intent;
    Timer timer;
    /**
     * Download mode that Load_InstantView passes to Ftp.Dowload when it refreshes the restaurant
     * shown.
     */
    public static final int DOWNLOAD_FILE_RISTORANTE = 1;
    /**
     * Static, so getServiceSignal can read it without an instance. It is set to true in onPause
     * and before opening Setting, and reset to false just before each Start_timer call.
     */
    static boolean stopService = false;
    /**
     * The toggle that setCurrTab last checked, kept so the next call can uncheck it.
     */
    ToggleButton currButton;
    /**
     * Read from the launching intent with a default of -1. Only the value 1 shows the error dialog
     * in onStart, after which it is set to 0.
     */
    int intERRORE_CONFIGURAZIONI;
    int Numero_Record;
    Networking net;
    FragmentManager manager;
    /**
     * Login configurations. The list_id values from Setup are indexes into this list, and the list
     * is replaced when Setting returns its result.
     */
    ArrayList<Multi_Login> multiLogins;
    ToggleButton tab_1;
    ToggleButton tab_2;
    ImageButton cambia_ristorante;
    TextView TitoloBar;
    private LinearLayout tab1_layout;
    private LinearLayout tab2_layout;
    private LinearLayout tab3_layout;
    private LinearLayout tab4_layout;
    private ImageView tab4_button;
    LinearLayout actionbar_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tab);
        // The Timer field initializer runs when the activity is constructed, so the receiver is
        // non-null here; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(Timer, new IntentFilter("Timer"));
        // file configurazione
        directory = new File(Environment.getExternalStorageDirectory()
                + "/RestaurantInstantView");
        // Both paths are recomputed in onResume, which is where the existence check is made.
        configurazione = new File(Environment.getExternalStorageDirectory()
                + "/RestaurantInstantView/config.txt");
        cambia_ristorante = (ImageButton) findViewById(R.id.cambia_ristorante);
        tab_1 = (ToggleButton) findViewById(R.id.tab1_button);
        tab_2 = (ToggleButton) findViewById(R.id.tab2_button);
        TitoloBar = (TextView) findViewById(R.id.titolo);
        actionbar_layout = (LinearLayout) findViewById(R.id.actionbar);
        actionbar_layout.setVisibility(View.VISIBLE);

        tab1_layout = (LinearLayout) findViewById(R.id.tab1_layout);
        tab2_layout = (LinearLayout) findViewById(R.id.tab2_layout);
        tab3_layout = (LinearLayout) findViewById(R.id.tab3_layout);
        tab4_layout = (LinearLayout) findViewById(R.id.tab4_layout);
        tab4_button = (ImageView) findViewById(R.id.tab4_button);

        tabs = (LinearLayout) findViewById(R.id.tabs);
        // Must follow the findViewById calls above, because setCurrTab dereferences tab_1,
        // tab1_layout and tab2_layout.
        setCurrTab(1);
        intent = getIntent(); // ricevo dalla activity chiamate i parametri
        // The -1 default covers a launch without the extra; such a launch shows no dialog.
        intERRORE_CONFIGURAZIONI = intent.getIntExtra(
                "Errore_Configurazioni", -1);
        Numero_Record = intent.getIntExtra("Numero_Record", -1);
        // Unchecked cast of the serialized list; it is null when the launching intent has no
        // Config extra.
        multiLogins = (ArrayList<Multi_Login>) intent.getSerializableExtra("Config");
        manager = getFragmentManager();
        // On recreation the FragmentManager restores the previous fragments itself, so adding
        // instant_view again would put a second copy in the container.
        if (savedInstanceState == null) { // verifico se savedInstance è vuoto o no
            InstantView fragment = new InstantView(); // dichiaro la pagina instant view
            // principale
            manager.beginTransaction()
                    .add(R.id.fragment_container, fragment, "instant_view")
                    .addToBackStack(null).commit();
        } else {
            // Restores the restaurant title, which the later navigation methods read as the
            // current restaurant.
            TitoloBar.setText(savedInstanceState.getString("titolobar"));
            Setup setup = (Setup) manager.findFragmentByTag("setup");
            Setup scelta_ristorante = (Setup) manager
                    .findFragmentByTag("scelta_ristorante");
            Chiusure chiusure = (Chiusure) manager
                    .findFragmentByTag("chiusure");
            Lista_zreport lista_zreport = (Lista_zreport) manager
                    .findFragmentByTag("lista_zreport");
            Dettagli_zreport dettagli_zreport = (Dettagli_zreport) manager
                    .findFragmentByTag("dettagli_zreport");
            // If any page that sits over the instant view was restored as added, the instant view
            // is hidden so it does not show underneath.
            if ((setup != null && setup.isAdded())
                    || (scelta_ristorante != null && scelta_ristorante
                    .isAdded())
                    || (chiusure != null && chiusure.isAdded())
                    || (lista_zreport != null && lista_zreport.isAdded())
                    || (dettagli_zreport != null && dettagli_zreport
                    .isAdded())) {
                // Assumes instant_view is among the restored fragments; hide of a null fragment
                // would fail.
                manager.beginTransaction()
                        .hide(manager.findFragmentByTag("instant_view"))
                        .commit();
            }
        }
        // listener
        actionbar_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action bar, the change-restaurant button and the title all open the same
                // restaurant-choice page.
                Load_Scelta_Ristorante();
            }
        });
        tab_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Load_InstantView();
            }
        });
        tab_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Load_Chiusure();
            }
        });
        // Tab 3 opens the web page and tabs 3 and 4 keep a fixed background; only tabs 1 and 2 get
        // the gradient from setCurrTab.
        tab3_layout.setBackground(getResources().getDrawable(
                R.drawable.tab_layout_bck));
        tab3_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Load_4CO();
            }
        });
        tab4_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tab 4 icon and its surrounding layout both lead to Load_Setting; the icon
                // first resets the layout background.
                tab4_layout.setBackground(getResources().getDrawable(
                        R.drawable.tab_layout_bck));
                Load_Setting();
            }
        });
        tab4_layout.setBackground(getResources().getDrawable(
                R.drawable.tab_layout_bck));
        tab4_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Load_Setting();
            }
        });
        cambia_ristorante.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Load_Scelta_Ristorante();
            }
        });
        TitoloBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Load_Scelta_Ristorante();
            }
        });
    }

    /**
     * Static accessor for the stop flag, so callers need no reference to this activity.
     */
    public static boolean getServiceSignal() {
        return stopService;
    }

    public void setStopService() {
        stopService = true;
    }

    public void setRestartService() {
        stopService = false;
    }

    // invia il messaggio "Timer" ogni minuto
    public void Start_timer() {
        // A delay of 0 makes the first broadcast immediate. The period of 60000 ms repeats it each
        // minute on the timer's own background thread.
        int delay = 0;
        int period = 60000;
        // Each call builds a new Timer and overwrites the field, so only the last one can be
        // cancelled through Stop_timer.
        timer = new java.util.Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                sendMessage();
            }
        }, delay, period);
    }

    public void Stop_timer() {
        if (timer != null) {
            // cancel stops future runs and purge drops the cancelled task. Nulling the field lets
            // onResume's timer == null check start a fresh timer.
            timer.cancel();
            timer.purge();
            timer = null;

        }
    }

    private void sendMessage() {
        Log.d("sender", "Broadcasting TIMER message");
        // The action string must match the IntentFilter registered in onCreate, otherwise the
        // receiver never fires.
        Intent intent = new Intent("Timer");
        intent.putExtra("Config", multiLogins);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // a ogni messaggio "Timer" avvia il servizio con la configurazione
    private final BroadcastReceiver Timer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against other actions, although the receiver is registered only for "Timer".
            if (intent.getAction().equals("Timer")) {
                Intent msgIntent = new Intent(TabHost.this, Services.class);
                msgIntent.putExtra("Config", multiLogins);
                startService(msgIntent);
            }
        }
    };

    /**
     * Handles a selection from Setup. When controllo equals LISTA_RISTORANTI, the chosen
     * restaurant is shown on the instant view, and its file is downloaded first if it is not yet
     * on storage. Any other value opens Setting to edit login list_id, with the timer stopped
     * while Setting is in front.
     */
    @Override
    public void onNomeFileSelected(String list_nome, int list_id, int controllo) {
        tabs.setVisibility(View.VISIBLE);
        if (controllo == this.LISTA_RISTORANTI) {
            setCurrTab(1);
            File f = new File(this.directory + "/4femobile_" + list_nome
                    + ".txt");
            // Local file name pattern is 4femobile_<name>.txt in the app directory. Example: a
            // choice named Roma looks for 4femobile_Roma.txt.
            if (!(f.exists() && f.isFile())) {
                Date currentDate = new Date(); // prendo la data corrente
                String error_35 = "#35: " + outFormat.format(currentDate)
                        + " Class: Setting.CreateConfigFile Description: Download file restaurant and xml Failed ";
                // list_id must be a valid index into multiLogins. The entry's restaurant is
                // overwritten with the chosen name before the download.
                Multi_Login data = multiLogins.get(list_id);
                data.setRistorante(list_nome);
                new Ftp().Dowload(data, Ftp.DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML, this, error_35);
            }
            // Stored on the activity's own launch intent, so later reads of intent see the latest
            // choice.
            intent.putExtra("Nome_File", list_nome);
            InstantView fragments = (InstantView) this.manager.findFragmentByTag("instant_view"); // apro la pagina instant
            FragmentTransaction transaction = this.manager.beginTransaction();
            transaction.show(fragments);
            // Removing scelta_ristorante directly, rather than popping, leaves its back-stack
            // entry in place.
            transaction.remove(manager.findFragmentByTag("scelta_ristorante"));
            transaction.commit();
            // load_info is called on the existing fragment instance, so it does not wait for the
            // asynchronous commit.
            fragments.load_info(list_nome);
            actionbar_layout.setVisibility(View.VISIBLE);
            tab_1.setChecked(true);

        } else {
            // Stops the ticks so no service starts are queued while Setting is in front.
            Stop_timer();
            setStopService();
            Intent s = new Intent(getApplicationContext(), Setting.class);
            s.putExtra("Config", multiLogins);
            s.putExtra("Numero_Record", list_id);
            s.putExtra("Nome_File", list_nome);
            s.putExtra("Control_Activity", this.MOD_MODIFICA);
            startActivityForResult(s, this.MOD_MODIFICA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (requestCode) {
                case (MOD_MODIFICA):
                    this.multiLogins = (ArrayList<Multi_Login>) data
                            .getSerializableExtra("Config");
                    intent.putExtra("Config", multiLogins);
                    break;
            }
        }
    }

    /**
     * Decides what back does from whichever tagged fragment is visible. The checks run in order
     * (setup, scelta_ristorante, chiusure, instant_view, lista_zreport, dettagli_zreport), so only
     * the first visible match acts.
     */
    public void onBackPressed() {
        String Nome_File = null;
        if (manager.findFragmentByTag("setup") != null
                && manager.findFragmentByTag("setup").isVisible()) {

            setCurrTab(1);
            // Picks the restaurant to show. Example: logins [A, B] with title "b": at s=0 "a"
            // differs, so Nome_File becomes "B"; at s=1 the names match, so Nome_File becomes the
            // title "b" and the loop breaks. With no match, the last login's name remains.
            if (multiLogins.size() != 0) {
                for (int s = 0; s < multiLogins.size(); s++) {
                    if (multiLogins
                            .get(s)
                            .getRistorante()
                            .toLowerCase()
                            .compareTo(
                                    TitoloBar.getText().toString()
                                            .toLowerCase()) == 0) {
                        Nome_File = TitoloBar.getText().toString();
                        break;
                    } else
                        Nome_File = multiLogins.get(multiLogins.size() - 1)
                                .getRistorante();
                }
                actionbar_layout.setVisibility(View.VISIBLE);
                InstantView fragment = (InstantView) manager
                        .findFragmentByTag("instant_view");// instant view
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.show(fragment);
                fragment.load_info(Nome_File);
                transaction.remove(manager.findFragmentByTag("setup"));
                transaction.commit();
            } else {
                // No configured login, so the app restarts the first-run setup and closes this
                // screen.
                Intent i = new Intent(getApplicationContext(), Setting.class);
                i.putExtra("Control_Activity", PRIMO_AVVIO);
                startActivity(i);
                finish();
            }


        } else if (manager.findFragmentByTag("scelta_ristorante") != null
                && manager.findFragmentByTag("scelta_ristorante").isVisible()) {
            tabs.setVisibility(View.VISIBLE);
            actionbar_layout.setVisibility(View.VISIBLE);
            // Reverses the back-stacked transaction from Load_Scelta_Ristorante, which removes the
            // choice page and shows again the fragment it hid.
            manager.popBackStack();
        } else if (manager.findFragmentByTag("chiusure") != null
                && manager.findFragmentByTag("chiusure").isVisible()) {
            setCurrTab(1);
            InstantView fragment = (InstantView) manager
                    .findFragmentByTag("instant_view");// instant view
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(fragment);
            transaction.remove(manager.findFragmentByTag("chiusure"));
            transaction.commit();

            actionbar_layout.setVisibility(View.VISIBLE);
            fragment.load_info(TitoloBar.getText().toString());

        } else if (manager.findFragmentByTag("instant_view") != null
                && manager.findFragmentByTag("instant_view").isVisible()) {
            // On the main page back sends the task to the background instead of finishing the
            // activity, so the timer state and fragments survive.
            moveTaskToBack(true);

        } else if (manager.findFragmentByTag("lista_zreport") != null
                && manager.findFragmentByTag("lista_zreport").isVisible()) {
            // true reads the subtitle from the z-report list, false from the z-report detail.
            BackPressed_zreportList_zreportDetail(true);
        } else if (manager.findFragmentByTag("dettagli_zreport") != null
                && manager.findFragmentByTag("dettagli_zreport").isVisible()) {
            BackPressed_zreportList_zreportDetail(false);
        }
    }

    /**
     * Unchecks the previous toggle, then checks tab 1 or 2 and gives its layout a white-to-black
     * vertical gradient while clearing the other. Any other value, such as 4 from Load_Setting,
     * only unchecks the previous toggle, and currButton keeps pointing at it.
     */
    public void setCurrTab(int tab) {

        if (currButton != null)
            currButton.setChecked(false);

        int[] colors = {getResources().getColor(R.color.white),
                getResources().getColor(R.color.nero)};
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(0f);

        switch (tab) {

            case 1:
                currButton = tab_1;
                currButton.setChecked(true);

                tab1_layout.setBackground(gd);
                // A resource id of 0 removes the background.
                tab2_layout.setBackgroundResource(0);

                break;

            case 2:
                currButton = tab_2;
                currButton.setChecked(true);
                tab2_layout.setBackground(gd);
                tab1_layout.setBackgroundResource(0);
                break;

        }
    }

    /**
     * Sends the user to first-run Setting when the directory or config.txt is absent, or when
     * config.txt has zero length.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // file configurazione
        directory = new File(Environment.getExternalStorageDirectory()
                + "/RestaurantInstantView");
        configurazione = new File(Environment.getExternalStorageDirectory()
                + "/RestaurantInstantView/config.txt");
        if (!(directory.exists() && directory.isDirectory()
                && configurazione.exists() && configurazione.length() != 0)) { // verifica
            Intent i = new Intent(getApplicationContext(), Setting.class);
            i.putExtra("Control_Activity", PRIMO_AVVIO);
            startActivity(i);
            finish();
        }
        // The timer is null after onPause, so returning to the foreground restarts the ticks.
        if (this.timer == null) {
            setRestartService();
            Start_timer();
        }
    }

    /**
     * Called when the activity goes from stopped state to started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When no Networking instance is held, a temporary one checks connectivity and shows its
        // dialog if needed, then the reference is dropped.
        if (this.net != null) {
            if (!net.isNetworkAvailable(this)
                    && manager.findFragmentByTag("instant_view").isVisible()) {
                net.inputDialog(this);
            }
        } else {
            this.net = new Networking();
            if (!net.isNetworkAvailable(this)) {
                net.inputDialog(this);
            }
            this.net = null;
        }
        // The timer is restarted whether or not one is set. Start_timer replaces the timer
        // reference without cancelling a running one.
        setRestartService();
        Start_timer();
        // Shows the configuration-error dialog at most once, because the flag is cleared right
        // after.
        if (intERRORE_CONFIGURAZIONI == 1) {
            AlertDialog messaggio_errore_configurazioni = new AlertDialog.Builder(
                    this).setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Errore_Configurazioni)
                    .setMessage(R.string.Messaggio_Errore_Configurazioni)
                    .create();
            messaggio_errore_configurazioni.show();
            intERRORE_CONFIGURAZIONI = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver registered in onCreate goes with this instance
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(Timer);
    }

    @Override
    protected void onPause() {
        // Pairs with onResume and onStart: ticks, and with them the service starts, run only while
        // the activity is in the foreground.
        super.onPause();

        setStopService();
        Stop_timer();
    }

    /**
     * Opens the closures tab for the restaurant in the title. If that restaurant has no local
     * file, the title falls back to the first login's name, or to first-run Setting when there are
     * no logins. It then parses the latest z-report XML and shows it in a new Chiusure fragment,
     * unless chiusure is already visible.
     */
    public void Load_Chiusure() {
        setCurrTab(2);
        String nome_ristorante = this.TitoloBar.getText().toString();
        OperazioniFile op = new OperazioniFile();
        if (!op.ExistRestaurantFile(nome_ristorante)) {
            if (multiLogins != null && multiLogins.size() != 0) {
                TitoloBar.setText(multiLogins.get(0).getRistorante());
            } else {
                Intent i = new Intent(getApplicationContext(), Setting.class);
                i.putExtra("Control_Activity", PRIMO_AVVIO);
                startActivity(i);
                finish();

            }
        }
        if (!(manager.findFragmentByTag("chiusure") != null && manager
                .findFragmentByTag("chiusure").isVisible())) {
            Parser parser = new Parser();
            // Lists the restaurant's z-report XML entries; the title is read again here because
            // the fallback above may have changed it.
            ArrayList<Element_list_zreport> dati = op.Read_xml_files_Mod(
                    TitoloBar.getText().toString(), false);
            FragmentTransaction transaction = manager.beginTransaction();
            // Read_actual_xml_file chooses the entry to show from this list, and its path is then
            // parsed into Xml_File records.
            if (dati.size() > 0 && dati != null) {
                Element_list_zreport ultimo_zreport = op.Read_actual_xml_file(dati,
                        TitoloBar.getText().toString());
                String xmlpath = op.CreatePathXML(ultimo_zreport);
                ArrayList<Xml_File> xml = parser.parseXmlFile(xmlpath);
                Chiusure fragment = new Chiusure(); // apro la pagina zreport
                // principale
                args = new Bundle();
                args.putParcelableArrayList("xml", xml);
                // The subtitle joins data, z-report and pos with underscores. Example: D, 12, 3
                // gives "D_12_3". BackPressed_zreportList_zreportDetail later splits it on "_".
                args.putString("Subtitle", ultimo_zreport.getData() + "_"
                        + ultimo_zreport.getZReport() + "_" + ultimo_zreport.getPos());
                fragment.setArguments(args);
                transaction.add(R.id.fragment_container, fragment, "chiusure");

                // nascondo il fragment corrente
                if (manager.findFragmentByTag("instant_view") != null
                        && manager.findFragmentByTag("instant_view")
                        .isVisible()) {
                    // The instant view is only hidden, so it survives for later show calls; the
                    // other pages are removed.
                    transaction.hide(manager.findFragmentByTag("instant_view"));
                } else if (manager.findFragmentByTag("setup") != null
                        && manager.findFragmentByTag("setup").isVisible()) {
                    transaction.remove(manager.findFragmentByTag("setup"));
                } else if (manager.findFragmentByTag("chiusure") != null
                        && manager.findFragmentByTag("chiusure").isVisible()) {
                    transaction.remove(manager.findFragmentByTag("chiusure"));
                } else if (manager.findFragmentByTag("lista_zreport") != null
                        && manager.findFragmentByTag("lista_zreport")
                        .isVisible()) {
                    transaction.remove(manager
                            .findFragmentByTag("lista_zreport"));
                } else if (manager.findFragmentByTag("dettagli_zreport") != null
                        && manager.findFragmentByTag("dettagli_zreport")
                        .isVisible()) {
                    transaction.remove(manager
                            .findFragmentByTag("dettagli_zreport"));
                }
                transaction.addToBackStack(null);
                tabs.setVisibility(View.VISIBLE);
                actionbar_layout.setVisibility(View.VISIBLE);
                setCurrTab(2);
                transaction.commit();
            } else if (manager.findFragmentByTag("lista_zreport") != null
                    && manager.findFragmentByTag("lista_zreport").isVisible()) {
                InstantView fragment = new InstantView();
                transaction.remove(manager.findFragmentByTag("lista_zreport"));
                transaction.add(R.id.fragment_container, fragment,
                        "instant_view");
                transaction.commit();
            } else if (manager.findFragmentByTag("dettagli_zreport") != null
                    && manager.findFragmentByTag("dettagli_zreport")
                    .isVisible()) {
                InstantView fragment = new InstantView();
                transaction.remove(manager
                        .findFragmentByTag("dettagli_zreport"));
                transaction.add(R.id.fragment_container, fragment,
                        "instant_view");
                transaction.commit();
            } else
                Toast.makeText(getApplicationContext(),
                        R.string.Errore_durante_la_ricerca_dei_file_xml,
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens Setup in restaurant-choice mode, with Control_Activity set to SCELTA_RISTORANTE. It
     * hides the visible chiusure, z-report detail or list, or otherwise the instant view. The
     * transaction goes on the back stack so onBackPressed can undo it with popBackStack. The tab
     * bar is hidden until a choice or back restores it.
     */
    public void Load_Scelta_Ristorante() {
        Bundle args = new Bundle();
        args.putInt("Control_Activity",
                this.SCELTA_RISTORANTE);// SCELTA RISTORANTE
        // TAB
        Setup fragments = new Setup(); // apro la pagina di scelta del ristorante
        fragments.setArguments(args);
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentByTag("chiusure") != null
                && manager.findFragmentByTag("chiusure").isVisible()) {
            transaction.hide(manager.findFragmentByTag("chiusure"));
        } else if (manager.findFragmentByTag("dettagli_zreport") != null
                && manager.findFragmentByTag("dettagli_zreport").isVisible()) {
            transaction.hide(manager.findFragmentByTag("dettagli_zreport"));
        } else if (manager.findFragmentByTag("lista_zreport") != null
                && manager.findFragmentByTag("lista_zreport").isVisible()) {
            transaction.hide(manager.findFragmentByTag("lista_zreport"));
        } else {
            transaction.hide(manager.findFragmentByTag("instant_view"));
        }
        transaction.add(R.id.fragment_container, fragments, "scelta_ristorante");
        transaction.addToBackStack(null);
        tabs.setVisibility(View.GONE);
        transaction.commit();
    }

    /**
     * Mostra la pagina instant view del ristorante corrente.
     */
    public void Load_InstantView() {

        // Every branch checks tab 1, and every branch except the first leaves the other page by
        // removing it and showing the kept instant view.
        setCurrTab(1);
        args = new Bundle(); // variabile in cui metto i parametri
        args.putSerializable("Config", multiLogins);
        // Already on the instant view, so it refreshes. The login whose name equals the title
        // (case-sensitive here) is downloaded again, and the page reloads its info.
        if (manager.findFragmentByTag("instant_view") != null
                && manager.findFragmentByTag("instant_view").isVisible()) {
            for (int s = 0; s < multiLogins.size(); s++) {
                if (multiLogins.get(s).getRistorante()
                        .compareTo(TitoloBar.getText().toString()) == 0) {
                    Date currentDate = new Date(); // prendo la data corrente
                    String errore_chiamata_metodo_30 = "#30: "
                            + outFormat.format(currentDate)
                            + " Class: Tab host.Tab_IV Manager=instant_view Description: Update value Failed ";
                    Ftp ftp = new Ftp();

                    ftp.Dowload(multiLogins.get(s),
                            DOWNLOAD_FILE_RISTORANTE, this,
                            errore_chiamata_metodo_30);
                    break;
                }
            }
            InstantView fragment = (InstantView) manager
                    .findFragmentByTag("instant_view");
            fragment.load_info(TitoloBar.getText().toString());
        } else if (manager.findFragmentByTag("setup") != null
                && manager.findFragmentByTag("setup").isVisible()) {
            String Nome_File = null;
            setCurrTab(1);
            // Same fallback as in onBackPressed, but assigned only at the last index. Example:
            // logins [A, B] with title "x" give Nome_File "B"; title "a" gives "a".
            if (multiLogins.size() != 0) {
                for (int s = 0; s < multiLogins.size(); s++) {
                    if (multiLogins
                            .get(s)
                            .getRistorante()
                            .toLowerCase()
                            .compareTo(
                                    TitoloBar.getText().toString()
                                            .toLowerCase()) == 0) {
                        Nome_File = TitoloBar.getText().toString();
                        break;
                    } else if (s == multiLogins.size() - 1) {
                        Nome_File = multiLogins.get(multiLogins.size() - 1)
                                .getRistorante();
                    }
                }
                actionbar_layout.setVisibility(View.VISIBLE); // mostro la
                // action bar
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(manager.findFragmentByTag("setup"));
                transaction
                        .show(manager.findFragmentByTag("instant_view"));// instant
                // view
                transaction.addToBackStack(null);
                transaction.commit();
                InstantView fragment = (InstantView) manager
                        .findFragmentByTag("instant_view");
                fragment.load_info(Nome_File);
            } else {
                Intent i = new Intent(getApplicationContext(), Setting.class);
                i.putExtra("Control_Activity", PRIMO_AVVIO);
                startActivity(i);
                finish();
            }
        } else if (manager.findFragmentByTag("chiusure") != null
                && manager.findFragmentByTag("chiusure").isVisible()) {
            setCurrTab(1);
            actionbar_layout.setVisibility(View.VISIBLE); // mostro la action
            // bar
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag("chiusure"));
            transaction.show(manager.findFragmentByTag("instant_view"));// instant
            // view
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (manager.findFragmentByTag("lista_zreport") != null
                && manager.findFragmentByTag("lista_zreport").isVisible()) {
            setCurrTab(1);
            actionbar_layout.setVisibility(View.VISIBLE); // mostro la action
            // bar
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag("lista_zreport"));
            transaction.show(manager.findFragmentByTag("instant_view"));// instant
            // view
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (manager.findFragmentByTag("dettagli_zreport") != null
                && manager.findFragmentByTag("dettagli_zreport").isVisible()) {
            setCurrTab(1);
            actionbar_layout.setVisibility(View.VISIBLE); // mostro la action
            // bar
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag("dettagli_zreport"));
            transaction.show(manager.findFragmentByTag("instant_view"));// instant
            // view
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // Clears the shared bundle; the Config put into it above is not passed on anywhere in this
        // method.
        args = null;
    }

    public void Load_Setting() {
        // Value 4 matches no case in setCurrTab, so the current toggle is only unchecked before
        // Logging opens with isSettings set to true.
        setCurrTab(4);
        Intent intent = new Intent(this, Logging.class);
        intent.putExtra("isSettings",true);
        startActivity(intent);
    }

    public void Load_4CO() {
        // The URL comes from a string resource. resolveActivity avoids the
        // ActivityNotFoundException that startActivity throws when nothing can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.sito_internet_tab)));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.Errore_durante_lapertura_del_browser,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles back from the z-report list or detail. It rebuilds the XML file name and the folder
     * from the fragment's subtitle. If that file exists, the previous back-stack state is
     * restored; otherwise the closures page is rebuilt.
     */
    public void BackPressed_zreportList_zreportDetail(boolean caso_lista_zreport) {
        // Refetches the FragmentManager before the tagged lookups.
        manager = this.getFragmentManager();
        String sottotitolo;
        if (caso_lista_zreport) {
            sottotitolo = manager.findFragmentByTag("lista_zreport")
                    .getArguments().getString("sottotitolo");
        } else {
            sottotitolo = manager.findFragmentByTag("dettagli_zreport")
                    .getArguments().getString("Subtitle");
        }
        // The escaped underscore splits the same way as "_"; info[0] is the first subtitle field.
        String[] info = sottotitolo.split("\\_");
        OperazioniFile op = new OperazioniFile();
        String nome_file = op.CreateNameXml(TitoloBar.getText().toString(),
                sottotitolo);
        // The folder is named after the first four characters of info[0] with "/" turned into "_".
        // Example: "12/34/56" becomes "12_34_56", then "12_3". info[0] needs at least four
        // characters, or substring throws.
        String path = Environment.getExternalStorageDirectory()
                + "/RestaurantInstantView/" + TitoloBar.getText().toString()
                + "/" + info[0].replace("/", "_").substring(0, 4);

        if (op.ExistXmlMod(path, nome_file)) {
            manager.popBackStack();
            actionbar_layout.setVisibility(View.VISIBLE); // mostro la action
            // bar
        } else {
            // Without the file, the closures page is rebuilt from the restaurant's latest XML
            // instead.
            Load_Chiusure();
        }
    }

}
