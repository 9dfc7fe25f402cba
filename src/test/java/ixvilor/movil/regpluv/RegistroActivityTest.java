/*
 * Robolectric tests of RegistroActivity, the screen that takes a reading. They cover its starting
 * state, the GPS accuracy gate and provider switching, the QR scan with its fallback to the store,
 * the repeating timer, storing a reading locally and online, and the menu. Readings are entered
 * through ConServidor's helpers, and the results are read from labels, toasts, the local puntos
 * table and the server's map.
 */
package ixvilor.movil.regpluv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistroActivityTest extends ConServidor {
	@Test
	public void startsWaitingForQr() {
		ActivityController<RegistroActivity> ctl = Robolectric.buildActivity(RegistroActivity.class).setup();
		RegistroActivity act = ctl.get();
		assertEquals("Esperando lectura QR", texto(act, R.id.lblInfo));
		assertFalse(act.findViewById(R.id.btnStart).isEnabled());
		assertEquals(IMEI, Constants.SYS_VALUES[1]);
		// The activity registers exactly one GPS listener, and destroy removes it.
		assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		ctl.destroy();
		assertEquals(0, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// In timerStoresReadingUntilGpsIsOff one period changes this label, so the unchanged label
		// here shows that destroy also stopped the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.mTimeInterval));
		assertEquals("Esperando lectura QR", texto(act, R.id.lblInfo));
	}

	@Test
	public void registersReadingOnline() {
		RegistroActivity act = abrir();
		registrar(act, 19.5, "12.5");
		// Status 1 marks a reading the server accepted; a reading stored offline keeps status 2,
		// as waitsForNewPositionAfterReading shows.
		assertEquals("1|12.5|15", filas("SELECT status, valor, id_pluv FROM puntos"));
		assertEquals("Insertado local y en l\u00ednea.", texto(act, R.id.lblInfo));
		// The server keys readings by IMEI and the local row id, so the first row is found under
		// IMEI/1.
		assertEquals("12.5", servidor.puntos.get(IMEI + "/1").get("valor"));
	}

	@Test
	public void followsGpsFixAndProvider() {
		RegistroActivity act = abrir();
		leerQr(act, "15&PL-015&a&b&Rancho");
		ubicar(19.4, -99.1, 35);
		// An accuracy of 35 keeps Start disabled, while the later fix at 8.25 enables it.
		assertFalse(act.findViewById(R.id.btnStart).isEnabled());
		assertEquals("Esperando mayor precisi\u00f3n GPS...", texto(act, R.id.lblInfo));
		ubicar(19.4326077, -99.1332, 8.25f);
		// 19.4326077 is shown rounded to 19.43261, while -99.1332 and 8.25 appear as given.
		assertEquals("19.43261|-99.1332|8.25", texto(act, R.id.txtLat) + "|" + texto(act, R.id.txtLon) + "|" + texto(act, R.id.txtPrec));
		assertTrue(act.findViewById(R.id.btnStart).isEnabled());

		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Habilitar GPS", texto(act, R.id.lblInfo));
		assertFalse(act.findViewById(R.id.btnStart).isEnabled());
		// With GPS off, nothing is left scheduled on the main looper, so the timer has stopped;
		// turning GPS back on schedules it again, which the last assertion checks.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GPS Activado. Gracias", aviso());
		assertTrue(act.findViewById(R.id.btnStart).isEnabled());
		assertFalse(Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
	}

	@Test
	public void readsQr() {
		RegistroActivity act = abrir();
		act.findViewById(R.id.btnLeer).performClick();
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(act).peekNextStartedActivityForResult().intent.getAction());
		ubicar(19.5, -99.1, 5);
		leerQr(act, "15&PL-015&a&b&Rancho");
		assertEquals("Clave: PL-015\nReferencia: Rancho", texto(act, R.id.lblNames));
		// Slot 9 of SYS_VALUES holds the id_pluv taken from the first QR field.
		assertEquals("15", Constants.SYS_VALUES[9]);
		// The fix was given before the scan, so both conditions hold and the label reports ready.
		assertEquals("Listo para enviar...", texto(act, R.id.lblInfo));

		Intent mercado = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
		ResolveInfo tienda = new ResolveInfo();
		tienda.activityInfo = new ActivityInfo();
		tienda.activityInfo.packageName = tienda.activityInfo.name = "tienda";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(mercado, tienda);
		// With activity checking on, the scanner intent no longer resolves while the market search
		// does, so the click falls back to the store and shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		act.findViewById(R.id.btnLeer).performClick();
		assertEquals("Es necesario instalar el lector de c\u00f3digos Barcode Scanner", aviso());
		assertEquals(mercado.getData(), shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void timerStoresReadingUntilGpsIsOff() {
		RegistroActivity act = abrir();
		// Each idleFor lets one timer period pass, and the label shows which condition the timer
		// stopped at.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.mTimeInterval));
		assertEquals("Esperando mayor precisi\u00f3n GPS...", texto(act, R.id.lblInfo));
		ubicar(19.5, -99.1, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.mTimeInterval));
		assertEquals("No se ha leido QR...", texto(act, R.id.lblInfo));
		leerQr(act, "15&PL-015&a&b&Rancho");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.mTimeInterval));
		// Once there is both a fix and a QR, the timer itself stores a reading, without Start
		// being pressed.
		assertEquals("1", filas("SELECT COUNT(*) FROM puntos"));

		ubicar(19.6, -99.1, 5);
		leerQr(act, "15&PL-015&a&b&Rancho");
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Three periods with the provider off add no row, even though a new position and a new QR
		// were given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Constants.mTimeInterval));
		assertEquals("1", filas("SELECT COUNT(*) FROM puntos"));
	}

	@Test
	public void waitsForNewPositionAfterReading() {
		RegistroActivity act = abrir();
		red(false);
		registrar(act, 19.5, "3");
		assertEquals("Insertado local.", texto(act, R.id.lblInfo));
		// A second Start at the same position is refused, and the table still holds only the
		// single offline row with status 2.
		act.findViewById(R.id.btnStart).performClick();
		assertEquals("Esperando cambios en la posici\u00f3n GPS...", texto(act, R.id.lblInfo));
		assertEquals("2", filas("SELECT status FROM puntos"));
	}

	@Test
	public void refusedOrUnsentReadingStaysPending() {
		RegistroActivity act = abrir();
		ubicar(19.4, -99.1, 5);
		ArrayList<View> enviar = new ArrayList<View>();
		act.getWindow().getDecorView().findViewsWithText(enviar, "Enviar", View.FIND_VIEWS_WITH_TEXT);
		// This press comes before any QR scan; the final assertion shows it still left a local row
		// with status 2.
		enviar.get(0).performClick();
		assertEquals("No se ha insertado en l\u00ednea.", texto(act, R.id.lblInfo));
		registrar(act, 19.5, "1");
		// red is not called here, so only the failed request keeps the third row at status 2.
		servidor.detener();
		registrar(act, 19.7, "2");
		assertEquals("2;1;2", filas("SELECT status FROM puntos ORDER BY id"));
	}

	@Test
	public void menuOpensUploadAndExits() {
		RegistroActivity act = abrir();
		shadowOf(act).clickMenuItem(R.id.optSubir);
		// Choosing optSubir starts SubirDatos, and choosing optSalir finishes this activity.
		assertEquals(SubirDatos.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		shadowOf(act).clickMenuItem(R.id.optSalir);
		assertTrue(act.isFinishing());
	}
}
