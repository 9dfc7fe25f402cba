/*
 * Robolectric tests of SubirDatos, the screen opened from the main menu. The screen counts the
 * readings not yet uploaded, sends them to the server when Cargar is pressed, and sends the whole
 * database file from its own menu. Toasts and the lblConteo label report each outcome.
 */
package ixvilor.movil.regpluv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest extends ConServidor {
	/** SubirDatos as the main menu opens it. */
	SubirDatos subir(RegistroActivity act) {
		shadowOf(act).clickMenuItem(R.id.optSubir);
		// The screen is built from the intent that the menu click started, so it gets whatever
		// extras the app passes.
		return Robolectric.buildActivity(SubirDatos.class, shadowOf(act).getNextStartedActivity()).setup().get();
	}

	@Test
	public void uploadsPendingReadings() {
		RegistroActivity act = abrir();
		red(false);
		registrar(act, 19.5, "4.5");
		registrar(act, 19.6, "7");
		SubirDatos sd = subir(act);
		assertEquals("Hay un total de 2 registros sin subir", texto(sd, R.id.lblConteo));
		sd.findViewById(R.id.btnCargar).performClick();
		assertEquals("No hay conexi\u00f3n a internet, favor de revisar configuraci\u00f3n", aviso());

		red(true);
		// AsyncTask work now runs inline within the click, and idling the main looper then
		// delivers its result to the screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		sd.findViewById(R.id.btnCargar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2 Registros insertados correctamente", aviso());
		assertEquals("Hay un total de 0 registros sin subir", texto(sd, R.id.lblConteo));
		assertEquals("1;1", filas("SELECT status FROM puntos"));
		assertEquals("4.5", servidor.puntos.get(IMEI + "/1").get("valor"));
		// A value typed as "7" reaches the server as "7.0" when it is uploaded from this screen.
		assertEquals("7.0", servidor.puntos.get(IMEI + "/2").get("valor"));
		sd.findViewById(R.id.btnCargar).performClick();
		// Both rows now have status 1, so nothing is left pending.
		assertEquals("No se encontraron datos para subir", aviso());
	}

	@Test
	public void uploadsDatabaseFile() throws Exception {
		RegistroActivity act = abrir();
		registrar(act, 19.5, "4.5");
		SubirDatos sd = subir(act);
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals("Archivo subido correctamente.", aviso());
		// The server saves the upload as IMEI_name in the temporary folder, so its bytes must
		// match the app's database file exactly.
		File db = ctx.getDatabasePath(Constants.SQLITE_DB_NAME);
		assertArrayEquals(Files.readAllBytes(db.toPath()),
				Files.readAllBytes(new File(carpeta.getRoot(), IMEI + "_" + db.getName()).toPath()));
		red(false);
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals("Hubo un error al subir el archivo.", aviso());
	}
}
