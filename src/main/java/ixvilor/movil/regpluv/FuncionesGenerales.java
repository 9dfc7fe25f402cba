/*
 * Helpers shared by the app's screens, with every Android service reached through the Context
 * passed to the constructor. A form-encoded POST reads its reply as JSON. The INSERT and UPDATE
 * builders rely on isNumeric to choose between bare and quoted literals. subirArchivo calls
 * isOnline first and falls back to the custom toast in alert when no network is connected.
 */
package ixvilor.movil.regpluv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncionesGenerales {
	Context cntxt;

	public FuncionesGenerales(Context cnt) {
		this.cntxt = cnt;
	}

	/**
	 * The body, raw text and parsed object live in static fields shared by all instances. Each call
	 * clears them first, so a request or parse that fails returns null.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		is = null; json = ""; jObj = null;

		// Making HTTP request
		try {
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			// If execute throws, is stays null and the reader below fails. json then stays empty,
			// parsing it throws JSONException, and jObj stays null.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// The body is decoded as ISO-8859-1 whatever charset the response declares, through an
			// 8-char buffer, and a newline is appended after each line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
			// The whole reply body is logged at error level on every call.
			Log.e("JSON", json);
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		// return JSON String
		return jObj;

	}

	static JSONObject jObj = null;
	static String json = "";
	static InputStream is = null;

	public String getInsertQry(String tbl, List<NameValuePair> params) {
		String Qry = "INSERT INTO ";
		Qry += tbl + " ";
		// ENCABEZADOS
		String Fields = "(";
		// VALORES
		String Values = "(";

		for (int i = 0; i < params.size(); i++) {
			Fields += params.get(i).getName() + ",";
			// For example, "42" goes in bare, while "4.2" and "O'Hara" go in quoted as '4.2' and
			// 'O''Hara'.
			if (isNumeric(params.get(i).getValue()))
				Values += params.get(i).getValue() + ",";
			else
				// comillas simples duplicadas para el literal SQL
				Values += "'" + params.get(i).getValue().replace("'", "''") + "',";
		}
		// This removes the trailing comma, so params needs at least one pair.
		Fields = Fields.substring(0, Fields.length() - 1);
		Values = Values.substring(0, Values.length() - 1);

		Fields += ")";
		Values += ")";

		Qry += Fields + " VALUES " + Values;

		return Qry;
	}

	public String getUpdateQry(String tbl, int id, List<NameValuePair> params) {
		String Qry = "UPDATE " + tbl + " SET ";

		for (int i = 0; i < params.size(); i++) {
			Qry += params.get(i).getName() + " = ";
			if (isNumeric(params.get(i).getValue()))
				Qry += params.get(i).getValue() + ",";
			else
				// comillas simples duplicadas para el literal SQL
				Qry += "'" + params.get(i).getValue().replace("'", "''") + "',";
		}
		// This strips the last comma. For example, (status,"1"), (imei,"x") with table puntos and
		// id 5 gives UPDATE puntos SET status = 1,imei = 'x' WHERE id = 5.
		Qry = Qry.substring(0, Qry.length() - 1);

		Qry += " WHERE id = " + id;

		return Qry;
	}

	public String getDeleteQry(String tbl, int id) {
		String Qry = "DELETE FROM " + tbl;
		Qry += " WHERE id = " + id;
		return Qry;
	}

	/**
	 * Any sign, decimal point or space makes this false, and so does an empty string, which then
	 * goes in quoted.
	 */
	public boolean isNumeric(String str) {
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c))
				return false;
		}
		return str.length() > 0;
	}


	public boolean isOnline() {
		boolean connected = false;
		ConnectivityManager connec = (ConnectivityManager) cntxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A phone with no mobile radio, or no connectivity service, reports null
		NetworkInfo wifi = connec == null ? null : connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connec == null ? null : connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// The result is connected if either network reports CONNECTED. Because && binds tighter
		// than ||, each null check guards only its own state test.
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED
				|| mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			// if connected with internet
			connected = true;

		} else if (mobile != null && mobile.getState() != NetworkInfo.State.DISCONNECTED
				&& wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED) {
			connected = false;
		}

		return connected;
	}

	public void alert(String msg) {
		LayoutInflater inflater = (LayoutInflater) cntxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom layout is inflated with no parent, and its txtToast view carries the message.
		View layout = inflater.inflate(R.layout.toast_layout, null);
		Toast toast = new Toast(cntxt);
		TextView tstText = (TextView) layout.findViewById(R.id.txtToast);
		tstText.setText(msg);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(layout);
		toast.show();

	}

	public boolean subirArchivo(String f, String IMEI) {
		boolean sent = false;

		if (isOnline()) {
			try {
				// sent becomes true once doStart returns. A missing file is only logged and gives
				// false, with no alert.
				FileInputStream fis = new FileInputStream(f);

				HttpFileUploader htfu = new HttpFileUploader(
						Constants.SYS_URL_UF, IMEI, f);
				htfu.doStart(fis);
				sent = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			alert("No hay conexion a internet..");
		}
		return sent;
	}
}
