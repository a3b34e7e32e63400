/*
 * Keeps home-screen widgets showing the middle rate of a currency chosen per widget. onUpdate
 * renders each widget at once when the shared DataProvider reports current data; otherwise it
 * starts a background refresh that renders afterwards. updateAppWidget is static so WidgetConfig
 * can call it after saving a choice. It reads the currency from preferences, fills three labels,
 * and makes a tap open the HNBTecaj activity.
 */
package com.tools.tecaj;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class WidgetProvider extends AppWidgetProvider {

	public static String ACTION_BUTTON_UP   = "ACTION_BUTTON_UP";
    public static String ACTION_BUTTON_DOWN   = "ACTION_BUTTON_DOWN";
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
					
		// Each widget with stale data starts its own task, so several ids trigger several
		// refreshes of the same provider.
		final int N = appWidgetIds.length;		
		Log.i("HNBTecaj", "Updating widgets " + Arrays.toString(appWidgetIds));		
		
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
            if(DataProvider.getInstance().isDataUpToDate()){
            	updateAppWidget(context, appWidgetManager, appWidgetId);
            }else{
            	GetDataFromProvider gdc = new GetDataFromProvider();
            	gdc.context=context;
            	gdc.mAppWidgetId= appWidgetId;
            	gdc.execute("");            	
            }
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId){
		SimpleDateFormat sdf=new SimpleDateFormat("hh:mm:ss");
		Intent intent = new Intent(context, HNBTecaj.class);        
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);		
		updateViews.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
		// Defaults to EUR when no currency was saved for this widget id.
		String valuta = WidgetConfig.getWidgetValuta(context, appWidgetId);
		// Null tables make get throw, and the catch then shows the currency name with NO DATA, or
		// NO NET when there is no connection. A currency missing from a loaded table does not
		// throw; it prints as null.
		try{
			Float jedinica = (Float)DataProvider.getInstance().jedinica.get(valuta);
			Float srednji  = (Float)DataProvider.getInstance().srednji.get(valuta);			
			updateViews.setTextViewText(R.id.widget1label,jedinica + " " + valuta);			
			updateViews.setTextViewText(R.id.widget2label,srednji + " HRK");
			updateViews.setTextViewText(R.id.widget3label,"Za dan: " + DataProvider.getInstance().datum_primjene);
		}catch(Exception e){
			updateViews.setTextViewText(R.id.widget1label,valuta);
			if(Tools.haveInternet(context)){
				updateViews.setTextViewText(R.id.widget2label,"NO DATA");
			}else{
				updateViews.setTextViewText(R.id.widget2label,"NO NET");
			}
		}		
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action=intent.getAction();
        if(action.equals(ACTION_BUTTON_UP)){
        	
        }
    }
	
	/**
	 * context and mAppWidgetId must be set before execute. onPostExecute runs on the UI thread and
	 * redraws the widget whether or not the refresh succeeded, leaving any failure to the catch in
	 * updateAppWidget.
	 */
	private class GetDataFromProvider extends AsyncTask<String, Void, String>{
		public int mAppWidgetId;
		public Context context;
		
		protected String doInBackground(String... params) {
			Log.d("doInBackground","enter");
			DataProvider.getInstance().updateDataSync();
			Log.d("doInBackground","exit");
			
			return "";
		}
		
		protected void onPostExecute(String result) {
			Log.d("onPostExecute","enter");
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateAppWidget(context, appWidgetManager, mAppWidgetId);
			
			Log.d("onPostExecute","exit");
		}
	}

}
