/*
 * Shows the detail lines of one closing statistic in a monospaced text block sized to the screen
 * width. The list of Element_dettagli_chiusure and the subtitle come from the arguments on first
 * creation, or from the saved state after recreation. onActivityCreated first sizes the text view
 * with Resize, then appends every non-null text line. Tapping the subtitle replaces this fragment
 * with Lista_zreport.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

public class Dettagli_zreport extends Fragment {
    TextView sub_titolo;
    Bundle con;
    TextView testo;
    TextView titolo_bar;
    FragmentManager manager;
    ArrayList<Element_dettagli_chiusure> statistiche;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        context= container.getContext();
        View rootView = inflater.inflate(R.layout.stagione_detail, container, false);
        // evidenzio il tab
        ((TabHost) getActivity()).setCurrTab(2);
        con = getArguments();
        Typeface ANB = Typeface.createFromAsset(getActivity().getAssets(),"fonts/ARIALNB.ttf");
        // The title bar belongs to the activity layout, not to this fragment's view.
        titolo_bar=(TextView) getActivity().findViewById(R.id.titolo);
        titolo_bar.setTypeface(ANB);
        sub_titolo=(TextView) rootView.findViewById(R.id.sottotitolo);
        sub_titolo.setTypeface(ANB);
        testo =(TextView) rootView.findViewById(R.id.testo);
        manager= getFragmentManager();
        sub_titolo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // creo il fragment
                Bundle args = new Bundle();
                args.putString("sottotitolo",sub_titolo.getText().toString());
                Lista_zreport fragment = new Lista_zreport();
                fragment.setArguments(args);
                FragmentTransaction transaction = manager.beginTransaction();
                // Removal is by the "dettagli_zreport" tag, the tag Chiusure uses when it adds
                // this fragment.
                transaction.remove(manager.findFragmentByTag("dettagli_zreport"));
                transaction.add(R.id.fragment_container, fragment,"lista_zreport");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return rootView;
    }
    @Override
    public void onActivityCreated (Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        String testo_sottotitolo="";
        String testo_dettagli="";
        // A saved state takes priority over the arguments. In both branches the text is rebuilt
        // from the statistics list, and Resize runs before the lines are added.
        if (savedInstanceState!= null){
            statistiche=(ArrayList<Element_dettagli_chiusure>)savedInstanceState.getSerializable("statistiche");
            Resize();
            testo_sottotitolo=savedInstanceState.getString("Subtitle");
            if (testo_sottotitolo!=null){
                Load_Sottotitolo(testo_sottotitolo);

            }
            if (testo_dettagli!=null){
                Load_Detail(statistiche);
            }
        }
        else{
            testo_dettagli="";
            testo_sottotitolo=con.getString("Subtitle");
            statistiche=(ArrayList<Element_dettagli_chiusure>)con.getSerializable("statistiche");
            Resize();
            if (testo_sottotitolo!=null){
                Load_Sottotitolo(testo_sottotitolo);

            }
            if (testo_dettagli!=null){
                Load_Detail(statistiche);
            }
        }

    }
    /**
     * Each non-null text is appended with a newline to whatever the view already holds. Null
     * entries are skipped.
     */
    public void Load_Detail(ArrayList<Element_dettagli_chiusure> statistiche){
        for (int x=0;x<statistiche.size();x++) {
            if (statistiche.get(x).getTesto()!=null)
                testo.setText(testo.getText()+statistiche.get(x).getTesto()+"\n");
        }
    }
    public void Load_Sottotitolo(String subtitle){
        sub_titolo.setText(subtitle);
    }
    @Override
    public void onResume(){
        super.onResume();
    }

    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("statistiche",statistiche);
        outState.putString("testo", testo.getText().toString());
        outState.putString("Subtitle", sub_titolo.getText().toString());
    }

    /**
     * Width in dp is widthPixels divided by density, and one row is taken to fit one character per
     * 38 dp. For example, 1080 px at density 3.0 gives 360 dp and size 9. With densityDpi 480, the
     * integer division 480/100 gives 4, so the text size is 36 px.
     */
    public void Resize(){
            WindowManager vm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = vm.getDefaultDisplay();
            Point size_display = new Point ();
            display.getSize(size_display);
            // Ricavo la misura dello schermo in dp density pixel
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // assegno a dp la larghezza dello schermo in dp
            int dp = (int) (metrics.widthPixels/metrics.density);
            // divido per 38 per trovare il numero di caratteri, (Ho preso il TrueType Courier)
            //che riescono ad entrare in una riga con dimensione originale
            int size = dp/38;
            //moltiplicando il numero di caratteri di 'size' x la grandezza originale del carattere ottengo la grandezza adatta in px per il numero di caratteri 'size'
                    testo.setMaxWidth(dp);
                    testo.setMinWidth(dp);
                    testo.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.densityDpi / 100 * size);
            // Courier is monospaced, which keeps the columns of the detail lines aligned.
            Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/cour.ttf");
            testo.setTypeface(face, Typeface.BOLD);
    }
}
