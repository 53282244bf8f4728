/*
 * Restores clock-in records and preferences from two semicolon-separated backup files in
 * Download/Fichajes on external storage. onCreate first checks for storage permission. If
 * Confirmar left "chkb" at "1" it empties the table, then it inserts each backup row and copies
 * each key;value line of the preferences file into "datosint". When no current punch is stored, it
 * seeds one from the last row read. It then starts AjustarTiempos to recompute the totals and
 * closes itself.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CSV2QQLite extends AppCompatActivity {

    Button btnimportfile;
    File currentDir = Environment.getExternalStorageDirectory();

    public String directorio, idioma;
    public String fechaS, horaS, entsalS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv2_qqlite);

        btnimportfile = findViewById(R.id.btn_importfile);
        if (!checkPermission()) {
            return; // se importa cuando llega el permiso (onRequestPermissionsResult)
        }

        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String boolborrar = preferences.getString("chkb", "");       // si se marca, se borran todos los fichajes de la base de datos
        // The flag is cleared right after the delete, so a later import adds to the table unless
        // Confirmar sets it again.
        if (boolborrar.equals("1")) {
            borrarBBDD();
            editor.putString("chkb", "0");
            editor.apply();
        }
        directorio = "Fichajes";
        String recovery = "/Backup" + directorio + ".txt";

        StringBuilder text = new StringBuilder();
        ConexionSQLiteHelper conn = new ConexionSQLiteHelper(getApplicationContext(), "bd_fichajes", null, 1);
        SQLiteDatabase db = conn.getWritableDatabase();

        String fecha = "";
        String hora = "";
        String entsal = "";
        String incidencia = "";
        String ajuste = "";
        String motivo = "";
        String latitud = "";
        String longitud = "";

        try {

            File file = new File(currentDir + "/Download/Fichajes", recovery);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a row with blank coordinates still
                // reaches index 8; field 0 is skipped and the table gives each row a new id.
                String[] RowData = line.split(";", -1);
                fecha = RowData[1];
                hora = RowData[2];
                entsal = RowData[3];
                incidencia = RowData[4];
                ajuste = RowData[5];
                motivo = RowData[6];
                latitud = RowData[7];
                longitud = RowData[8];

                // Short times are padded to four characters: "5" becomes "0005" and "830" becomes
                // "0830", while a two-character value is left as it is.
                if (hora.length() == 1) {
                    hora = "000" + hora;
                }
                if (hora.length() == 3) {
                    hora = "0" + hora;
                }

                // A row whose fecha column reads "fecha" is taken as the header and is not
                // inserted.
                if (!fecha.equals("fecha")) {
                    db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud) " + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud});
                }
                text.append(line + '\n');
                // After the loop these hold the last row read, which is used below to seed the
                // current punch.
                fechaS = fecha;
                horaS = hora;
                entsalS = entsal;
            }
            fis.close();
            db.close();

            String recoveryprefs = "/BackupPrefs" + directorio + ".txt";

            // If the preferences file is missing or unreadable the error is only logged; the
            // records already inserted stay, and success is still reported.
            try {
                File fileprefs = new File(currentDir + "/Download/Fichajes", recoveryprefs);
                FileInputStream fisp = new FileInputStream(fileprefs);
                InputStreamReader isrp = new InputStreamReader(fisp);
                BufferedReader brp = new BufferedReader(isrp);
                String linep;
                while ((linep = brp.readLine()) != null) {
                    String[] RowData = linep.split(";", -1);
                    // Each line replaces any existing preference with the same key.
                    editor.putString(RowData[0], RowData[1]);
                    editor.apply();
                }
                fisp.close();
                editor.apply();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Toast.makeText(getApplicationContext(), R.string.txt_str_importok, Toast.LENGTH_LONG).show();
            // apply updates the in-memory preferences at once, so an "f" restored from the
            // preferences file counts here and is kept.
            if (preferences.getString("f", "").equals("")) {
                editor.putString("f", fechaS);
                editor.putString("h", horaS);
                editor.putString("e", entsalS);
                editor.putString("bt", "1");
                editor.apply();
            }
            // AjustarTiempos reads "f" again to work out the day, month and year totals.
            ajustarTiempos();

            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void borrarBBDD() {
        ConexionSQLiteHelper conn = new ConexionSQLiteHelper(getApplicationContext(), "bd_fichajes", null, 1);
        SQLiteDatabase db = conn.getWritableDatabase();
        db.execSQL("DELETE FROM fichajes");
        db.close();
    }

    private void ajustarTiempos() {
        startActivity(new Intent(getApplicationContext(), AjustarTiempos.class));
    }

    /**
     * Below Android 6.0 the permission is treated as granted; from 6.0 on, a missing permission
     * starts a request with code 1 and the method returns false.
     */
    private boolean checkPermission() {
        int permiso = PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permiso = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permiso != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        return permiso == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // When permission is granted the activity restarts with its own intent so onCreate
                // runs the import; in both cases this instance is closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted", Toast.LENGTH_SHORT).show();
                    startActivity(getIntent());
                } else {
                    Toast.makeText(this, "Permission not granted", Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
