/*
 * Exports the "fichajes" table and every "datosint" preference as semicolon-separated text files
 * in Download/Fichajes on external storage, then closes. If write permission is missing, onCreate
 * asks for it and stops, and onRequestPermissionsResult relaunches the activity once it is
 * granted. Before the export, "mo" is reset and defaults are filled in for "ip" and "u". The "exp"
 * flag decides whether the success toast appears and is then reset to "0".
 */
package com.calteno.fichajes;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class SQLite2XLS extends AppCompatActivity {

    String directorio;
    Button btnexportsql;
    ConexionSQLiteHelper conn;
    /**
     * Read once when the activity is built; both output files are placed under this directory.
     */
    File currentDir = Environment.getExternalStorageDirectory();
    String idioma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sqlite2_xls);

        btnexportsql = findViewById(R.id.btn_exportsql);
        if (!checkPermission()) {
            // The activity stays open with nothing exported; the relaunched instance does the
            // export.
            return; // se exporta cuando llega el permiso (onRequestPermissionsResult)
        }
        directorio = "Fichajes";

        SharedPreferences preferences = this.getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mo", "0");
        editor.apply();

        conn = new ConexionSQLiteHelper(getApplicationContext(), "bd_fichajes",null,1);
        SQLiteDatabase db2=conn.getReadableDatabase();
        try {
            Cursor c2;
            c2 = db2.rawQuery("select * from fichajes order by fecha, hora", null);
            // mkdir creates only the last level, so the Download directory must already exist.
            new File(currentDir, "/Download/Fichajes").mkdir();

            // The names are fixed and FileWriter truncates, so each export replaces the previous
            // files.
            String fichero = "Backup"+directorio+".txt";
            File archivo = new File(currentDir + "/Download/Fichajes", fichero);
            FileWriter filewriter = new FileWriter(archivo);
            BufferedWriter bw = new BufferedWriter(filewriter);
            int nfilas = c2.getCount();
            int ncol = c2.getColumnCount();
            // The first line lists the column names and each row follows, with ';' between fields
            // and none after the last, for example "a;b;c".
            if (nfilas > 0) {
                c2.moveToFirst();
                for (int i = 0; i < ncol; i++) {
                    if (i != (ncol - 1)) {
                        bw.write(c2.getColumnName(i) + ";");
                    } else {
                        bw.write(c2.getColumnName(i));
                    }
                }
                bw.newLine();
                for (int i = 0; i < nfilas; i++) {
                    c2.moveToPosition(i);
                    for (int j = 0; j < ncol; j++) {
                        if (j != (ncol - 1)) { bw.write(c2.getString(j) + ";"); } else { bw.write(c2.getString(j)); } }
                    bw.newLine();
                }
                bw.flush();
                bw.close();

                // Defaults are stored before getAll, so the preferences file always contains "ip"
                // and "u".
                if(preferences.getString("ip","").equals(""))
                {
                    editor.putString("ip", "0.0.0.0");
                    editor.apply();
                }
                if(preferences.getString("u","").equals(""))
                {
                    editor.putString("u", "usuario");
                    editor.apply();
                }

                String ficherox = "BackupPrefs"+directorio+".txt";
                File archivox = new File(currentDir + "/Download/Fichajes", ficherox);
                FileWriter fileWriter = new FileWriter(archivox);
                BufferedWriter bwx = new BufferedWriter(fileWriter);

                Map<String,?> keys = preferences.getAll();
                for(Map.Entry<String,?> entry : keys.entrySet()) {
                    Log.v("SharedPreferences",entry.getKey() + ":" + entry.getValue().toString());
                    // Each preference becomes one line of "key;value", in whatever order the map
                    // returns.
                    bwx.write(entry.getKey()+";"+entry.getValue().toString());
                    bwx.newLine();
                }
                bwx.flush();
                bwx.close();

                // A stored "exp" of "1" hides the success toast; resetting it to "0" lets the next
                // run show it.
                if(!preferences.getString("exp","").equals("1"))
                {Toast.makeText(getApplicationContext(), R.string.txt_str_exportok, Toast.LENGTH_LONG).show();}
                editor.putString("exp", "0");
                editor.apply();
                // finish() does not return, so the cursor and database below are still closed.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.txt_str_importko, Toast.LENGTH_LONG).show();
                finish();
            }
            c2.close();
            db2.close();
        } catch (Exception e) {
            // The message, the "exp" reset and finish() happen only when the database is still
            // open.
            if (db2.isOpen()) {
                db2.close();
                Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
                editor.putString("exp", "0");
                editor.apply();
                finish();
            }
        }
    }


    /**
     * Before API 23 the permission is granted at install time, so the check passes; request code 1
     * matches the one checked in onRequestPermissionsResult.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
                // Starting the same intent again runs onCreate with the permission now granted;
                // the current instance finishes in either case.
                startActivity(getIntent());
            } else {
                Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
