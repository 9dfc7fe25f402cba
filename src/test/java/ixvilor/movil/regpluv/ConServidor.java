/*
 * Base class for the Robolectric tests. Before each test it starts ServidorPluv on the port after
 * the colon in Constants.HOST, with a fresh temporary folder for uploads, sets the device IMEI and
 * clears the last known position. After each test it stops the server. Its helpers drive
 * RegistroActivity as a user would (position fix, QR scan, typed value, Start), switch the
 * simulated network, and read back labels, toasts and database rows.
 */
package ixvilor.movil.regpluv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorPluv;

/** Runs each test with the phone's IMEI set and the stand-in server started where Constants.HOST points. */
public abstract class ConServidor {
	static final String IMEI = "356938035643809";
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	ServidorPluv servidor;
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void iniciar() throws Exception {
		// Constants.HOST must have the form host:port; for "h:8080" the server listens on 8080.
		servidor = new ServidorPluv(Integer.parseInt(Constants.HOST.split(":")[1]), carpeta.getRoot().toPath());
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// These Constants fields are static, so they are reset here before each test.
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999;
	}

	@After
	public void detener() {
		// Stopping the server frees the port for the server that the next test starts.
		servidor.detener();
	}

	RegistroActivity abrir() {
		return Robolectric.buildActivity(RegistroActivity.class).setup().get();
	}

	void ubicar(double lat, double lon, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		gps().simulateLocation(loc);
		// Running the paused main looper delivers the simulated fix to the activity's listener
		// before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowLocationManager gps() {
		return shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Presses Leer and hands back what the scanner read. */
	void leerQr(RegistroActivity act, String contenido) {
		act.findViewById(R.id.btnLeer).performClick();
		// If the click started nothing for a result, this step throws. The intent that was started
		// is answered with RESULT_OK and the content under SCAN_RESULT, as the scanner would
		// answer it.
		Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contenido));
	}

	/** A reading taken as the user does: a fix, a QR, the value, Start. */
	void registrar(RegistroActivity act, double lat, String valor) {
		ubicar(lat, -99.1, 5);
		// The fields are separated by &; readsQr shows that the first becomes id_pluv 15, the
		// second the key and the fifth the reference.
		leerQr(act, "15&PL-015&a&b&Rancho");
		((TextView) act.findViewById(R.id.txtDatos)).setText(valor);
		act.findViewById(R.id.btnStart).performClick();
	}

	void red(boolean conectada) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int tipo : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// Wi-Fi and mobile always get the same state, so the app sees the network as either
			// fully on or fully off.
			shadowOf(cm).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(null, tipo, 0, true,
					conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
	}

	static String texto(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static String aviso() {
		// Reads the custom text view of the latest toast; this fails if the test has shown no
		// toast.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast)).getText().toString();
	}

	/** The app's database, opened as the app opens it. */
	DBHelper bd() {
		return new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	/** The rows of a query as "a|b;c|d". */
	String filas(String qry) {
		Cursor c = bd().getReadableDatabase().rawQuery(qry, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// For rows (1,a) and (2,b), the first cell adds nothing, later cells in a row add
				// "|" and the first cell of each later row adds ";", which gives "1|a;2|b"; no
				// rows give "".
				sb.append(i == 0 ? (sb.length() == 0 ? "" : ";") : "|").append(c.getString(i));
			}
		}
		c.close();
		return sb.toString();
	}
}
