package com.tools.tecaj;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Configuration screen shown when a widget is placed. It stores the chosen currency under that
 * widget's id.
 */
public class WidgetConfig extends Activity {
	Button configOkButton;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Spinner valuta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// check internet connection
		if(Tools.haveInternet(WidgetConfig.this)){
		}else{
			Toast.makeText(WidgetConfig.this,"NEMA INTERNETA !!!",Toast.LENGTH_LONG).show();
			// finish() only schedules closing, so the rest of onCreate still runs.
			finish();
		}
		
		// Set the view layout resource to use.
		setContentView(R.layout.config);
		
		// Find the Save button
		configOkButton = (Button)findViewById(R.id.okconfig);
		configOkButton.setOnClickListener(configOkButtonOnClickListener);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}	
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}else{
			 valuta = (Spinner) findViewById(R.id.valuta);
			 // Stale data is refreshed in the background, and the list is filled once the refresh
			 // has loaded it.
			 if(DataProvider.getInstance().isDataUpToDate()){
				 fillValutaList();
			 }else{
				 new GetDataFromProvider().execute("");		 
			 }
		}
	}
	
	private void fillValutaList(){
		// Unlike the calculator, there is no HRK entry here. The list holds only the keys of
		// jedinica, in HashMap order.
		String[] polje_valuta = new String[DataProvider.getInstance().jedinica.size()];
		
        Set set = DataProvider.getInstance().jedinica.entrySet();
        Iterator i = set.iterator();
        int brojac=0;
        while(i.hasNext()){
             Map.Entry me = (Map.Entry)i.next();
             polje_valuta[brojac++]=(String)me.getKey();
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,polje_valuta);
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ); //rozbijanje na linije idu druge linije
        valuta.setAdapter(adapter);
	}
	
	private View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			final Context context = WidgetConfig.this;

			// Returns null when the list is empty, and that null is stored as the widget's
			// currency.
			String widget_valuta = (String)valuta.getSelectedItem();
			
			//save data for widget
			SharedPreferences prefs = context.getSharedPreferences("HNBTecaj",Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = prefs.edit();
		    // The widget id in the key gives each widget instance its own currency.
		    // getWidgetValuta reads the same key.
		    edit.putString("Widget_Valuta_" + mAppWidgetId, widget_valuta);
		    edit.commit();
		    Log.d("save=","Widget_Valuta_" + mAppWidgetId + "=" + widget_valuta);

			// It is the responsibility of the configuration activity to update the app widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			WidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}

	};

	static String getWidgetValuta(Context context, int appWidgetId) {
			SharedPreferences prefs = context.getSharedPreferences("HNBTecaj", Context.MODE_PRIVATE);
		    // EUR is the default when nothing was saved for this widget id.
		    String widget_valuta = prefs.getString("Widget_Valuta_" + appWidgetId, "EUR");
		    Log.d("load=","Widget_Valuta_" + appWidgetId + "=" + widget_valuta);
            return widget_valuta;
    }
	
	private class GetDataFromProvider extends AsyncTask<String, Void, String>{
		protected String doInBackground(String... params) {
			// Runs off the UI thread because the update is synchronous. onPostExecute runs on the
			// UI thread, so it can fill the spinner.
			DataProvider.getInstance().updateDataSync();
			return "";
		}
		
		protected void onPostExecute(String result) {
			// a failed load leaves the tables null and the list empty
			if(DataProvider.getInstance().isDataUpToDate()){
				fillValutaList();
			}
		}
	}
	
}
