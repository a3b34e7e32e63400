package com.tools.tecaj;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;

//
//	Creation/Use Case for this class:
//	
//	DataProvider dp_instance = DataProvider.getInstance();
//	if (!dp_instance.updateData()) {
//		updateCustomLogic();
//	} else {
//		// dp_instance.valute[0..N] now has a valid listing...
//		customLogic();
//	}
//	
//	void updateCustomLogic() {
//		do something, (sleep, retry, call return function, etc.) then call : dp_instance.updateData();
//	}
//	
//	void customLogic() {
//		// calculators or whatever...
//	}
//

public class DataProvider {
	// private-variable declarations
	private static DataProvider dp_instance = null;
	private int mYear=0;
	private int mMonth=0;
	private int mDay=0;

	// part. 1 - public class memebers
	public Hashtable valute = null;
	public Hashtable prodajni = null;
	public Hashtable kupovni = null;
	public Hashtable srednji = null;
	public Hashtable jedinica = null;
	public String broj_tecajnice = "";
	public String datum_izrade = "";
	public String datum_primjene = "";

	// no-op method named like the class (not a constructor)
	public void DataProvider() {
	}
	
	// static method that should always be called to get the instance of the class
	public static DataProvider getInstance() {
		if (dp_instance == null) 
			dp_instance = new DataProvider(); 
		
		return dp_instance;
	}
	
	// is there any need to update data in this instance
	public boolean isDataUpToDate() {
		// todo: check if date are on/off days and match data with logic
		
		boolean retval = false;
		// Up to date only when the last fetch was today and all five tables are filled. The tables
		// are null while a fetch is pending, and the date is zeroed after a failed parse, so both
		// cases report false.
		Calendar c = Calendar.getInstance();
		
		// first check if date of last fetch is same
		if (mYear == c.get(Calendar.YEAR) && 
			mMonth == c.get(Calendar.MONTH) &&
			mDay == c.get(Calendar.DAY_OF_MONTH)) 
		{
			// dates are OK, now make sure data is still there
			if (valute != null && 
				prodajni != null &&
				kupovni != null &&
				srednji != null &&
				jedinica != null) 
			{
				retval = true;
			}
		}
		
		return retval;
	}

	// call just before reading data
	public boolean updateData() {
		// Returns true only when the tables can be read now. False means a background fetch was
		// started; the tables stay null until onPostExecute parses the result on the main thread,
		// so callers must check again later.
		boolean retval = true;
		Calendar c = Calendar.getInstance();
					
		// only attempt to fetch data if needed
		if (!isDataUpToDate()) {
			// The date is stored before fetching because the background loop reads these fields as
			// its starting day.
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			
			// allow cleanup logic to be called before fetching data
			valute = null;
			prodajni = null;
			kupovni = null;
			srednji = null;
			jedinica = null;
			
			// can cause problems if repeated accross application
			// since this async execution is meant just for 1 quick thing
			// but, it works for this exact purpose
			new GetHttpResponse().execute("");
			
			// new instance called?
			retval = false;
		}
		
		return retval;
	}

