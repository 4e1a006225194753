/*
 * Plain data holder for one row of the Z-report list: report number, POS, date, restaurant name,
 * two ImageViews and a validity flag. Adapter_list_zreport reads the strings and the flag to fill
 * and configure each row.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.widget.ImageView;

public class Element_list_zreport {
    String _zreport;
    /**
     * Adapter_list_zreport reads this field directly, so it must stay visible within the package.
     */
    String _pos;
    String _data;
    String _nome_ristorante;
    ImageView _image_view_elimina;
    ImageView _image_view_scegli;
    /**
     * When false, the adapter shows the delete button for this row.
     */
    boolean _valido;
    public Element_list_zreport(String zreport, String pos, String data, String nome_ristorante, ImageView image_elimina, ImageView image_scegli, boolean valido){
        _zreport=zreport;
        _pos=pos;
        _data=data;
        _nome_ristorante=nome_ristorante;
        _image_view_elimina=image_elimina;
        _image_view_scegli=image_scegli;
        _valido=valido;
    }
    public Element_list_zreport(){

    }
    public String getZReport(){
        return _zreport;
    }
    public String getPos(){
        return _pos;
    }
    public String getData(){
        return _data;
    }
    public String getNomeRistorante(){return _nome_ristorante;}
    public ImageView getImage_View_Elimina(){return _image_view_elimina;}
    public ImageView getImage_View_Scegli(){return _image_view_scegli;}
    public boolean getValido(){return _valido;}
    public void setZReport(String zreport){
        _zreport=zreport;
    }
    public void setPos(String pos){
        _pos=pos;
    }
    public void setData(String data){
        _data=data;
    }
    public void setNomeRistorante(String nome_ristorante){_nome_ristorante=nome_ristorante;}
    public void set_image_view_elimina(ImageView image){_image_view_elimina=image;}
    public void set_image_view_scegli(ImageView image){_image_view_scegli=image;}
    public void setValido(boolean valido){_valido=valido;}
}
