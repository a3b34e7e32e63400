/*
 * Converts an entered amount between HRK and one foreign currency, using rate tables passed in the
 * launching intent's extras. onCreate copies those extras into fields, fills the two spinners, and
 * shows instructions in the WebView. The spinners hold either HRK plus every currency in jedinica,
 * or one fixed pair. onClick reads both spinners and the amount, computes results at the selling,
 * middle and buying rates, and renders them as HTML into the same WebView.
 */
package com.tools.tecaj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Kalkulator extends Activity implements View.OnClickListener {
	String valuta;
	private WebView mWebView = null;    
	Spinner ulazna_valuta,izlazna_valuta;
	/**
	 * Rate tables keyed by currency code; onClick casts their values to Float, so each entry must
	 * map a code to a Float rate.
	 */
	Map prodajni = null;
	Map kupovni  = null;
	Map srednji  = null;
	/**
	 * Number of foreign units each rate is quoted for, e.g. 100 when a rate is per 100 units;
	 * onClick uses it as a multiplier or divisor.
	 */
	Map jedinica = null;
	EditText iznos   = null;
	/**
	 * Holds the fixed foreign currency when one is passed in; it stays null when both currencies
	 * are freely chosen.
	 */
	String[] polje_valuta_2 = null;
	String[] polje_valuta = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc);
        
        Bundle bun = getIntent().getExtras(); // Keys||Values 
        // getInt yields 0 when the key is absent, so a missing extra selects the HRK-to-currency
        // direction.
        int  akcija= bun.getInt("akcija");	// 0=kune u valutu 1=valuta u kune	
        valuta=(String)bun.getSerializable("valuta");
        prodajni=(Map)bun.getSerializable("prodajni");
        kupovni= (Map)bun.getSerializable("kupovni");
        srednji= (Map)bun.getSerializable("srednji");
        jedinica=(Map)bun.getSerializable("jedinica");
        String datum =bun.getString("datum");
        setTitle("Izracun prema tecaju na dan " + datum);

        ulazna_valuta = (Spinner) findViewById(R.id.ulazna_valuta);
        izlazna_valuta = (Spinner) findViewById(R.id.izlazna_valuta);
        
        // Without a fixed currency, both spinners list HRK first, then each key of jedinica in
        // that map's iteration order; the array is one larger to hold the HRK slot.
        if(valuta==null){
	        polje_valuta=new String[jedinica.size()+1];
	        int brojac=0;
	        polje_valuta[brojac++]="HRK";
	        Set set = jedinica.entrySet();
	        Iterator i = set.iterator();
	        while(i.hasNext()){
	             Map.Entry me = (Map.Entry)i.next();
	             polje_valuta[brojac++]=(String)me.getKey();
	             
	       	 }
	        // One adapter is shared by both spinners, so they offer identical choices and either
	        // side may be HRK.
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, polje_valuta);
	    	adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ); //rozbijanje na linije idu druge linije
	        ulazna_valuta.setAdapter(adapter);
	        izlazna_valuta.setAdapter(adapter);
        }else{
	        // With a fixed currency, each spinner gets a one-item list, so the direction is set by
	        // akcija rather than by the user.
	        polje_valuta=new String[1];
	        polje_valuta_2=new String[1];
	        polje_valuta[0]="HRK";
	        polje_valuta_2[0]=valuta;
	        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, polje_valuta);
	        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, polje_valuta_2);
	        adapter1.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ); //rozbijanje na linije idu druge linije
	        adapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ); //rozbijanje na linije idu druge linije
	        // akcija 0 converts HRK into valuta; any other value converts valuta into HRK.
	        if(akcija==0){
	        	ulazna_valuta.setAdapter(adapter1);
	        	izlazna_valuta.setAdapter(adapter2);
	        }else{
	        	ulazna_valuta.setAdapter(adapter2);
	        	izlazna_valuta.setAdapter(adapter1);
	        }
        }
        
        findViewById(R.id.ok).setOnClickListener(this);
        iznos=(EditText)findViewById(R.id.ulazni_iznos);        
        
        mWebView = (WebView) findViewById(R.id.webview);             
        String html= "<html><body bgcolor=black><font size=+1 color=yellow>";
			
        html = html +"<br><br>";
        html = html +"<center>Unesite iznos i odaberite valutu iz koje ili u koju zelite pretvoriti uneseni iznos.<br>";
        html = html +"Kod izracuna ce biti koristena tecajna lista HNB-a koja je vrijedila na dan "+datum+"</center><br>";
        
        html = html + "</font></body></html>";
        // Shows the instruction page; onClick later replaces it with the result page.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html","utf-8","");

    }
    
    protected void onStop() {
		super.onStop();
	}

	/**
	 * Converts only when exactly one side is HRK; both HRK or neither HRK shows a message instead
	 * of numbers. Any exception in the try, such as a non-numeric amount rejected by Float.valueOf
	 * or a missing rate that cannot be unboxed, becomes a generic error text.
	 */
	@Override
	public void onClick(View v) {
		// poziva se nakon sto korisnik pritisne gumb
		switch (v.getId()) {
			case R.id.ok:
				String html= "<html><body bgcolor=black><font size=+1 color=yellow>";			
				try{
					String iz_valute=(String)ulazna_valuta.getSelectedItem();
					String u_valutu =(String)izlazna_valuta.getSelectedItem();
					float pocetni_iznos=Float.valueOf(iznos.getText().toString());
					
					if(iz_valute.compareTo("HRK")==0 && u_valutu.compareTo("HRK")==0){
						html = html + "Barem jedna valuta mora biti razlicita od HRK";
					}else
						if(iz_valute.compareTo("HRK")==0){
							// HRK to foreign is amount × unit / rate. Example: unit 100, rate 13.0
							// and 26 HRK give 100×26/13 = 200 units. A zero rate gives Infinity,
							// because float division does not throw.
							Float prod=(Float)prodajni.get(u_valutu);
					        Float kup =(Float)kupovni.get(u_valutu);
					        Float sred=(Float)srednji.get(u_valutu);
					        Float unit=(Float)jedinica.get(u_valutu);
					        html = html + pocetni_iznos + " "+iz_valute+"<br><br>";
					        html= html + "Po prodajnom "+  ((unit*pocetni_iznos)/prod) +" "+u_valutu+"<br>";
					        html= html + "Po srednjem "+  ((unit*pocetni_iznos)/sred) +" "+u_valutu+"<br>";
					        html= html + "Po kupovnom "+  ((unit*pocetni_iznos)/kup) +" "+u_valutu+"<br>";
						}else					
							if(u_valutu.compareTo("HRK")==0){
								// Foreign to HRK is rate × amount / unit. Example: rate 7.5, unit
								// 1 and 20 units give 150 HRK.
								Float prod=(Float)prodajni.get(iz_valute);
						        Float kup =(Float)kupovni.get(iz_valute);
						        Float sred=(Float)srednji.get(iz_valute);
						        Float unit=(Float)jedinica.get(iz_valute);
						        html = html + pocetni_iznos + " "+iz_valute+"<br><br>";
						        html= html + "Po prodajnom "+  (prod*pocetni_iznos)/unit +" "+u_valutu+"<br>";
						        html= html + "Po srednjem "+   (sred*pocetni_iznos)/unit +" "+u_valutu+"<br>";
						        html= html + "Po kupovnom "+   (kup*pocetni_iznos)/unit +" "+u_valutu+"<br>";
							}else{
								html = html + "Barem jedna valuta mora biti HRK";
							}
				}catch(Exception ex){
					html = html + "Desila se greska pri izracunu. Molim provjerite unesene podatke";
				}
				// The closing tags are appended on every path, including the error messages.
				html = html + "</font></body></html>";
				    mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html","utf-8","");

				break;
	    }        
	}
}