	// helper class for async fetching of webcontent/data
	private class GetHttpResponse extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls) {
			String result = "";
			// do http call for current date
			Calendar ct = Calendar.getInstance();

			// try on current and previous 9 days
			for (int i=0; i<10; i++) {
				// Reset to the starting day on every pass so the offset is i days back from it,
				// not cumulative. add rolls over month and year, so day 3 minus 5 days lands in
				// the previous month.
				ct.set(mYear, mMonth, mDay);
				if (i != 0) {
					ct.add(Calendar.DAY_OF_MONTH, i * -1);
				}
				int pYear = ct.get(Calendar.YEAR);
				int pMonth = ct.get(Calendar.MONTH);
				int pDay = ct.get(Calendar.DAY_OF_MONTH);
				// The file name is f + ddMMyy + .dat. Day 5 and month index 2 give "05" and "03",
				// and a four-digit year keeps only its last two digits.
				String pd = "" + pDay;
				if (pd.length() == 1) {
					pd = "0" + pd;
				}
				String pm = "" + (1+pMonth);
				if (pm.length() == 1) {
					pm = "0" + pm;
				}
				String py = "" + pYear;
				py = py.substring(2);
				String url = "http://www.hnb.hr/tecajn/f" + pd + pm + py + ".dat";
				// tearUrl returns "" on any failure. A reply of 10 chars or fewer, or one
				// containing "error 404", counts as a miss. After ten misses the result is "" and
				// parseResult clears everything.
				result=tearUrl(url);
				
				if (result.length() > 10
						&& result.indexOf("error 404") == -1) {
					break;
				} else {
					result = "";
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// finish the job in the main thread
			parseResult(result);
		}
	}
	
	// blocking version of the same function
	public synchronized void updateDataSync() {
		// Same search as updateData, but it runs on the calling thread and blocks for up to ten
		// network reads. synchronized makes concurrent callers wait their turn.
		try {
			// only attempt to fetch data if needed
			if (!isDataUpToDate()) {
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
	
				// allow cleanup logic to be called before fetching data
				valute = null;
				prodajni = null;
				kupovni = null;
				srednji = null;
				jedinica = null;
	
				String result = "";
	
				// do http call for current date
				Calendar ct = Calendar.getInstance();
	
				// try on current and previous 9 days
				for (int i = 0; i < 10; i++) {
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
				    String url = "http://www.hnb.hr/tecajn/f" + pd + pm
					    + py + ".dat";
				    Log.d("tear=", url);
				    result = tearUrl(url);
				    if (result.length() > 10
					    && result.indexOf("error 404") == -1) {
					break;
				    } else {
					result = "";
				    }
				}
				Log.d("result=", result);
				parseResult(result);
			}
		} catch (Exception e) {
		    // Any exception is logged and swallowed; the fields keep whatever state they had
		    // reached.
		    Log.d("13", "" + e);
		}
	}
	
	// helper function to get raw web data
	private String tearUrl(String httpurl) {
		// I/O and URL errors are swallowed, so the result is "" after any error. Lines are
		// rejoined with "\n" so parseResult can split them.
		String retval = "";
		BufferedReader in = null;
		try
		{	
			URL url = new URL(httpurl);
			in = new BufferedReader(
			new InputStreamReader(url.openStream()));
			
			String str;
			while ((str = in.readLine()) != null) {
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

	// parse the raw data into the basic values, loads the instance variables
	private void parseResult(String result) {
		String[] linije = result.split("\n");
		// The header line needs 19 chars: 0-3 list number, 3-11 creation date and 11-19
		// application date, each ddMMyyyy rewritten as dd.MM.yyyy.
		if (result.length() > 0 && linije.length > 0 && linije[0].length() >= 19) {
			String linija0 = linije[0];

			// prepare and set current tecajna value
			broj_tecajnice = linija0.substring(0, 3);
			datum_izrade = linija0.substring(3, 5) + "."
					+ linija0.substring(5, 7) + "." + linija0.substring(7, 11)
					+ ".";
			datum_primjene = linija0.substring(11, 13) + "."
					+ linija0.substring(13, 15) + "."
					+ linija0.substring(15, 19) + ".";

			valute = new Hashtable();
			prodajni = new Hashtable();
			kupovni = new Hashtable();
			srednji = new Hashtable();
			jedinica = new Hashtable();

			for (int i = 1; i < linije.length; i++) {
				String linija_ispod = linije[i];
				// Rows need at least 39 chars: code 0-3, name 3-6, unit 6-9, buying 9-24, middle
				// 24-39, selling from 39 on. A row of exactly 39 leaves selling empty and is
				// dropped by the parse below.
				if (linija_ispod.length() < 39) {
					continue;
				}
				String sifra_valute = linija_ispod.substring(0, 3);
				String naziv_valute = linija_ispod.substring(3, 6);
				String jedinica_naziv = linija_ispod.substring(6, 9);
				// Decimal commas become dots so Float.valueOf accepts them; unit "100" parses as
				// 100.0.
				String tecaj_kupovni = linija_ispod.substring(9, 24).replace(',', '.').trim();
				String tecaj_srednji = linija_ispod.substring(24, 39).replace(',', '.').trim();
				String tecaj_prodajni = linija_ispod.substring(39).replace(',', '.').trim();

				Float f_prodajni, f_kupovni, f_srednji, f_jedinica;
				try {
					f_prodajni = Float.valueOf(tecaj_prodajni);
					f_kupovni = Float.valueOf(tecaj_kupovni);
					f_srednji = Float.valueOf(tecaj_srednji);
					f_jedinica = Float.valueOf(jedinica_naziv);
				} catch (NumberFormatException e) {
					// Any unparsable field drops the whole row, leaving a gap in valute's keys.
					continue;
				}

				// valute is keyed by the source line index, while the other tables use the
				// currency name, so a repeated name overwrites the earlier row's values.
				valute.put(i, naziv_valute);
				prodajni.put(naziv_valute, f_prodajni);
				kupovni.put(naziv_valute, f_kupovni);
				srednji.put(naziv_valute, f_srednji);
				jedinica.put(naziv_valute, f_jedinica);
			}
			
			// todo - make a more meaningful check
		} 
		else {
			// Zeroing the date never matches today, so the next update retries.
			mDay = mMonth = mYear = 0;
			
			// force cleanup
			// null it all
			valute = null;
			prodajni = null;
			kupovni = null;
			srednji = null;
			jedinica = null;			
		}
	}
}
