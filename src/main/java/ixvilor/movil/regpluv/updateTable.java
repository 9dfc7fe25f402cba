/*
 * Replaces the contents of one local SQLite table with data from the server. update posts the app
 * name, table name, device IMEI and response type to a fixed endpoint on Constants.HOST. When the
 * reply has success 1 and msg "OK", it empties the table and executes the SQL text sent back in
 * qry. Results go to the user through func.alert and RegistroActivity.setMsg, and the method
 * returns true only when both statements succeed. updateTable(t, act) must be called first,
 * because update reads the table name and activity it stores.
 */
package ixvilor.movil.regpluv;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que comprueba si hay conexion a Internet y trata de actualizar una tabla
 *
 */
public class updateTable {
	private DBHelper dbH;
	private String tabla;
	private RegistroActivity act;
	private FuncionesGenerales func;
	
	/**
	 * Asigna la tabla que desea actualizar
	 * @param t tabla que se va a actualizar
	 */
	public void updateTable(String t, RegistroActivity act){
		tabla = t;
		this.act = act;
	}
	
	public boolean update(){
		boolean ok = true;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject res;
		dbH = new DBHelper(act.getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		func = new FuncionesGenerales(act.getApplicationContext());
		TelephonyManager telephonyManager = ((TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE));
		
		//genera parametros, donde se solicita la tabla que se desea actualizar
		params.add(new BasicNameValuePair("app", Constants.SYS_APP_NAME));
		params.add(new BasicNameValuePair("tabla", tabla));
		params.add(new BasicNameValuePair("imei", telephonyManager.getDeviceId()));
		params.add(new BasicNameValuePair("response", "JSON"));
		
		String url = "http://" + Constants.HOST + "/sitio_nuevo/android.php/RegPluv/get_info/8";
				
		try {
			//comprueba si hay conexion a Internet
			if(func.isOnline()){
				//obtiene el objeto JSON con la informacion del servidor
				res = func.getJSONFromUrl(url, params);
				
				if (res != null && (res.has("success") && !res.isNull("success")) && res.getInt("success") == 1 && 
						(res.has("msg") && !res.isNull("msg")) && res.getString("msg").compareTo("OK") == 0) {
					// The server's qry text is run exactly as received by dbH.execute.
					String qry = res.getString("qry");
					
					try {
						//borra la tabla de la base de datos local
						if(dbH.execute("DELETE FROM " + tabla)){
							//ejecuta el query para agregar los registros
							if(dbH.execute(qry)){
								//genera un msg que indica que la tabla se ha actualizado
								func.alert("Tabla " + tabla + " actualizada");
								act.setMsg("Tabla " + tabla + " actualizada");
								dbH.selectFromTabla(tabla);
							} else{
								func.alert("Hubo un error al actualizar, intente de nuevo...");
								act.setMsg("Hubo un error al actualizar, intente de nuevo...");
								ok = false;
							}
						} else{
							func.alert("Hubo un error al limpiar la tabla, intente de nuevo...");
							act.setMsg("Hubo un error al limpiar la tabla, intente de nuevo...");
							ok = false;
						}	
					} catch (SQLiteException e) {
						func.alert(e.getMessage());
						ok=false;
					}
				} else{
					func.alert("Hubo un error al obtener los datos, intente de nuevo");
					act.setMsg("Hubo un error al obtener los datos, intente de nuevo");
					ok=false;
				}
			} else{
				func.alert("Por favor compruebe su conexion a Internet");
				act.setMsg("Por favor compruebe su conexion a Internet");
				ok = false;
			}	
			return ok;
		} catch (JSONException e) {
			func.alert(e.getMessage());
			return false;
		}
	}
}
