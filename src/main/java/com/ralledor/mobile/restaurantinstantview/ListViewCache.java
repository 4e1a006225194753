/*
 * Holds one list row's view and looks up each child view only when it is first requested, then
 * returns the cached reference on later calls. An adapter that reuses a row therefore avoids
 * repeating findViewById searches.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ListViewCache {
    /**
     * Row view that every lookup searches; it is fixed at construction.
     */
    private View baseView;

    TextView _zreport;
    TextView _pos;
    TextView _data;
    TextView _nome_ristorante;
    ImageView _image_view_elimina;
    TextView _valido;
    ImageView _image_view_scegli;

    public ListViewCache(View vb)
    {
        baseView = vb;
    }

    public View getViewBase()
    {
        return baseView;
    }

    /**
     * Looks up zreport once. A null result is not cached, so the search repeats on each call until
     * the view is found; every getter below works the same way.
     */
    public TextView getZreport(int resource)
    {
        if (_zreport == null) {
            _zreport = (TextView) baseView.findViewById(R.id.zreport);
        }
        return _zreport;



    }
    public TextView getPos(int resource)
    {
        if(_pos == null){
            _pos = (TextView) baseView.findViewById(R.id.pos);
        }
        return _pos;
    }
    public TextView getData(int resource){
        if(_data==null){
            _data = (TextView)baseView.findViewById(R.id.data);
        }
        return _data;
    }
    public TextView getNomeRistorante(int resource){
        if(_nome_ristorante==null){
            _nome_ristorante = (TextView)baseView.findViewById(R.id.nome_ristorante);
        }
        return _nome_ristorante;
    }
    public ImageView getImageViewElimina(int resource){
        if(_image_view_elimina==null){
            _image_view_elimina = (ImageView)baseView.findViewById(R.id.elimina);
        }
        return _image_view_elimina;
    }
    public ImageView getImageViewScegli(int resource){
        if(_image_view_scegli== null){
            _image_view_scegli = (ImageView)baseView.findViewById(R.id.img_scelta);
        }

        return _image_view_scegli;
    }
    public TextView getValido(int resource){
        if(_valido==null){
            _valido = (TextView)baseView.findViewById(R.id.valido);
        }
        return _valido;
    }
}
