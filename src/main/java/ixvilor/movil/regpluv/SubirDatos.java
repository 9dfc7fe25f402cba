/*
 * Uploads locally stored rain-gauge readings whose status is 2 to the server and shows how many
 * are still pending. onCreate counts the pending rows for the on-screen legend. fnCargarDatos
 * opens a cursor over those rows and hands it to CargarDatos. That task posts each row as
 * name/value pairs, switches a row to status 1 once the server confirms it, and then recounts the
 * pending rows. The shared SYS_VALUES array is refilled for every row, and dbH is replaced by each
 * method that creates a helper. The options menu uploads the whole database file instead.
 */
package ixvilor.movil.regpluv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
	
	private DBHelper dbH;
	/**
	 * NUM_REG is the pending count shown in the legend; RegInsertados counts rows confirmed in the
	 * current run and is reset in onPreExecute.
	 */
	private int NUM_REG, RegInsertados = 0;
	private JSONObject res;
	private FuncionesGenerales func;
	/**
	 * Value j in SYS_VALUES is posted under the name SYS_FIELDS[j], so the two arrays are read in
	 * step.
	 */
	private String[] SYS_FIELDS, SYS_VALUES;
	
	int delay = 40;
	int maxBarValue = 200;
	int typeBar=1;
	
	TextView lblConteo;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sd);
		
		setDefaults();
	    func = new FuncionesGenerales(getApplicationContext());
	    
	    // Status 2 marks a row not yet uploaded, and a confirmed upload sets it to 1.
	    NUM_REG = getNumRegistrosPorStatus(2);
	    
	    updateLegend();
	}
	
	public void fnCargarDatos(View view){
		if(func.isOnline()){
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		    SQLiteDatabase bd = dbH.getReadableDatabase(); 	    
		    
		    String qry;
		    qry = "SELECT ";
		    qry += "id,";
		    qry += "imei,";
		    qry += "fecha,";
		    qry += "fechaHora,";
		    qry += "lon,";
		    qry += "lat,";
		    qry += "accuracy,";
		    qry += "updated,";
		    qry += "status,";
		    qry += "id_pluv,";
		    qry += "valor ";
		    qry += " FROM puntos";
		    // The column order must match the order of SYS_FIELDS, because doInBackground reads
		    // columns by position 0 to 10 and pairs each one with the field at the same index.
		    qry += " WHERE status = 2";
		    
		    Cursor c = bd.rawQuery(qry, null);
		     
		    maxBarValue = NUM_REG;
		    // moveToFirst leaves the cursor on the first row, which the do-while in doInBackground
		    // reads before its first moveToNext. An empty result closes the cursor and alerts
		    // instead of starting the task.
		    if (c.moveToFirst()) {
		    	new CargarDatos().execute(c);
		    } else{
		        c.close();
		        func.alert("No se encontraron datos para subir");
		    }
		} else{
			func.alert("No hay conexi\u00f3n a internet, favor de revisar configuraci\u00f3n");
		}
	}
	
	/**
	 * Returns the COUNT for the given status, or 0 if no row comes back, using its own readable
	 * database that it closes before returning.
	 */
	public int getNumRegistrosPorStatus(int status){
	    String qry = "SELECT COUNT(id) from puntos Where Status = " + status; 
	    int num;
	    dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	    SQLiteDatabase bd = dbH.getReadableDatabase(); 
	    
	    Cursor c = bd.rawQuery(qry, null);
	     
	    if (c.moveToFirst()) {
	        num = c.getInt(0);
	    } else{
	    	num = 0;
	    }	
	    c.close();
	    bd.close();
	    return num;
	}

	public void setDefaults(){
		int i;
		
		// The array is sized by SYS_PARAM_NUMBER but the loop runs over SYS_FIELDS.length, so the
		// field list must not be longer than SYS_PARAM_NUMBER.
		SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
	    
	    SYS_FIELDS = Constants.SYS_FIELDS;
	    for(i = 0; i<Constants.SYS_FIELDS.length;i++ ){
	    	SYS_VALUES[i] = "";
	    }
	    
	}
	
	public void updateLegend(){
		lblConteo = (TextView) findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
	}
	/**
	 * Metodo que sirve para cargar los datos hacia un servidor web, y suba los registros
	 * cuyo status sea 2, y que actualice el status del registro después
	 * de que se haya cargado en el servidor correctamente
	 *
	 */
	private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
		Cursor c;
		/**
		 * The count is taken when the task is constructed and becomes the dialog maximum; each
		 * confirmed row adds 1 to the progress.
		 */
		int MAX_VAL = getNumRegistrosPorStatus(2);
		ProgressDialog dialog;
	    
		@Override
	    protected void onPreExecute() {
			RegInsertados = 0;
			//muestra el progres dialog con el numero de registros
	        dialog = new ProgressDialog(SubirDatos.this);
	        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialog.setMax(MAX_VAL);
	        dialog.show();
	        
	        super.onPreExecute();
	    }
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
	    	//actualiza el progressdialog
	    	dialog.incrementProgressBy(values[0]);
	        super.onProgressUpdate(values);
	    }
		
		@Override
		protected void onPostExecute(String result) {
			//cuando termina muestra el numero de registros insertados y actualiza
			//la leyenda de la pantalla con el numero de registros que siguen sin insertar
			func.alert(RegInsertados + " Registros insertados correctamente");
			// Recounting gives the rows still at status 2, e.g. 10 pending with 7 confirmed leaves
			// a legend of 3.
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Cursor... cursores) {
			//obtiene el cursor que contiene todos los datos
			c = cursores[0];
			int i, j;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			do {
				//llena el arreglo con los datos
				params.clear();
				i = 0;
				// Indices 0 to 10 follow the query columns with a typed getter for each, so
				// SYS_PARAM_NUMBER must be at least 11 for the loop below to send them all.
				SYS_VALUES[i] = "" + c.getLong(i);
				i++;
				SYS_VALUES[i] = "" + c.getString(i);
				i++;
				SYS_VALUES[i] = "" + c.getString(i);
				i++;
				SYS_VALUES[i] = "" + c.getString(i);
				i++;
				SYS_VALUES[i] = "" + c.getDouble(i); //lon
				i++;
				SYS_VALUES[i] = "" + c.getDouble(i); //lat
				i++;
				SYS_VALUES[i] = "" + c.getFloat(i);
				i++;
				SYS_VALUES[i] = "" + c.getString(i); //updated
				i++;
				SYS_VALUES[i] = "" + c.getInt(i); //status
				i++;
				SYS_VALUES[i] = "" + c.getInt(i);//id_pluv
				i++;
				SYS_VALUES[i] = "" + c.getFloat(i);//valor
				i++;
				
				//crea el arreglo con los datos en formato nombre_campo=valor_campo
				for(j = 0; j<Constants.SYS_PARAM_NUMBER;j++ ){
			    	params.add(new BasicNameValuePair(SYS_FIELDS[j], SYS_VALUES[j]));
			    }
				
				try{
					

					//agrega el parametro del id_bd_cel para controlar el status del registro
					params.add(new BasicNameValuePair("id_bd_cel", SYS_VALUES[Arrays.asList(SYS_FIELDS).indexOf("id")]));
					
					res=null;
					
					// verifica si hay conexion a internet y si es asi ejecuta el post con los datos
				    if(func.isOnline()){
				    	try {
							res = func.getJSONFromUrl(Constants.SYS_URL, params);
							//comprueba si ha sido insertado para despues hacer la modificacion del status
							if(res != null && (res.has("success") && !res.isNull("success"))){
								// Only a reply with success 1 and msg "Insertado" marks the row.
								// Any other reply leaves it at status 2 and uncounted.
								if (res.getInt("success") == 1 && (res.has("msg") && !res.isNull("msg")) && res.getString("msg").compareTo("Insertado") == 0) {
									List<NameValuePair> valores = new ArrayList<NameValuePair>();
									valores.add(new BasicNameValuePair("status", 1 + ""));
																			
									// Progress and RegInsertados advance only when the local
									// update succeeds, so the final count equals the rows switched
									// to status 1.
									if(dbH.modificar((int)c.getLong(0), valores)){
										//muestra qie el registro ha sido leido y un total del numero de registros 
										//insertados
										publishProgress(1);
										RegInsertados ++;
									}
							    }
							}
						} catch (JSONException e) {
							e.printStackTrace();
							//si hubo un error se actualiza el status a error para volver a subirlo despues
							List<NameValuePair> valores = new ArrayList<NameValuePair>();
							valores.add(new BasicNameValuePair("status", 2 + ""));
																	
							if(dbH.modificar((int)c.getLong(0), valores)){
								func.alert("Hubo un error al subir los datos, intente de nuevo...");
								dialog.dismiss();
							}
						}
			    	} 
				} catch (Exception e){
					e.printStackTrace();

					// Writing status 2 keeps the row in the next upload's selection. After the
					// alert and dismiss, the loop still continues with the next row.
					List<NameValuePair> valores = new ArrayList<NameValuePair>();
					valores.add(new BasicNameValuePair("status", 2 + ""));
															
					if(dbH.modificar((int)c.getLong(0), valores)){
						func.alert("Hubo un error al subir los datos, intente de nuevo...");
						dialog.dismiss();
					}
				}  
				
			} while(c.moveToNext());
			
			//oculta el progressdialog
			dialog.dismiss();
			
			//cierra el cursor
			if(!c.isClosed()){
				// The cursor is closed once the loop has passed its last row.
				c.close();
			}
			return null;
		}
	    
	 }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sd_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
		//obtiene el numero imei del celular
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		
        // A handled item returns true, and any other item is passed on to the superclass.
        switch(item.getItemId()){
			
			case R.id.optSubirArchivo:
				//obtiene la base de datos
				dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			    SQLiteDatabase bd = dbH.getReadableDatabase(); 
			    // The path of the SQLite file is uploaded whole together with the device id. The
			    // returned boolean only chooses which alert appears.
			    String f = bd.getPath();
			    
			    //sube la base de datos a un servidor
				if(func.subirArchivo(f, telephonyManager.getDeviceId().toString())){
				    func.alert("Archivo subido correctamente.");
				} else{
					func.alert("Hubo un error al subir el archivo.");
				}
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
        	}
        	return result;
        }

	
	
}
