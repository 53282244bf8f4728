/*
 * Works out the time worked from the stored clock-in records for the day, the month and the year
 * of the date held in preference "f". It saves each total back to the "datosint" preferences and
 * shows nothing. onCreate runs three passes, and each one sets the hidden filter field and resets
 * the running total to "0000:00" before calling ciclotiempos. ciclotiempos gets the matching rows
 * from consultarListaFichajes, and obtenerLista turns them into display strings while
 * calculaTiempo adds each exit's span to the total in txthoras. The length of the filter decides
 * whether that total goes to "d", "m" or "a".
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calteno.fichajes.entidades.DBFichajes;

import java.util.ArrayList;

public class AjustarTiempos extends AppCompatActivity {

    EditText edtfechainfor;
    Button btnconsulta;
    TextView txthoras;
    public String horS, fecS, entsalS;
    public String delete;
    public Double latD, lonD;
    /**
     * contador is the current pass (1 day, 2 month, 3 year) and obtenerLista reads it; hhent/mment
     * hold the latest entry time and hhsal/mmsal hold the exit being paired with it.
     */
    public Integer contador, hhent, mment, hhsal, mmsal, horaantes, minantes;
    ConexionSQLiteHelper conn;
    ListView lvw1;
    ArrayList<String> listaInformacion;
    ArrayList<DBFichajes> listaFichajes;
    public String fechaS, horaS, pintahoras, pintamin, direc, varToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustar_tiempos);

        conn = new ConexionSQLiteHelper(getApplicationContext(), "bd_fichajes", null, 1);

        lvw1 = findViewById(R.id.lvw_listfic);
        btnconsulta = findViewById(R.id.btn_consulta);
        txthoras = findViewById(R.id.txt_horas);
        edtfechainfor = findViewById(R.id.edt_fechainfor);

        // The views stay hidden and only carry the filter text and the running total, which the
        // helper methods read and write.
        edtfechainfor.setVisibility(View.GONE);
        lvw1.setVisibility(View.GONE);
        btnconsulta.setVisibility(View.GONE);
        txthoras.setVisibility(View.GONE);
        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);

        String vfecha = preferences.getString("f", "");
        edtfechainfor.setText(vfecha);

        // The passes run in this order and finish() is called only after the year pass; the month
        // and year passes cut "f" to six and four characters, so it needs at least six.
        for (contador = 1; contador < 4; contador++) {
            if (contador == 1) {
                edtfechainfor.setText(vfecha);          // detalle fichajes de un día
                txthoras.setText("0000:00");
                horaantes = 0;
                minantes = 0;
                ciclotiempos();
            }
            if (contador == 2) {
                edtfechainfor.setText(vfecha.substring(0, 6));   // calcula horas en un mes
                txthoras.setText("0000:00");
                horaantes = 0;
                minantes = 0;
                ciclotiempos();
            }
            if (contador == 3) {
                edtfechainfor.setText(vfecha.substring(0, 4));    // calcula horas en un año
                txthoras.setText("0000:00");
                horaantes = 0;
                minantes = 0;
                ciclotiempos();
                finish();
            }
        }
    }

    private void ciclotiempos() {
        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        consultarListaFichajes();
        ArrayAdapter adaptador1 = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, listaInformacion);
        lvw1.setAdapter(adaptador1);

        // The filter length tells which pass this is: 8 for a full date, 6 for a month, 4 for a
        // year; any other length stores nothing.
        int largofecha = edtfechainfor.getText().toString().length();

        if (largofecha == 4) {
            editor.putString("a", txthoras.getText().toString());
            editor.apply();
        }
        if (largofecha == 6) {
            // The month total drops the first hour digit and the day total drops the first two, so
            // "0123:45" is saved as "123:45" for "m" and as "23:45" for "d".
            editor.putString("m", txthoras.getText().toString().substring(1, 7));
            editor.apply();
        }
        if (largofecha == 8) {
            editor.putString("d", txthoras.getText().toString().substring(2, 7));
            editor.apply();
        }
    }

    private void consultarListaFichajes() {
        SQLiteDatabase db = conn.getReadableDatabase();
        DBFichajes fichajes;
        listaFichajes = new ArrayList<DBFichajes>();

        // The trailing % makes this a prefix match, so "202403" matches every date starting with
        // it; the same prefix is also tried against motivo.
        String filtro = edtfechainfor.getText().toString() + "%";
        // Sorting by fecha and then hora puts each entry before its exit, and the pairing in
        // obtenerLista depends on that order.
        Cursor cursor = db.rawQuery("SELECT * FROM fichajes WHERE fecha LIKE ? or motivo LIKE ? order by fecha, hora", new String[]{filtro, filtro});

        while (cursor.moveToNext()) {
            fichajes = new DBFichajes();
            // The indexes follow the column order created in ConexionSQLiteHelper.
            fichajes.setId(cursor.getInt(0));
            fichajes.setFecha(cursor.getString(1));
            fichajes.setHora(cursor.getString(2));
            fichajes.setEntsal(cursor.getString(3));
            fichajes.setIncidencia(cursor.getString(4));
            fichajes.setAjuste(cursor.getString(5));
            fichajes.setMotivo(cursor.getString(6));
            fichajes.setLatitud(cursor.getString(7));
            fichajes.setLongitud(cursor.getString(8));

            listaFichajes.add(fichajes);
        }
        cursor.close();

        obtenerLista();
    }

    private void obtenerLista() {
        listaInformacion = new ArrayList<String>();
        String entsal = "";

        for (int i = 0; i < listaFichajes.size(); i++) {
            // fecha is read as year, month and day digits and hora as hours and minutes, so
            // "20240315" and "0830" display as "15/03/2024" and "08:30".
            fechaS = listaFichajes.get(i).getFecha().substring(6, 8) + "/" + listaFichajes.get(i).getFecha().substring(4, 6) + "/" + listaFichajes.get(i).getFecha().substring(0, 4);
            horaS = listaFichajes.get(i).getHora().substring(0, 2) + ":" + listaFichajes.get(i).getHora().substring(2, 4);
            entsalS = listaFichajes.get(i).getEntsal();
            fecS = listaFichajes.get(i).getFecha();
            horS = listaFichajes.get(i).getHora();

            // Any value other than "I" counts as an exit.
            if (entsalS.equals("I")) {
                entsal = "ENT";
            } else {
                entsal = "SAL";
            }

            String incidencia = listaFichajes.get(i).getIncidencia();
            // Codes I, V and B display as INC, VAC and BAJA; any other code is shown unchanged.
            if (incidencia.equals("I")) {
                incidencia = "INC";
            }
            if (incidencia.equals("V")) {
                incidencia = "VAC";
            }
            if (incidencia.equals("B")) {
                incidencia = "BAJA";
            }

            // Each entry overwrites the stored start, so an exit pairs with the latest entry
            // before it.
            if (entsal.equals("ENT")) {
                hhent = Integer.parseInt(listaFichajes.get(i).getHora().substring(0, 2));
                mment = Integer.parseInt(listaFichajes.get(i).getHora().substring(2, 4));
            }

            // An exit in the first row is listed but adds no time.
            if (entsal.equals("SAL") && i != 0) {
                hhsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(0, 2));
                mmsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(2, 4));
                calculaTiempo();
            }
            listaInformacion.add(entsal + " - " + fechaS + " - " + horaS + " - " + incidencia);
        }
        // On the year pass these fields hold the last, and so newest, row, which is saved as the
        // current punch with "bt" set to "1".
        if (contador == 3) {
            SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("f", fecS);
            editor.putString("h", horS);
            editor.putString("e", entsalS);
            editor.putString("bt", "1");
            editor.apply();
        }
    }

    private void calculaTiempo() {
        // Times become minutes since midnight; if no entry has been seen, the start is set to the
        // exit so the span is zero.
        Integer totalMinSal = hhsal * 60 + mmsal;
        if (hhent == null) {
            hhent = hhsal;
            mment = mmsal;
        }
        Integer totalMinEnt = hhent * 60 + mment;

        int diferenciaMinutos = totalMinSal - totalMinEnt;
        // An exit earlier than its entry is taken to cross midnight: entry 22:00 (1320) and exit
        // 06:00 (360) give -960, and adding 1440 gives 480, which is eight hours.
        if (diferenciaMinutos < 0) {
            diferenciaMinutos = diferenciaMinutos + 1440;             // pasa 24 horas (1440 min)
        }

        int horas = diferenciaMinutos / 60;
        int minutos = diferenciaMinutos % 60;
        // The running total is parsed back from the HHHH:MM text, so txthoras must keep that
        // layout between calls.
        horaantes = Integer.parseInt(txthoras.getText().toString().substring(0, 4));
        minantes = Integer.parseInt(txthoras.getText().toString().substring(5, 7));
        int horast = horaantes + horas;
        int mint = minantes + minutos;
        if (mint > 59) {
            mint = mint - 60;
            horast++;
        }
        pintahoras = String.valueOf(horast);
        pintamin = String.valueOf(mint);
        // The last check that matches sets the padding to four digits, so 7 becomes "0007" and 125
        // becomes "0125"; minutes under 10 get one leading zero.
        if (horast < 1000) {
            pintahoras = "0" + String.valueOf(horast);
        }
        if (horast < 100) {
            pintahoras = "00" + String.valueOf(horast);
        }
        if (horast < 10) {
            pintahoras = "000" + String.valueOf(horast);
        }
        if (horast == 0) {
            pintahoras = "000" + String.valueOf(horast);
        }

        if (mint < 10) {
            pintamin = "0" + String.valueOf(mint);
        }
        if (mint == 0) {
            pintamin = "0" + String.valueOf(mint);
        }
        txthoras.setText(pintahoras + ":" + pintamin);
    }
}
