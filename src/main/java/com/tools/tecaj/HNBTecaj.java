package com.tools.tecaj;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class HNBTecaj extends ListActivity {
	// on screen buttons/controls
	private Button mPickDate = null;

	// internal data to create/parse sent data
	Hashtable valute = null, prodajni = null, kupovni = null, srednji = null,
	jedinica = null;
	/**
	 * Set when the context menu opens and read in onContextItemSelected, which gets only the
	 * chosen item.
	 */
	String odabrana_valuta = null;

	// dialog and menu ids for constants
	static final int DATE_DIALOG_ID = 13;
	static final int ABOUT_DIALOG_ID = 14;
	static final int HELP_DIALOG_ID = 15;
	static final int CALC_MENU = 10;
	static final int HELP_MENU = 11;
	static final int ABOUT_MENU = 12;

	// current year month and day of month
	// init on create, used in dialog
	private int mYear; 
	private int mMonth;
	private int mDay;

	// listener for any date changes
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	/**
	 * Indexed by the zero-based Calendar month, so 0 is sijecanj and 4 is svibanj.
	 */
	String[] mjeseci = { "sijecanj", "veljaca", "ozujak", "travanj", "svibanj",
			"lipanj", "srpanj", "kolovoz", "rujan", "listopad", "studeni",
	"prosinac" };
		
	String tekst_pomoc = "Unesite zeljeni datum pritiskom na tipku " +
		"na vrhu ekrana.\n" +
		"Aplikacija ce ucitati i prikazati tecajnu listu koja je bila " +
		"valjana na taj dan.\n"+
		"Podaci o tecaju postoje od 01.10.1997. te je to potrebno imati " +
		"na umu kod unosa datuma.\n\n" +
		"Da bi pretvorili odredjeni iznos HRK u neku stranu valutu i " +
		"obratno koristeci tecaj odabranog dana odaberite Kalkulator " +
		"iz menija i unesite vrijednosti ili dugim pritiskom na valutu " +
		"odaberite zeljenu akciju";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the resources at this point
		setContentView(R.layout.lista);

		// capture our View elements
		mPickDate = (Button) findViewById(R.id.pickDate);

		// add a click listener to the button
		mPickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// get the current date
		final Calendar c = Calendar.getInstance();
		// The month is zero-based here and in DatePickerDialog, matching mjeseci.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// fill info label with empty lines
		String info = "\n\n\n";
		TextView lbl = (TextView) findViewById(R.id.tecajna_info);
		// Three empty lines reserve room for the three-line info text set after parsing.
		lbl.setText(info);

		// attach a context menu to the list
		ListView list = getListView();
		registerForContextMenu(list);		
		
		// default action is to update display
		updateDisplay();
	}
	
	// create the context menu for the currency actions
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 0 is the header row and gets no menu, nor does any row while another day loads.
		// valute keys equal list positions, first currency at 1, so the position looks the name up
		// directly.
		if (info.position > 0 && valute != null) {
		    // adjusting position to new currency number because of
		    // header line that is counted by ListView
		    String valuta = (String) valute.get(info.position);
		    menu.setHeaderTitle("Odaberi akciju");
		
		    // first menu group is always required
		    menu.add(0, 0, 0,"Izracunaj iz HRK u " + valuta);
		    menu.add(0, 1, 1,"Izracunaj iz " + valuta +" u HRK");
		
		    // a copy of the odabrana valute 
		    this.odabrana_valuta = valuta;
		}
	}

	// handle context menu choice
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int menuItemIndex = item.getItemId();
	
	    Intent intent = new Intent();
	    Bundle bun = new Bundle();
	
	    // set bundle stuff here
	    bun.putInt("akcija", menuItemIndex);
	    // Hashtable is Serializable, so the tables travel in the Bundle. The options menu sends
	    // the same keys, with akcija -1 and no currency.
	    bun.putSerializable("valuta", this.odabrana_valuta);
	    bun.putSerializable("prodajni", this.prodajni);
	    bun.putSerializable("kupovni", this.kupovni);
	    bun.putSerializable("srednji", this.srednji);
	    bun.putSerializable("jedinica", this.jedinica);
	    bun.putString("datum", mPickDate.getText().toString());
	
	    // send it over to secondary activity kalkulator
            intent.setClass(HNBTecaj.this, Kalkulator.class);
            intent.putExtras(bun);
            startActivity(intent);
	
	    return true;      
	}

	// update all relevant strings on updatedisplay()
	private void updateDisplay() {
		// update the ui thread
		mPickDate.setText(new StringBuilder().append(mDay).append(".").append(
				mjeseci[mMonth]).append(" ").append(mYear).append(" "));

		// in case data is already there - empty it all before
		// updating it again
		valute = null;
		prodajni = null;
		kupovni = null;
		srednji = null;
		jedinica = null;
		
		// dynamic display of headings
		setTitle("Tecaj HNB-a na dan " + mPickDate.getText().toString());

		// fetch the exchange list for the selected date in the background
		new GetHttpResponse().execute("");
	}

	// on create... here
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		MessageDlg mdlg;

		// Android calls this once per id and reuses the dialog on later showDialog calls, so the
		// picker starts on the date held when it is first shown.
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				break;
			case ABOUT_DIALOG_ID:
				mdlg = new MessageDlg(HNBTecaj.this, "Info", "Tecajna lista\n\n" + "by Ante Novak\n" + "Zagreb; HR", "OK");
				dialog = mdlg.create();
				break;
			case HELP_DIALOG_ID:
				mdlg = new MessageDlg(HNBTecaj.this, "Pomoc", tekst_pomoc, "OK");
				dialog = mdlg.create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	// menu handlers
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// recreate menu each time if necessary
		menu.clear();

		// only add kalkulator if valid data exists
		if (this.prodajni != null && this.kupovni != null && this.srednji != null
				&& this.jedinica != null) {
			menu.add(0, CALC_MENU, 0, "Kalkulator");
		}
		
		// always add these two
		menu.add(0, HELP_MENU, 0, "Pomoc");
		menu.add(0, ABOUT_MENU, 0, "O aplikaciji");
		
		return true;
	}

	// handler for selected menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;
	    switch (item.getItemId()) {
	    case CALC_MENU:
		// call kalkulator activity
		Intent intent = new Intent();
		Bundle bun = new Bundle();

		// set all bundle stuff here
		bun.putInt("akcija", -1); // always a kalkulator
		bun.putSerializable("valuta", null); // no currency info set
		bun.putSerializable("prodajni", this.prodajni);
		bun.putSerializable("kupovni", this.kupovni);
		bun.putSerializable("srednji", this.srednji);
		bun.putSerializable("jedinica", this.jedinica);
		bun.putString("datum", mPickDate.getText().toString());

		// send it over to kalkulator
		intent.setClass(HNBTecaj.this, Kalkulator.class);
		intent.putExtras(bun);
		startActivity(intent);
		break;
	    case ABOUT_MENU:
		showDialog(ABOUT_DIALOG_ID);
		break;
	    case HELP_MENU:
		showDialog(HELP_DIALOG_ID);
		break;
	    default:
		retval = false;
		break;
	    }

	    return retval;
	}
	
	// internal class used for async data fetching;
	// fetching runs on a separate thread, parsing
	// is done back on the main thread
	private class GetHttpResponse extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result = "";
			// do http call for current date
			Calendar ct = Calendar.getInstance();

			// try on current and previous 9 days
			for (int i = 0; i < 10; i++) {
				// Reads the activity's selected date. Each pass restarts from that day and steps
				// back i days, rolling over months and years as needed.
				ct.set(mYear, mMonth, mDay);
				if (i != 0) {
					ct.add(Calendar.DAY_OF_MONTH, i * -1);
				}
				int pYear = ct.get(Calendar.YEAR);
				int pMonth = ct.get(Calendar.MONTH);
				int pDay = ct.get(Calendar.DAY_OF_MONTH);
				String pd = "" + pDay;
				if (pd.length() == 1) {
					pd = "0" + pd;
				}
				String pm = "" + (1 + pMonth);
				if (pm.length() == 1) {
					pm = "0" + pm;
				}
				String py = "" + pYear;
				py = py.substring(2);
				// f + ddMMyy + .dat, with the month made 1-based and the year cut to two digits.
				String url = "http://www.hnb.hr/tecajn/f" + pd + pm + py + ".dat";
				result = tearUrl(url);
				// Replies of 10 chars or fewer, or containing "error 404", are misses; ten misses
				// return "".
				if (result.length() > 10
						&& result.indexOf("error 404") == -1) {
					break;
				} else {
					result = "";
				}
			}
			return result;
		}

		/**
		 * parseResult touches views, so it has to run here on the main thread rather than in
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(String result) {
			// finish the job in the main thread
			parseResult(result);
		}
	};

	// helper function to get the raw data from
	// the obtained url
	public String tearUrl(String httpurl) {
		String retval = "";
		BufferedReader in = null;
		try
		{	
			URL url = new URL(httpurl);
			in = new BufferedReader(
					new InputStreamReader(url.openStream()));
			String str;
			while ((str = in.readLine()) != null) {
				// Lines are rejoined with "\n" for parseResult; a failure leaves "".
				retval += str + "\n";
			}
		} catch (MalformedURLException e) {
			
		} catch (IOException e) {
			retval = "";
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return retval;
	}

	// parse and interpret the data
	void parseResult(String result) {
		String[] linije = result.split("\n");
		// Header layout: 0-3 list number, then two ddMMyyyy dates at 3-11 and 11-19.
		if (result.length() > 0 && linije.length > 0 && linije[0].length() >= 19) {
			String linija0 = linije[0];

			// prepare and set current tecajna value
			String broj_tecajnice = linija0.substring(0, 3);
			String datum_izrade = linija0.substring(3, 5) + "."
			+ linija0.substring(5, 7) + "." + linija0.substring(7, 11)
			+ ".";
			String datum_primjene = linija0.substring(11, 13) + "."
			+ linija0.substring(13, 15) + "."
			+ linija0.substring(15, 19) + ".";

			String info = "Broj: " + broj_tecajnice + "\n";
			info += "Izradjeno: " + datum_izrade + "\n";
			info += "U uporabi od: " + datum_primjene + "\n";

			TextView lbl = (TextView) findViewById(R.id.tecajna_info);
			lbl.setText(info);

			valute = new Hashtable();
			prodajni = new Hashtable();
			kupovni = new Hashtable();
			srednji = new Hashtable();
			jedinica = new Hashtable();
			
			// Row 0 of the adapter list is the header, which is why currency rows start at
			// position 1.
			ArrayList rows = new ArrayList();
			
			// make the initial row that should be displayed
			// as the header
			Map<String, Object> data = new HashMap<String, Object>();
		  data.put("line1", "VALUTA");
		  data.put("line2", "Prodajni");
		  data.put("line3", "Kupovni");
		  data.put("line4", "Srednji");
		  data.put("line5", "");
		  rows.add(data);

			for (int i = 1; i < linije.length; i++) {

				String linija_ispod = linije[i];
				// Rows shorter than 39 chars are skipped. Fields are at 0-3, 3-6, 6-9, 9-24 and
				// 24-39, with selling from 39 on.
				if (linija_ispod.length() < 39) {
					continue;
				}
				String sifra_valute = linija_ispod.substring(0, 3);
				String naziv_valute = linija_ispod.substring(3, 6);
				String jedinica_naziv = linija_ispod.substring(6, 9);
				String tecaj_kupovni = linija_ispod.substring(9, 24).replace(',',
						'.').trim();
				String tecaj_srednji = linija_ispod.substring(24, 39).replace(',',
						'.').trim();
				String tecaj_prodajni = linija_ispod.substring(39).replace(',',
						'.').trim();

				Float f_prodajni, f_kupovni, f_srednji, f_jedinica;
				try {
					f_prodajni = Float.valueOf(tecaj_prodajni);
					f_kupovni = Float.valueOf(tecaj_kupovni);
					f_srednji = Float.valueOf(tecaj_srednji);
					f_jedinica = Float.valueOf(jedinica_naziv);
				} catch (NumberFormatException e) {
					continue;
				}

				// The key is the list position this row will get, taken before the row is added.
				// onCreateContextMenu relies on it, and skipped source lines leave no gaps because
				// the key follows the list.
				valute.put(rows.size(),  naziv_valute);
				prodajni.put(naziv_valute, f_prodajni);
				kupovni.put(naziv_valute, f_kupovni);
				srednji.put(naziv_valute, f_srednji);
				jedinica.put(naziv_valute, f_jedinica);		
			  data = new HashMap<String, Object>();
			  // intValue drops the fraction for display, so unit 100.0 shows as "100".
			  int i_units = f_jedinica.intValue();
			  
			  data.put("line1", "" + i_units + " " + naziv_valute);
			  data.put("line2", f_prodajni);
			  data.put("line3", f_kupovni);
			  data.put("line4", f_srednji);
			  data.put("line5", "Sifra valute: " + sifra_valute);
			  rows.add(data);
			}

			SimpleAdapter adapter = new SimpleAdapter(this,
					rows,
					 R.layout.row,
					 new String[] { "line1", "line2", "line3", "line4", "line5" },
					 new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 } );
			this.setListAdapter(adapter);			
		} else {
			// The tables stay null here, as updateDisplay cleared them, so Kalkulator stays
			// hidden.
			String info = "NE MOGU UCITATI TECAJNU LISTU ZA ODABRANI DATUM " +
				"ILI PODACI NE POSTOJE. ";
			info +=	"Podaci o tecaju u bazi postoje za datume od " +
				"01.10.1997.";
			TextView lbl = (TextView) findViewById(R.id.tecajna_info);
			lbl.setText(info);
			
			// show an empty list
		  ArrayList rows = new ArrayList();
			SimpleAdapter adapter = new SimpleAdapter(this,
					rows,
					 R.layout.row,
					 new String[] { "line1", "line2", "line3", "line4", "line5" },
					 new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 } );
			this.setListAdapter(adapter);
		}
	}
}
