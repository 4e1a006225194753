/*
 * Holds one statistic line (total, text, title) and can be written to and rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor use the same field order.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.os.Parcel;
import android.os.Parcelable;

public class Element_dettagli_chiusure implements Parcelable {

    String _totale;
    String _testo;
    String _titolo;

    public static final Parcelable.Creator<Element_dettagli_chiusure> CREATOR
                                                        = new Parcelable.Creator<Element_dettagli_chiusure>() {

        public Element_dettagli_chiusure createFromParcel(Parcel in) {
            return new Element_dettagli_chiusure(in);
        }

        // This overload is not part of Parcelable.Creator and returns an empty element.
        public Element_dettagli_chiusure createFromParcel() {
            return new Element_dettagli_chiusure();
        }

        @Override
        public Element_dettagli_chiusure[] newArray(int size) {
           return new Element_dettagli_chiusure[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; changing one order without the other
     * mixes up the fields.
     */
    Element_dettagli_chiusure(Parcel in){
        _totale=in.readString();
        _testo=in.readString();
        _titolo=in.readString();
    }
    Element_dettagli_chiusure(){

    }

    public void setTotale(String totale){
        _totale=totale;
    }
    public void setTesto(String testo) {
        _testo=testo;

    }
    public void setTitolo(String titolo){
        _titolo=titolo;
    }

    public String getTotale(){
        return _totale;
    }
    public String getTesto(){
        return _testo;
    }
    public String getTitolo(){
        return _titolo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_totale);
        dest.writeString(_testo);
        dest.writeString(_titolo);
    }


}
