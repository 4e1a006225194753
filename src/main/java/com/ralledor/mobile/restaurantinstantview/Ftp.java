/*
 * Downloads a restaurant's text file, and for type 2 also an XML report, from an FTP server into
 * external storage, then broadcasts the result and logs any failure. Dowload stores the request in
 * shared fields and starts the AsyncTask held in Download_one_task. Its background step connects,
 * logs in, sets the directory and lists the names once, then hands that list to
 * download_file_restaurant and, for type 2, to Controllo_esistenza_xml_sul_server and
 * download_actual_file_xml. Each step that succeeds clears its slot in errore, and onPostExecute
 * reads that array to broadcast and report. An AsyncTask executes only once, so each Ftp object
 * can run one download.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Ftp {

    Context context;
    /**
     * One flag per step, 1 until that step succeeds and 0 after: index 0 connect, 1 login, 2
     * directory, 3 restaurant file, 4 XML report (type 2 only). Dowload sizes it by type, and both
     * the background work and onPostExecute read it.
     */
    int[] errore;
    private int tipo_download;
    /**
     * Timestamp format used in the error lines written to the report.
     */
    SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSSZ");
    Multi_Login file;
    /**
     * Set while the task runs, and only the type 1 request checks it before starting.
     */
    boolean task_occupato;
    /**
     * Text appended to the report just before the step error line when the download fails.
     */
    String errore_chiamata;


    /**
     * Download types. The public constant has the same value as RESTAURANT_FILE_E_XML, so outside
     * callers can request the file plus XML download.
     */
    final int ONLY_RESTAURANT_FILE = 1;
    final int RESTAURANT_FILE_E_XML = 2;
    public static final int DOWNLOAD_FILE_RISTORANTE_ACTUAL_XML = 2;


    public Ftp() {

    }

    /**
     * Only tipo 1 or 2 starts anything, and any other value leaves errore unset. Type 2 runs on
     * the thread pool executor and type 1 on AsyncTask's default serial executor, and type 1 is
     * skipped while task_occupato is set. The fields assigned here are read later by the task and
     * by sendMessage, so they must be set before execution starts.
     */
    public void Dowload(Multi_Login ristorante, int tipo, Context contesto, String errore_chiamata_metodo){

        context = contesto;
        file=ristorante;
        tipo_download = tipo;
        errore_chiamata=errore_chiamata_metodo;

        if (tipo_download == RESTAURANT_FILE_E_XML) {
            errore = new int[]{1, 1, 1, 1, 1};
            Download_one_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ristorante);
        } else if (tipo_download == ONLY_RESTAURANT_FILE && !task_occupato){
            errore = new int[]{1, 1, 1, 1};
            Download_one_task.execute(ristorante);
        }

    }


    /**
     * Sends a local broadcast with action ControlloFtp that carries the download type, the
     * restaurant name and esito. onPostExecute passes true whenever the restaurant file step
     * succeeded, even if the XML step failed.
     */
    private void sendMessage(boolean esito) {

        Log.d("sender", "Broadcasting FTP message");
        Intent intent = new Intent("ControlloFtp");
        intent.putExtra("Controllo_x", tipo_download);
        intent.putExtra("Ristorante", file.getRistorante());
        intent.putExtra("Controllo", esito);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    final AsyncTask<Multi_Login, Void, Boolean> Download_one_task = new AsyncTask<Multi_Login, Void, Boolean>() {


        @Override
        protected void onPreExecute() {
            task_occupato=true;
        }

        @Override
        protected Boolean doInBackground(Multi_Login... dati) {

            FTPClient ftp = new FTPClient();
            boolean esito_task = false;

            try {

                // The connect timeout is 2000 ms. A refused or timed-out connection throws
                // IOException, which is caught below and leaves every flag at 1.
                ftp.setConnectTimeout(2000);
                ftp.connect(InetAddress.getByName(dati[0].getServer()), Integer.parseInt(dati[0].getPort()));

                // A greeting reply that is not positive leaves errore[0] at 1 and skips login, and
                // the finally block still disconnects.
                if (FTPReply.isPositiveCompletion(ftp.getReplyCode())){

                    errore[0] = 0;
                    if (ftp.login(dati[0].getUsername(), dati[0].getPassword())) {
                        errore[1] = 0;
                        ftp.enterLocalPassiveMode();

                        // A directory of exactly "/" counts as already in place, so no change is
                        // requested.
                        if (dati[0].getDirectory().compareTo("/") != 0) {

                            if (ftp.changeWorkingDirectory(dati[0].getDirectory())) {
                                errore[2] = 0;
                            }

                        } else {

                            errore[2] = 0;
                        }

                        if (errore[2] == 0) {

                            // listNames returns null when the listing command fails. That counts
                            // as an empty listing, so the steps below fail and are reported.
                            String[] file_ftp = ftp.listNames();
                            if (file_ftp == null)
                                file_ftp = new String[0];

                            if (tipo_download == ONLY_RESTAURANT_FILE) {

                                if (download_file_restaurant(ftp, dati[0], file_ftp))
                                    errore[3] = 0;

                            } else if (tipo_download == RESTAURANT_FILE_E_XML) {

                                if (download_file_restaurant(ftp, dati[0], file_ftp))
                                    errore[3] = 0;

                                // When the listing holds no matching XML report there is nothing
                                // to fetch, so the XML step counts as done and only the restaurant
                                // file decides the result.
                                if(Controllo_esistenza_xml_sul_server(dati[0], file_ftp)) {

                                    if (download_actual_file_xml(ftp, dati[0], file_ftp))
                                        errore[4] = 0;
                                }else{
                                    errore[4] = 0;
                                }

                            }

                        }
                        ftp.logout();
                        ftp.disconnect();
                    } else {

                        ftp.disconnect();
                    }
                }

            } catch(IOException e) {
                // Exceptions are only printed. The flags still at 1 then show how far the work
                // got.
                e.printStackTrace();
            } finally {
                try {
                    if (ftp.isConnected()) {
                        ftp.disconnect();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }


            // Success needs every flag of the chosen type to be 0. For example, type 2 with errore
            // {0,0,0,0,1} returns false even though the restaurant file arrived.
            switch (tipo_download) {

                case ONLY_RESTAURANT_FILE:
                    if (errore[0] == 0 && errore[1] == 0 && errore[2] == 0 && errore[3] == 0) {
                        esito_task = true;
                    }

                    break;

                case RESTAURANT_FILE_E_XML:

                    if (errore[0] == 0 && errore[1] == 0 && errore[2] == 0 && errore[3] == 0 && errore[4] == 0) {
                        esito_task = true;
                    }

                    break;

            }

            return esito_task;
        }


        @Override
        protected void onPostExecute(Boolean report) {

            if(errore[3]==0) sendMessage(true);
            else sendMessage(false);

            Report rp = new Report();

            String str_errore;

            // Each step runs only after the previous one succeeded, so the first flag still at 1
            // is the step that broke, and the loop stops there. For example, type 1 with {0,1,1,1}
            // writes code #06, login failed. Type 2 uses codes #09 to #13 for the same steps plus
            // the XML one.
            if (!report) {
                str_errore = "";

                Date currentDate = new Date();

                switch (tipo_download){

                    case ONLY_RESTAURANT_FILE:
                        for (int t = 0; t < errore.length; t++) {

                            if (errore[t] == 1) {
                                switch (t) {
                                    case 0:
                                        str_errore = "#05: " + outFormat.format(currentDate) + " Class: Ftp  Description: Connection Failed Restaurant: " + file.getRistorante();

                                        break;
                                    case 1:
                                        str_errore = "#06: " + outFormat.format(currentDate) + " Class: Ftp  Description: Login Failed Restaurant: " + file.getRistorante();

                                        break;
                                    case 2:
                                        str_errore = "#07: " + outFormat.format(currentDate) + " Class: Ftp  Description: Change Directory Failed Restaurant: " + file.getRistorante();

                                        break;
                                    case 3:
                                        str_errore = "#08: " + outFormat.format(currentDate) + " Class: Ftp  Description: Download File Restaurant Failed Restaurant: " + file.getRistorante();

                                        break;
                                }

                                break;
                            }
                        }

                        break;

                    case RESTAURANT_FILE_E_XML:

                        for (int t = 0; t < errore.length; t++) {

                            if (errore[t] == 1) {

                                switch (t){

                                    case 0:
                                        str_errore = "#09: " + outFormat.format(currentDate) + " Class: Ftp  Description: Connection Failed Restaurant: " + file.getRistorante();
                                        break;

                                    case 1:
                                        str_errore = "#10: " + outFormat.format(currentDate) + " Class: Ftp  Description: Login Failed Restaurant: " + file.getRistorante();
                                        break;

                                    case 2:
                                        str_errore = "#11: " + outFormat.format(currentDate) + " Class: Ftp  Description: Change Directory Failed Restaurant: " + file.getRistorante();
                                        break;

                                    case 3:
                                        str_errore = "#12: " + outFormat.format(currentDate) + " Class: Ftp  Description: Download File Restaurant Failed Restaurant: " + file.getRistorante();
                                        break;

                                    case 4:
                                        str_errore = "#13: " + outFormat.format(currentDate) + " Class: Ftp  Description: Download Recently xml file Restaurant: " + file.getRistorante();
                                        break;
                                }
                                break;
                            }
                        }

                        break;

                }

                // Both lines are appended only on failure, the caller's text first.
                rp.write_report_append(errore_chiamata);
                rp.write_report_append(str_errore);
            }

            // Cleared last, after the broadcast and the report, so a new type 1 request on this
            // object is refused until this point.
            task_occupato=false;
        }

    };



    /**
     * Writes the file to RestaurantInstantView on external storage as 4femobile_ plus the
     * lowercase restaurant name plus .txt. If that file already exists, the transfer goes to a
     * copy with 2 added before .txt. Only after a successful retrieve is the old file deleted and
     * the copy renamed over it, so a failed transfer leaves the old file in place. Returns true
     * only if a retrieve succeeded.
     */
    private boolean download_file_restaurant(FTPClient ftp, Multi_Login ristorante, String[] lista_file){

        boolean esito_download_file_ristorante = false;
        boolean controllo_file = false;
        OutputStream output = null;

        try {

            File file_output = new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() +".txt");

            //Controllo esistenza file per scrivere in un file temporaneo o direttamente nel file finale
            if (file_output.isFile() && file_output.exists()){
                output = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() + "2.txt"));
                controllo_file = true;
            }
            else{
                output = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() + ".txt"));
                controllo_file = false;
            }


            // If no listed name matches, output is opened but never written, and the finally block
            // deletes the empty file it created.
            for (int t = 0; t < lista_file.length; t++) {

                // Matches a remote name by dropping the 10-character prefix and a 4-character
                // extension and comparing the rest while ignoring case. For example,
                // 4femobile_Roma.txt gives substring(10, 14) = Roma, which matches restaurant
                // roma.
                if (lista_file[t].startsWith("4femobile_") && lista_file[t].substring(10,lista_file[t].length() -4).toLowerCase().compareTo(ristorante.getRistorante().toLowerCase())==0) {

                    // The remote path is the configured directory joined directly to the listed
                    // name, with no separator added.
                    if (ftp.retrieveFile(ristorante.getDirectory() + lista_file[t], output)) {

                        if (controllo_file){

                            //C'è un file vecchio quindi oltre a scrivere il temporaneo dobbiamo cancellare il vecchio e rinominare il temporaneo
                            File new_file = new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() +"2.txt");
                            file_output.delete();
                            new_file.renameTo(file_output);
                        }

                        output.flush();
                        output.close();
                        esito_download_file_ristorante = true;

                    } else {

                        //File non scaricato

                        if (controllo_file) {

                            //Cancello il file temporaneo perchè non lo possiamo usare
                            File download_errato = new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() +"2.txt");
                            download_errato.delete();
                        } else {

                            File download_errato = new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() +".txt");
                            download_errato.delete();
                        }

                        output.flush();
                        output.close();
                    }

                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A download that did not succeed leaves no open stream and no stray local file: the
            // temporary one when an old copy exists, else the new empty one.
            if (output != null && !esito_download_file_ristorante) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/4femobile_" + ristorante.getRistorante().toLowerCase() + (controllo_file ? "2.txt" : ".txt")).delete();
            }
        }

        return esito_download_file_ristorante;

    }

    /**
     * Fetches one XML report. It parses the matching listed names into Element_list_zreport
     * entries, lets OperazioniFile.Read_actual_xml_file pick one, and makes sure the restaurant
     * folder and the folder named by the first four characters of its date both exist. It then
     * retrieves the remote file into that folder. Returns false when no name matches, when the
     * transfer fails or when an IOException occurs.
     */
    private boolean download_actual_file_xml(FTPClient ftp, Multi_Login ristorante, String [] file_ftp){
        boolean esito_download_file_xml = false;
        OutputStream output = null;
        File file_xml = null;
        boolean dir_ristorante = true;
        boolean dir_anno = true;

        OperazioniFile op = new OperazioniFile();

        try {

            ArrayList<Element_list_zreport> lista_file_xml = new ArrayList<>();

            // Scans from the end of the listing, so entries are added in reverse listing order.
            for (int i = file_ftp.length-1; i > -1; i--){

                // This expects names shaped like "4FEReport_" + a 10-character date + "_" + a
                // 4-character z-report + "_" + a 2-character pos + "_" + the restaurant name + a
                // 4-character extension. The name starts at offset 29. Names shorter than 33
                // characters are skipped.
                if (file_ftp[i].startsWith("4FEReport_") && file_ftp[i].length() >= 33 && ristorante.getRistorante().toLowerCase().compareTo(file_ftp[i].toLowerCase().substring(29, file_ftp[i].length() -4))==0) {

                    Element_list_zreport elemento = new Element_list_zreport();
                    // Offsets follow the layout described above: date at 10 to 19, z-report at 21
                    // to 24, pos at 26 to 27, and the name from 29 up to the extension.
                    elemento.setData(file_ftp[i].substring(10,20));
                    elemento.setPos(file_ftp[i].substring(26,28));
                    elemento.setZReport(file_ftp[i].substring(21,25));
                    elemento.setNomeRistorante(file_ftp[i].substring(29, file_ftp[i].length() -4));

                    lista_file_xml.add(elemento);
                }
            }

            if(lista_file_xml.size() != 0) {

                Element_list_zreport elemento_x = op.Read_actual_xml_file(lista_file_xml,ristorante.getRistorante());

                // Creates the restaurant folder and then the date-prefix folder inside it. If the
                // restaurant folder cannot be made, dir_ristorante stays false and the ExistXmlMod
                // check below is skipped.
                File cartella_ristorante = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+elemento_x.getNomeRistorante());
                if (!cartella_ristorante.exists()) {
                    dir_ristorante = cartella_ristorante.mkdir();

                    if (dir_ristorante){

                        File cartella_anno_ristorante = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+elemento_x.getNomeRistorante() +"/"+ elemento_x.getData().substring(0,4));
                        dir_anno = cartella_anno_ristorante.mkdir();
                    }
                }

                // Checked again so that a restaurant folder that already existed still gets its
                // date-prefix folder when that folder is missing.
                File cartella_anno_ristorante = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+elemento_x.getNomeRistorante() +"/"+ elemento_x.getData().substring(0,4));
                if (!cartella_anno_ristorante.exists()){
                    dir_anno = cartella_anno_ristorante.mkdir();
                }

                if (dir_ristorante && dir_anno){

                    if(!op.ExistXmlMod(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/"+ elemento_x.getNomeRistorante() +"/"+ elemento_x.getData().substring(0,4),elemento_x.getNomeRistorante())){
                        //non esiste quel data xml --- modificare

                    }
                }

                // The local name is rebuilt from the parsed parts with an .xml extension. The
                // remote name requested next is built the same way and resolved against the
                // working directory set in doInBackground.
                file_xml = new File(Environment.getExternalStorageDirectory() +"/RestaurantInstantView/"+elemento_x.getNomeRistorante() +"/"+ elemento_x.getData().substring(0,4)+"/4FEReport_" + elemento_x.getData() + "_" + elemento_x.getZReport() + "_" + elemento_x.getPos() + "_" + elemento_x.getNomeRistorante() + ".xml");
                output = new BufferedOutputStream(new FileOutputStream(file_xml));

                if (ftp.retrieveFile("4FEReport_" + elemento_x.getData() + "_" + elemento_x.getZReport() + "_" + elemento_x.getPos() + "_" + elemento_x.getNomeRistorante() + ".xml", output )) {
                    esito_download_file_xml = true;
                    output.flush();
                    output.close();
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A transfer that did not succeed leaves no open stream and no partial xml file.
            if (output != null && !esito_download_file_xml) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file_xml.delete();
            }
        }

        return esito_download_file_xml;

    }

    /**
     * Returns true at the first listed name that starts with 4FEReport_ (case-sensitive) and ends
     * with the restaurant name plus .xml (ignoring case). An empty listing returns false.
     * doInBackground uses the result to decide whether the XML step is needed at all.
     */
    public boolean Controllo_esistenza_xml_sul_server(Multi_Login ristorante, String [] file_ftp) {
        boolean esito = false;

        for (int i = 0; file_ftp.length != i; i++) {
            // This is a looser check than the parser: a prefix plus a suffix match, which ignores
            // case as the parse in download_actual_file_xml does.
            if (file_ftp[i].startsWith("4FEReport_") && file_ftp[i].toLowerCase().endsWith(ristorante.getRistorante().toLowerCase() + ".xml")) {
                esito= true;
                break;
            }
        }
        return esito;

    }



}
