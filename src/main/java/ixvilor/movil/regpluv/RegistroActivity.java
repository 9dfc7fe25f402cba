/*
 * Records a reading tied to a scanned QR code and the device's GPS fix, saving it to local SQLite
 * and, when online, posting it to a server. A GPS listener writes latitude, longitude and accuracy
 * into the shared Constants.SYS_VALUES array. That array is indexed by the position of each field
 * name in Constants.SYS_FIELDS, and a QR scan fills its id_pluv slot. A repeating handler task and
 * the start button both call checkForInsert. It inserts only when the fix meets
 * Constants.MIN_ACCURACY, differs from the last saved fix, and a QR has been read. setDefaults
 * must run before any lookup by field name, because it writes the names into SYS_FIELDS and clears
 * every value.
 */
package ixvilor.movil.regpluv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends Activity{
	private DBHelper dbH;
	private updateTable updT;
	private FuncionesGenerales func;
	boolean hasAccuracy;
	boolean qrRead=false;
	/**
	 * Starts high so that, unless MIN_ACCURACY is at least 10000, checkAccuracy reports no
	 * precision until the first fix arrives.
	 */
	float accuracy=10000.0f;
	/**
	 * Shows at most five decimals, so a latitude of 19.4326077 is displayed as 19.43261.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	TextView lblNames;
	EditText txtDatos;
	Button btnStart;
	LocationManager mlocManager;
	LocationListener mlocListener;
	TextView lblInfo;
	private Handler mHandler=new Handler();
	/**
	 * Reschedules itself after each run, so checks repeat every Constants.mTimeInterval until the
	 * callback is removed in onDestroy or when GPS is disabled.
	 */
	private Runnable runnable = new Runnable() {
		public void run() 
		{
			checkForInsert();
			mHandler.postDelayed(this,Constants.mTimeInterval);
		}
	};
	/**
	 * View ids of checkboxes that habilitar toggles; the loop is skipped while this is null.
	 */
	ArrayList<Integer> checkIDS;
	ArrayList<Integer> checkCHK;
	ArrayList<Integer> checkVAL;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        // Zero minimum time and distance, so every fix the GPS provider delivers reaches the
        // listener.
        mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        
		func = new FuncionesGenerales(getApplicationContext());
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// Runs before the first post of the runnable, so field names exist before checkForInsert
		// looks them up.
		setDefaults();
		mHandler.postDelayed(runnable, Constants.mTimeInterval);
	}

	@Override
	protected void onDestroy() {
		// Stops both the listener and the loop so neither keeps touching views after the activity
		// is destroyed.
		mlocManager.removeUpdates(mlocListener);
		mHandler.removeCallbacks(runnable);
		super.onDestroy();
	}

	public void fnLeerQR(View v){
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try{
			// Throws when no app handles the scan action; the catch then alerts and opens a market
			// search for a scanner app.
			startActivityForResult(intent, 1);
		}catch (Exception e) {
			func.alert("Es necesario instalar el lector de c\u00f3digos Barcode Scanner");
			String url = "market://search?q=barcode%20scanner%20zxing%20team";
			Intent newIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
			startActivity( newIntent );
		}
	}
	/**
	 * QR Decoder
	 *
	 */

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The scan text is split on '&': part 0 is the id, part 1 is shown as Clave and part 4 as
		// Referencia. For example, "12&A7&x&y&R3" yields id 12, Clave A7 and Referencia R3.
		int posID=0;
		int posNombre=1;
		int posCampo=4;
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			try{
				// Concatenating "" turns a missing extra into the text "null" instead of throwing
				// on split.
				String  barCodeContent=contents+"";
				String Arr[] = barCodeContent.split("&");
				lblNames = (TextView)findViewById(R.id.lblNames);
				// A code with fewer than five parts throws here, before the id is stored, so
				// qrRead stays unchanged.
				String lbl="Clave: " +Arr[posNombre]+"\nReferencia: "+Arr[posCampo];
				lblNames.setText(lbl);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id_pluv")]=Arr[posID];
				qrRead=true;
				// Controls are enabled only when a QR is read and the fix is already precise
				// enough; otherwise the user is told to wait.
				if(!hasAccuracy){
					setMsg("Esperando mayor precisi" + '\u00f3' + "n GPS");
				}else{
					this.habilitar(true);
					setMsg("Listo para enviar...");
				}				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}	
	/**
	 * Funciones Generales
	 */
	public void setMsg(String msg){
		lblInfo=(TextView)findViewById(R.id.lblInfo);
		lblInfo.setText(msg);
	}
	/**
	 * Habilitar/Deshabilitar Elementos de pantalla
	 * @param ac Activar/Desactivar
	 */
	public void habilitar(boolean ac){
		if(checkIDS!=null){
			for(int i=0;i<checkIDS.size();i++){
				CheckBox chk=(CheckBox)findViewById(checkIDS.get(i).intValue());
				chk.setClickable(ac);
				chk.setEnabled(ac);
			}
		}
		btnStart=(Button)findViewById(R.id.btnStart);
		btnStart.setClickable(ac);
		btnStart.setEnabled(ac);
	}
	public void fnStart(View v){
		checkForInsert();
	}

	
	/**
	 * Builds its checks on the shared value array, so it sees whatever the listener and the last
	 * scan wrote there.
	 */
	private void checkForInsert(){
		try {	
			// Example: if MIN_ACCURACY were 10, accuracy "8.0" passes and "12.5" sends the method
			// to the waiting message.
			if(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")] != null && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")] != "" && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")] != "0"
					&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")] != null && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")] != "" && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")] != "0"
					&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")] != null && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")] != "" 
					&& Float.parseFloat(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")])<=Constants.MIN_ACCURACY
					){
				setMsg("");
				// Matching the fix saved by setLastValues means this position was already stored,
				// so no second row is written until the fix changes.
				if(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")])==Constants.lastLatitud 
						&& Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")])==Constants.lastLongitud
						&& Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")])==Constants.lastAccuracy){
					setMsg("Esperando cambios en la posici" + '\u00f3' + "n GPS...");
				}else{

					// Without a scanned id the controls are disabled even when the fix is good.
					if(qrRead && Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id_pluv")] != null && !Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id_pluv")].equals("")){
						insertaLocal();
					}else{
						setMsg("No se ha leido QR...");
						habilitar(false);
					}
				}
			}else{
				//Precision insuficiente
				setMsg("Esperando mayor precisi" +'\u00f3'+"n GPS...");
			}
		}catch(Exception ex) {
			// Any exception, such as a value that does not parse, is printed and the next
			// scheduled run tries again.
			ex.printStackTrace();
		}		
	}
	public void fnEnviar(View v){
		insertaLocal();
	}

	/**
	 * Insertar en Base de Datos Local (SQLite)
	 */
	private void insertaLocal(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		//Contruyendo Insert
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="0";
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")]=DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();				
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]="2";
		txtDatos=(EditText)findViewById(R.id.txtDatos);
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("valor")]=txtDatos.getText().toString();
		// Starts at 1, so the id slot is never sent and the database assigns the row id.
		for(int j=1;j<Constants.SYS_FIELDS.length;j++){
			params.add(new BasicNameValuePair(Constants.SYS_FIELDS[j], Constants.SYS_VALUES[j]));
		}
		try {
			// A positive row id means the local insert succeeded.
			long lastID=dbH.insertar(params);
			if(lastID>0){
				func.alert("Insertado local.");
				setMsg("Insertado local.");
				// Recorded right after the local insert, so later runs with the same fix wait
				// instead of inserting again.
				setLastValues();
				if(func.isOnline()){
					//insertar en linea
					params.add(new BasicNameValuePair("id_bd_cel", String.valueOf(lastID)));
					JSONObject res=null;
					try{
						if(func.isOnline())
							res = func.getJSONFromUrl(Constants.SYS_URL, params);
						// Only success equal to 1 together with msg exactly "Insertado" counts as
						// accepted.
						if(res!=null && res.has("success") && !res.isNull("success") && res.getInt("success")==1
								&& res.has("msg") && !res.isNull("msg") &&res.getString("msg").compareTo("Insertado")==0){
							dbH=new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
							params.clear();
							params.add(new BasicNameValuePair("status", "1"));
							if(dbH.modificar((int)lastID, params)){
								func.alert("Insertado local y en l" +'\u00ed'+"nea.");
								// The form is reset on server success and on rejection. When
								// offline or when the status update fails, the form and qrRead are
								// kept, so a later changed fix inserts another row for the same
								// QR.
								setDefaults();
								setMsg("Insertado local y en l"+'\u00ed'+"nea.");
							}else{
								func.alert("Error al actualizar status.");
								setMsg("Error al actualizar status.");
							}
						}else{
							setDefaults();
							setMsg("No se ha insertado en l"+'\u00ed'+"nea.");		
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				func.alert("Error al insertar");
				setMsg("Error al insertar");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void setLastValues(){
		// Values are parsed from the strings the listener wrote, so they must be numeric at this
		// point.
		Constants.lastLatitud=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")]);
		Constants.lastLongitud=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")]);
		Constants.lastAccuracy=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")]);
	}
	private void setDefaults(){
		int co;
		// co numbers the eleven names 0 to 10, and every name lookup in the class depends on this
		// order.
		Constants.SYS_FIELDS[co=0]="id";
		Constants.SYS_FIELDS[++co]="imei";
		Constants.SYS_FIELDS[++co]="fecha";
		Constants.SYS_FIELDS[++co]="fechaHora";
		Constants.SYS_FIELDS[++co]="lon";
		Constants.SYS_FIELDS[++co]="lat";
		Constants.SYS_FIELDS[++co]="accuracy";
		Constants.SYS_FIELDS[++co]="updated";
		Constants.SYS_FIELDS[++co]="status";
		Constants.SYS_FIELDS[++co]="id_pluv";
		Constants.SYS_FIELDS[++co]="valor";
		hasAccuracy=false;

		// Only hasAccuracy survives this call, because habilitar(false) and the message below
		// override its effect on the controls.
		checkAccuracy();
		//Limpiar Valores
		for(int i=0;i<Constants.SYS_FIELDS.length;i++){
			Constants.SYS_VALUES[i]="";
		}
		//Agregar IMEI
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Stores the device identifier, which insertaLocal sends along with every row.
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")]= telephonyManager.getDeviceId();				
		TextView txtLat=(TextView)findViewById(R.id.txtLat);
	 	TextView txtLon=(TextView)findViewById(R.id.txtLon);
	 	TextView txtAcc=(TextView)findViewById(R.id.txtPrec);
	 	txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");		
		btnStart=(Button)findViewById(R.id.btnStart);
		qrRead=false;
		this.habilitar(false);
		setMsg("Esperando lectura QR");
		lblNames = (TextView)findViewById(R.id.lblNames);
		lblNames.setText("");
		txtDatos=(EditText)findViewById(R.id.txtDatos);
		txtDatos.setText("");	
	}
	/**
	 * Menu Principal
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.optSubir:
			subirDatos();
			break;
		case R.id.optSalir:
			finish();
			// After finish, the whole process is ended instead of leaving it in the background.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	private void subirDatos(){
		Intent myIntent= new Intent(getApplicationContext(), SubirDatos.class);
		// Request code 0 keeps this launch apart from the scanner's code 1.
		startActivityForResult(myIntent,0);
	}
	/**
	 * Precision
	 */

	private void checkAccuracy(){
		btnStart=(Button)findViewById(R.id.btnStart);
		// Reads the field set by the listener, so the decision reflects the most recent fix.
		if(accuracy<=Constants.MIN_ACCURACY){
			hasAccuracy=true;
			if(qrRead){
				habilitar(true);
				setMsg("");
			}
		}else{
			hasAccuracy=false;
			habilitar(false);
			if(qrRead){
				setMsg("Esperando mayor precisi" +'\u00f3'+"n GPS...");
			}
		}
	}
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			try{
				TextView txtLat=(TextView)findViewById(R.id.txtLat);
				TextView txtLon=(TextView)findViewById(R.id.txtLon);
				TextView txtPrec=(TextView)findViewById(R.id.txtPrec);
				txtLat.setText(format.format(loc.getLatitude()));
				txtLon.setText(format.format(loc.getLongitude()));
				txtPrec.setText(format.format(loc.getAccuracy()));
				// Set before checkAccuracy so the check uses this fix rather than the previous
				// one.
				accuracy=loc.getAccuracy();
				checkAccuracy();
				// Written after the check; checkForInsert reads these strings on its next run.
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")]= String.valueOf(loc.getLatitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")]= String.valueOf(loc.getLongitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")]= String.valueOf(loc.getAccuracy());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			func.alert("Habilitar GPS");
			setMsg("Habilitar GPS");
			// Disabling GPS stops the periodic check; onProviderEnabled posts it again.
			mHandler.removeCallbacks(runnable);
			habilitar(false);
			
		}
		@Override
		public void onProviderEnabled(String provider) {
			func.alert("GPS Activado. Gracias");
			setMsg("");
			// Controls come back only if both a QR read and adequate precision already hold.
			habilitar(qrRead && hasAccuracy);
			mHandler.postDelayed(runnable, Constants.mTimeInterval);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

}
