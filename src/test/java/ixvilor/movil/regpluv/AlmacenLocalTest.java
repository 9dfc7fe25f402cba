/*
 * Robolectric tests of the local store: refreshing a table from the server's get_info reply
 * through updateTable, DBHelper's insert, change and delete helpers, and the SQL strings that
 * FuncionesGenerales builds. Each test inherits ConServidor's setup, so before it starts the
 * server is listening and the IMEI is set.
 */
package ixvilor.movil.regpluv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlmacenLocalTest extends ConServidor {
	@Test
	public void refreshesTableFromServer() {
		RegistroActivity act = abrir();
		// updateTable gets the table name and the activity once; each later update() call
		// refreshes that table and writes its outcome to lblInfo.
		updateTable upd = new updateTable();
		upd.updateTable("puntos", act);
		// The server holds no readings yet, so its get_info reply has success 0 and update reports
		// false.
		assertFalse(upd.update());
		assertEquals("Hubo un error al obtener los datos, intente de nuevo", texto(act, R.id.lblInfo));
		registrar(act, 19.5, "4.5");
		// Row 9 exists only on the phone; the assertion after the refresh shows that only the
		// server's row is left.
		bd().execute("INSERT INTO puntos (id, valor) VALUES (9, 1)");
		assertTrue(upd.update());
		assertEquals("Tabla puntos actualizada", texto(act, R.id.lblInfo));
		// The id 1 comes back from the id_bd_cel under which the reading was sent, and id_pluv 15
		// comes from the QR that registrar reads.
		assertEquals("1|4.5|15|" + IMEI, filas("SELECT id, valor, id_pluv, imei FROM puntos"));
		red(false);
		assertFalse(upd.update());
		assertEquals("Por favor compruebe su conexion a Internet", texto(act, R.id.lblInfo));
		// Even with the mobile entry removed altogether, rather than just disconnected, update
		// must still report false.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(upd.update());
	}

	@Test
	public void storesChangesAndDeletesRows() {
		DBHelper db = bd();
		long id = db.insertar(Arrays.<NameValuePair>asList(new BasicNameValuePair("valor", "3.5"),
				new BasicNameValuePair("status", "2")));
		assertTrue(db.modificar((int) id, Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "1"))));
		assertEquals("1|3.5", filas("SELECT status, valor FROM puntos"));
		// No row has id+1, so modificar returns false.
		assertFalse(db.modificar((int) id + 1, Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "1"))));
		assertTrue(db.eliminar((int) id));
		assertFalse(db.eliminar((int) id));
		// An unknown column makes insertar return -1 rather than throw.
		assertEquals(-1, db.insertar(Arrays.<NameValuePair>asList(new BasicNameValuePair("nada", "1"))));
		// The only row was deleted above, so the table is empty and selectFromTabla returns null.
		assertNull(db.selectFromTabla("puntos"));
		assertFalse(db.execute("DELETE FROM nada"));
	}

	@Test
	public void buildsSqlThatRuns() {
		FuncionesGenerales f = new FuncionesGenerales(ctx);
		DBHelper db = bd();
		List<NameValuePair> p = Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "2"),
				new BasicNameValuePair("valor", "2.5"), new BasicNameValuePair("imei", "a'b"), new BasicNameValuePair("fecha", ""));
		// Here "2" stays bare, while "2.5" and the empty string are quoted, and the quote inside
		// a'b is doubled so the statement still runs.
		assertEquals("INSERT INTO puntos (status,valor,imei,fecha) VALUES (2,'2.5','a''b','')", f.getInsertQry("puntos", p));
		assertTrue(db.execute(f.getInsertQry("puntos", p)));
		p = Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "1"), new BasicNameValuePair("imei", "x"));
		// The row inserted just above is the table's first, so it has id 1, the id this UPDATE
		// targets.
		assertEquals("UPDATE puntos SET status = 1,imei = 'x' WHERE id = 1", f.getUpdateQry("puntos", 1, p));
		assertTrue(db.execute(f.getUpdateQry("puntos", 1, p)));
		assertEquals("1|2.5|x", filas("SELECT status, valor, imei FROM puntos"));
		assertTrue(db.execute(f.getDeleteQry("puntos", 1)));
		assertEquals("", filas("SELECT id FROM puntos"));
		// isNumeric rejects a leading minus sign.
		assertFalse(f.isNumeric("-1"));
	}
}
