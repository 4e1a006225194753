/*
 * Binds each Z-report entry to a list row, fills its four text fields and validity flag, and
 * offers a delete button only on entries marked not valid. Rows are recycled through a
 * ListViewCache holder kept in the view's tag, so views are looked up once per inflated row. When
 * the user confirms the delete dialog, OperazioniFile.DeleteXMLFile removes the file. On success
 * the owning Lista_zreport fragment has its onResume run again; on failure only an error toast is
 * shown.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class Adapter_list_zreport extends ArrayAdapter<Element_list_zreport> {

    private int resource;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Owning list fragment, called back after a successful delete.
     */
    private Lista_zreport fragment_lista_zreport;

    /**
     * The fragment argument is cast to Lista_zreport, so passing any other Fragment type throws
     * ClassCastException at construction.
     */
    public Adapter_list_zreport(Context ctx, int resourceId,
                          List<Element_list_zreport> zreport, Fragment lista_zreport) {
        super(ctx, resourceId, zreport);
        this.resource = resourceId;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        fragment_lista_zreport=(Lista_zreport)lista_zreport;
    }

    /**
     * A new row is inflated and its holder created only when the list offers no recycled view;
     * otherwise the holder from the recycled view's tag is reused. Every field is then rewritten,
     * so nothing from the previous item stays on a recycled row.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertView_ritorno;
        ListViewCache viewCache;
        // Prende l'elemento della posizione specificato, (position)
        Element_list_zreport elemento_zreport = getItem(position);

        if (convertView == null) {
            // Inflated with a null parent, so the row's layout params from the resource root are
            // not applied against the ListView.
            convertView_ritorno = inflater.inflate(resource, null);
            viewCache = new ListViewCache(convertView_ritorno);
            convertView_ritorno.setTag(viewCache);
        } else {
            convertView_ritorno = convertView;
            viewCache =  (ListViewCache) convertView.getTag();
        }

        // riempie il campo zreport con il numero dell'elemento
        TextView zreport = viewCache.getZreport(resource);
        zreport.setText(elemento_zreport.getZReport());
        //numero POS
        TextView pos = viewCache.getPos(resource);
        pos.setText(elemento_zreport.getPos());
        //Data
        TextView data = viewCache.getData(resource);
        data.setText(elemento_zreport.getData());
        //nome ristorante
        TextView nome_ristorante = viewCache.getNomeRistorante(resource);
        nome_ristorante.setText(elemento_zreport.getNomeRistorante());
        // carica l'immagine image_view_elimina
        ImageView image_view_elimina = viewCache.getImageViewElimina(resource);
        // Both icons are reset on every bind, not only on inflation.
        image_view_elimina.setImageDrawable(context.getResources().getDrawable(R.drawable.abc_ic_clear_search_api_holo_light));
        //carica l'immagine image_view_scegli
        ImageView image_view_scegli = viewCache.getImageViewScegli(resource);
        image_view_scegli.setImageDrawable(context.getResources().getDrawable(R.drawable.abc_ic_go_search_api_holo_light));
        // controlla la validità del file
        TextView valido = viewCache.getValido(resource);
        valido.setText(String.valueOf(elemento_zreport.getValido()));
        // Visibility must be set in both branches: a recycled row may still carry the other state
        // from a different item.
        if (elemento_zreport.getValido()){
            //non mostra il pulsante elimina
            image_view_elimina.setVisibility(View.INVISIBLE);
        }
        else{
            //mostra il pulsante elimina
            image_view_elimina.setVisibility(View.VISIBLE);
        }
        // listener del pulsante elimina
        image_view_elimina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built on each click. The 'no' button only closes it.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_xml_title_alert)
                        .setMessage(R.string.delete_xml_message_alert)
                        .setPositiveButton(R.string.bottone_si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                OperazioniFile op = new OperazioniFile();
                                // The item is read again by the captured position when 'yes' is
                                // pressed. Date, Z-report number, POS and restaurant name together
                                // identify the file to delete.
                                if (op.DeleteXMLFile(getItem(position).getData(),getItem(position).getZReport(),getItem(position)._pos,getItem(position).getNomeRistorante())){
                                    Toast.makeText(context,R.string.File_cancellato,Toast.LENGTH_SHORT).show();
                                    // Running onResume on the fragment is what lets the list
                                    // reflect the deletion; the adapter itself does not remove the
                                    // item.
                                    fragment_lista_zreport.onResume();
                                }
                                else{
                                    Toast.makeText(context, R.string.Errore_riprovare_ad_eliminare_il_file,Toast.LENGTH_SHORT).show();
                                }
                            }})
                        .setNegativeButton(R.string.bottone_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // non fa nulla
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();



            }
        });
        return convertView_ritorno;
    }

}
