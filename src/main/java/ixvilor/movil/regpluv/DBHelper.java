/*
 * Opens the app's SQLite database and keeps one table, named by Constants.table1, whose rows hold
 * coordinates, accuracy, status and a value. insertar, modificar and eliminar each open a writable
 * database, make one change and close it, reporting failure as -1 or false instead of throwing.
 * onCreate and onUpgrade build the same schema, but an upgrade drops the table first, so stored
 * rows are lost.
 */
package ixvilor.movil.regpluv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {

	Context context;

	/*
	 * Opciones Para el CursorFactory Cursor Null--> Cursor Standar <> Null -->
	 * Tu puedes implementar tu propio cursor al extender la clase CursorFactory
	 */

	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory,
			int version) {
		// SQLiteOpenHelper creates or upgrades the database lazily, on the first
		// getWritableDatabase call, not in this constructor.
		super(context, nombre, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String qry = "CREATE TABLE IF NOT EXISTS " + Constants.table1 + "(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fechaHora text,";
		qry += "lon real,";
		qry += "lat real,";
		qry += "accuracy real,";
		qry += "updated text,";
		qry += "status int,";
		qry += "id_pluv int,";
		qry += "valor real)";
		db.execSQL(qry);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		// Any version change discards all rows, and the CREATE below must stay in step with the
		// column list in onCreate.
		db.execSQL("drop table if exists " + Constants.table1 + ";");
		String qry = "CREATE TABLE IF NOT EXISTS " + Constants.table1 + "(";
		qry += "id integer primary key autoincrement,";
		qry += "imei text,";
		qry += "fecha text,";
		qry += "fechaHora text,";
		qry += "lon real,";
		qry += "lat real,";
		qry += "accuracy real,";
		qry += "updated text,";
		qry += "status int,";
		qry += "id_pluv int,";
		qry += "valor real)";
		db.execSQL(qry);
	}

	public long insertar(List<NameValuePair> params) {
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				// Every value is stored as text, and SQLite's column affinity converts numeric
				// text in the real and int columns. A null value throws, which the catch turns
				// into a return of -1.
				rec.put(params.get(i).getName(), params.get(i).getValue().toString());
			}
			long cod = bd.insert(Constants.table1, null, rec);
			bd.close();
			return cod;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

	}

	public boolean modificar(int id, List<NameValuePair> params) {
		boolean correcto = false;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (int i = 0; i < params.size(); i++) {
				rec.put(params.get(i).getName(), params.get(i).getValue().toString());
			}
			// The id is placed straight into the WHERE clause. The result is true only if exactly
			// one row changed, so an unknown id gives false.
			int cant = bd.update(Constants.table1, rec, " id=" + id, null);
			bd.close();
			correcto = cant == 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return correcto;
	}

	public boolean eliminar(int id) {
		boolean correcto = false;

		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			int cant = bd.delete(Constants.table1, " id=" + id, null);
			bd.close();
			correcto = cant == 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			correcto = false;
		}

		return correcto;
	}

	public Cursor selectFromTabla(String t) {
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			// Table t must have id and name columns, and rows come back ordered by name. A failing
			// query returns null, and the caller must close the returned cursor.
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2",
					null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return crs;
	}

	public boolean execute(String qry) {
		boolean ok = true;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			bd.execSQL(qry);
		} catch (SQLiteException e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
}
