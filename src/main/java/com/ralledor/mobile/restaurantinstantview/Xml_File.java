/*
 * Parcelable holder for a statistic's name, its total as text and a list of
 * Element_dettagli_chiusure rows. writeToParcel writes name, total, then the list, and the Parcel
 * constructor reads them back in that same order, so the two must change together. CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class Xml_File implements Parcelable{
	
	private String _nome_statistica=null;
	private String _totale = null;
	/**
	 * Initialized at declaration so the Parcel constructor has a non-null list for readTypedList
	 * to fill.
	 */
	private ArrayList<Element_dettagli_chiusure> _stats = new ArrayList<Element_dettagli_chiusure>();
	
	
	Xml_File(){
		_stats = new ArrayList<Element_dettagli_chiusure>();
	}
	
	public Xml_File(Parcel in){
		this._nome_statistica = in.readString();
		this._totale = in.readString();
		// Reads items into the existing list through the element type's CREATOR.
		in.readTypedList(_stats, Element_dettagli_chiusure.CREATOR);	
	}
	 
	@Override
	public int describeContents() {
		 return 0;
	}
	 
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(this._nome_statistica);
		dest.writeString(this._totale);
		dest.writeTypedList(_stats);
	}
	
	public static final Parcelable.Creator<Xml_File> CREATOR = new Parcelable.Creator<Xml_File>() {
			public Xml_File createFromParcel(Parcel in) {
			    return new Xml_File(in);
			}
			
			public Xml_File[] newArray(int size) {
			    return new Xml_File[size];
			}
	};
	
	public String getNomeStatistica() {
		return _nome_statistica;
	}
	
	public void setNomeStatistica(String nome_statistica) {
		this._nome_statistica = nome_statistica;
	}
	
	public ArrayList<Element_dettagli_chiusure> getStatistiche() {
		return _stats;
	}
	
	public void setStatistiche(ArrayList<Element_dettagli_chiusure> statistica) {
		// Stores the given reference, replacing the list created at construction.
		this._stats = statistica;
	}
	
	public String getTotale() {
		return _totale;
	}
	
	public void setTotale(String totale) {
		this._totale = totale;
	}
	
}
