/*
 * Shows worked time from the clock-in table as subtotals that the user drills into, from years to
 * months to days, with the level kept in nivel. Each load goes from ciclotiempos to
 * consultarListaFichajes, which reads the rows matching the date prefix in fechabuscar, and then
 * to obtenerLista. obtenerLista pairs entries with exits through calculaTiempo and emits one text
 * line each time the year, month or day key changes. Year and month lines also get the expected
 * hours and the surplus or deficit from HorasMasMenos, which reads per-year settings from shared
 * preferences. Tapping a day opens ListadoFichajes for that date.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.calteno.fichajes.entidades.DBFichajes;

import java.util.ArrayList;

public class ListadoSubtotales extends AppCompatActivity {

    /**
     * Rows from the last query, in fecha then hora order.
     */
    ArrayList<DBFichajes> listaFichajes;
    /**
     * Lines shown in the list; each load replaces this with a new list, so any adapter must be
     * rebuilt afterwards.
     */
    ArrayList<String> listaInformacion;
    ListView lvw1;
    ConexionSQLiteHelper conn;

    /**
     * fechabuscar is the date prefix used in the query: a year at the month level and a year plus
     * month at the day level.
     */
    public String fechabuscar, pintahoras, pintamin, pintames, pintadia, cadena, delete;
    // nivel: 0 = subtotales por año, 1 = por mes, 2 = por día
    public Integer mesbuscar, diabuscar, hhent, hhsal, mment, mmsal, onoff, anobuscar, mesencontrar, diaencontrar, anoencontrar;
    /**
     * After calculaTiempo, difhoras and difminutos hold the running total of the current group,
     * which HorasMasMenos reads.
     */
    public Integer difhora, difhoras, difminutos, horaantes, minantes, nivel, diastrabajo, horastrabajo, minutostrabajo, tothorasmin;
    public Integer totminutos, hortot, mintot;
    public String sumarhoras, horasdemas, minutossp, horassp, horasrest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_subtotales);
        conn = new ConexionSQLiteHelper(getApplicationContext(), "bd_fichajes", null, 1);

        lvw1 = findViewById(R.id.lvw_listfic);

        fechabuscar = "";
        sumarhoras = "0000:00";
        onoff = 0;
        nivel = 0;
        // The first load is at the year level with no date prefix.
        ciclotiempos();

        // This must come after ciclotiempos, because listaInformacion is only created inside
        // obtenerLista.
        final ArrayAdapter adaptador = new ArrayAdapter(this, R.layout.list_item_jjc, listaInformacion);
        lvw1.setAdapter(adaptador);



        lvw1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The levels are checked from 2 down to 0 so that a block that raises nivel is not
                // run again by a later check in the same click.
                if (nivel == 2) {
                    onoff = 0;
                    nivel = 2;
                    cadena = (String) lvw1.getItemAtPosition(i);
                    mesbuscar = Integer.parseInt(cadena.substring(5, 7));
                    // "2024/03/07 - 0008:15" gives the key "20240307", which is the fecha format
                    // stored in the table.
                    fechabuscar = (cadena.substring(0, 4) + cadena.substring(5, 7) + cadena.substring(8, 10));

                    Intent miIntent = new Intent(getApplicationContext(), ListadoFichajes.class);
                    miIntent.putExtra("DEL", "0");
                    miIntent.putExtra("FEC", fechabuscar);
                    startActivity(miIntent);
                }
                if (nivel == 1) {
                    onoff = 0;
                    nivel = 2;
                    sumarhoras = "0000:00";
                    cadena = (String) lvw1.getItemAtPosition(i);
                    mesbuscar = Integer.parseInt(cadena.substring(5, 7));
                    // From a month line such as "2024/03 - ..." this gives "202403", so the reload
                    // covers only that month's days.
                    fechabuscar = (cadena.substring(0, 4) + cadena.substring(5, 7));
                    // This clears the adapter built in onCreate. ciclotiempos then makes a new
                    // list, so a new adapter is bound to it.
                    adaptador.clear();
                    ciclotiempos();
                    ArrayAdapter adaptador2 = new ArrayAdapter(getApplicationContext(), R.layout.list_item_jjc, listaInformacion);
                    lvw1.setAdapter(adaptador2);
                    adaptador2.notifyDataSetChanged();
                }
                if (nivel == 0) {
                    // onoff = 0 makes obtenerLista reseed the year, month and day keys from the
                    // first row it reads.
                    onoff = 0;
                    nivel = 1;
                    sumarhoras = "0000:00";
                    cadena = (String) lvw1.getItemAtPosition(i);
                    fechabuscar = (cadena.substring(0, 4));
                    adaptador.clear();
                    ciclotiempos();
                    ArrayAdapter adaptador2 = new ArrayAdapter(getApplicationContext(), R.layout.list_item_jjc, listaInformacion);
                    lvw1.setAdapter(adaptador2);
                    adaptador2.notifyDataSetChanged();
                }
            }
        });
    }

    private void ciclotiempos() {

        consultarListaFichajes();
    }

    private void consultarListaFichajes() {
        SQLiteDatabase db = conn.getReadableDatabase();

        DBFichajes fichajes = null;
        listaFichajes = new ArrayList<DBFichajes>();
        // The prefix is matched against motivo as well as fecha, so rows whose motivo starts with
        // the prefix are included too.
        Cursor cursor = db.rawQuery("SELECT * FROM fichajes WHERE fecha LIKE ? or motivo LIKE ? order by fecha, hora", new String[]{fechabuscar + "%", fechabuscar + "%"});

        // Columns are read by position: id, fecha, hora, entsal, incidencia, ajuste, motivo,
        // latitud, longitud.
        while (cursor.moveToNext()) {

            fichajes = new DBFichajes();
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

    /**
     * Rows arrive sorted, so each group is contiguous. When a row's key differs from the stored
     * one, a line is emitted for the stored group, the key moves on and the running total is
     * reset. The last group is only written after the loop.
     */
    private void obtenerLista() {
        listaInformacion = new ArrayList<String>();
        for (int i = 0; i < listaFichajes.size(); i++) {
            String entsal;
            if (listaFichajes.get(i).getEntsal().equals("I")) {
                entsal = "ENT";
            } else {
                entsal = "SAL";
            }
            String incid = listaFichajes.get(i).getIncidencia();
            if (incid.equals("I")) {
                incid = "INC";
            }
            if (incid.equals("V")) {
                incid = "VAC";
            }
            if (incid.equals("B")) {
                incid = "";
            }

            if (entsal.equals("ENT")) {
                // hora is "HHmm": "0830" gives 8 and 30.
                hhent = Integer.parseInt(listaFichajes.get(i).getHora().substring(0, 2));
                mment = Integer.parseInt(listaFichajes.get(i).getHora().substring(2, 4));
            }
            if (entsal.equals("SAL")) {
                // An exit in the first row is skipped, since no entry has been read before it.
                if (i != 0) {
                    hhsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(0, 2));
                    mmsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(2, 4));
                    calculaTiempo();
                }
            }

            if (onoff == 0) {
                onoff = 1;
                diabuscar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(6, 8));
                mesbuscar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(4, 6));
                anobuscar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(0, 4));
            }
            // A year line reads like "2023 - 1520:30 - 1500:00 [+20:30]": worked time, expected
            // time, and the difference in brackets.
            if (nivel == 0) {
                anoencontrar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(0, 4));
                if (!anoencontrar.equals(anobuscar)) {
                    HorasMasMenos();
                    listaInformacion.add(Integer.toString(anobuscar) + " - " + pintahoras + ":" + pintamin + " - " + horasdemas + " [" + horasrest + "]");
                    anobuscar = anoencontrar;
                    sumarhoras = "0000:00";
                    pintahoras = "0000";
                    pintamin = "00";
                }
            }
            if (nivel == 1) {
                mesencontrar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(4, 6));
                if (!mesencontrar.equals(mesbuscar)) {
                    if (mesbuscar < 10) {
                        pintames = "0" + mesbuscar;
                    } else {
                        pintames = String.valueOf(mesbuscar);
                    }
                    HorasMasMenos();
                    listaInformacion.add(Integer.toString(anobuscar) + "/" + pintames + " - " + pintahoras + ":" + pintamin + " - " + horasdemas + " [" + horasrest + "]");
                    mesbuscar = mesencontrar;
                    sumarhoras = "0000:00";
                    pintahoras = "0000";
                    pintamin = "00";
                }
            }
            if (nivel == 2) {

                diaencontrar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(6, 8));
                mesencontrar = Integer.parseInt(listaFichajes.get(i).getFecha().substring(4, 6));

                // A row from another month, such as one matched through motivo, does not close the
                // current day.
                if (mesencontrar.equals(mesbuscar) && !diaencontrar.equals(diabuscar)) {
                    if (mesbuscar < 10) {
                        pintames = "0" + mesbuscar;
                    } else {
                        pintames = String.valueOf(mesbuscar);
                    }
                    if (diabuscar < 10) {
                        pintadia = "0" + diabuscar;
                    } else {
                        pintadia = String.valueOf(diabuscar);
                    }
                    // Day lines carry only the worked total, with no expected time.
                    listaInformacion.add(Integer.toString(anobuscar) + "/" + pintames + "/" + pintadia + " - " + pintahoras + ":" + pintamin);
                    diabuscar = diaencontrar;
                    sumarhoras = "0000:00";
                    pintahoras = "0000";
                    pintamin = "00";
                }
            }
        }

        if (nivel == 0 && !listaFichajes.isEmpty()) { // sin fichajes no hay ningún año
            HorasMasMenos();
            listaInformacion.add(Integer.toString(anobuscar) + " - " + pintahoras + ":" + pintamin + " - " + horasdemas + " [" + horasrest + "]");
        }
        // At the month level a final line is written for the last month read.
        if (nivel == 1) {
            if (mesbuscar < 10) {
                pintames = "0" + mesbuscar;
            } else {
                pintames = String.valueOf(mesbuscar);
            }
            HorasMasMenos();
            listaInformacion.add(Integer.toString(anobuscar) + "/" + pintames + " - " + pintahoras + ":" + pintamin + " - " + horasdemas + " [" + horasrest + "]");
        }
        if (nivel == 2) {
            if (mesbuscar < 10) {
                pintames = "0" + mesbuscar;
            } else {
                pintames = String.valueOf(mesbuscar);
            }
            if (diabuscar < 10) {
                pintadia = "0" + diabuscar;
            } else {
                pintadia = String.valueOf(diabuscar);
            }
            listaInformacion.add(Integer.toString(anobuscar) + "/" + pintames + "/" + pintadia + " - " + pintahoras + ":" + pintamin);
        }
    }

    @Override
    public void onBackPressed() {
        // From the year or month list, back closes the activity. Only the day list steps back up
        // to the months.
        if (nivel == 0 || nivel == 1) {
            finish();
        }
        if (nivel == 2) {
            onoff = 0;
            nivel = 1;
            sumarhoras = "0000:00";
            // "202403" becomes "2024", so the reload lists every month of that year.
            fechabuscar = fechabuscar.substring(0, 4);
            ciclotiempos();
            ArrayAdapter adaptador2 = new ArrayAdapter(getApplicationContext(), R.layout.list_item_jjc, listaInformacion);
            lvw1.setAdapter(adaptador2);
            adaptador2.notifyDataSetChanged();
        }
    }

    /**
     * Adds the time from the last entry (hhent:mment) to this exit onto sumarhoras. It sets
     * pintahoras and pintamin as zero-padded text, and leaves the new total in difhoras and
     * difminutos.
     */
    private void calculaTiempo() {
        Integer totalMinSal, totalMinEnt;

        totalMinSal = hhsal * 60 + mmsal;
        // With no entry read yet, the entry is taken as the exit itself, so this pair adds 0
        // minutes.
        if (hhent == null) {
            hhent = hhsal;
            mment = mmsal;
        }

        totalMinEnt = hhent * 60 + mment;
        difhora = totalMinSal - totalMinEnt;
        // A negative span means the shift crossed midnight. Entry 22:00 and exit 01:30 give 90 -
        // 1320 = -1230, and adding 1440 gives 210 minutes, or 3:30.
        if (difhora < 0) {
            difhora = difhora + 1440;
        }
        difhoras = (difhora) / 60;
        difminutos = (difhora) % 60;

        // sumarhoras is "HHHH:MM": the hours are at 0..4 and the minutes at 5..7.
        horaantes = Integer.parseInt(sumarhoras.substring(0, 4));
        minantes = Integer.parseInt(sumarhoras.substring(5, 7));

        difhoras = difhoras + horaantes;
        difminutos = difminutos + minantes;
        // Both minute parts are under 60, so their sum is at most 118 and one carry is enough.
        if (difminutos > 59) {
            difminutos = difminutos - 60;
            difhoras = difhoras + 1;
        }
        pintahoras = String.valueOf(difhoras);
        pintamin = String.valueOf(difminutos);
        // Pads the hours to four digits, so 5 becomes "0005" and 150 becomes "0150".
        if (difhoras < 1000) {
            pintahoras = "0" + difhoras;
        }
        if (difhoras < 100) {
            pintahoras = "00" + difhoras;
        }
        if (difhoras < 10) {
            pintahoras = "000" + difhoras;
        }
        if (difhoras == 0) {
            pintahoras = "000" + difhoras;
        }
        if (difminutos < 10) {
            pintamin = "0" + difminutos;
        }
        if (difminutos == 0) {
            pintamin = "0" + difminutos;
        }
        sumarhoras = pintahoras + ":" + pintamin;
    }

    /**
     * Compares the group's worked total with the expected time, which is the daily schedule in "j"
     * times the working days. It writes the expected time to horasdemas and the signed difference
     * to horasrest. When the yyTT setting is empty, both are left empty.
     */
    private void HorasMasMenos() {
        horasdemas = "";
        horasrest = "";

        SharedPreferences preferences = getSharedPreferences("datosint", Context.MODE_PRIVATE);

        // The key is the last two digits of the year plus "TT": 2024 gives "24TT".
        String preftt =preferences.getString(Integer.toString(anobuscar).substring(2, 4)+"TT","");
        if(preftt.isEmpty()){
            return;
        }

        if (nivel == 0) {
            diastrabajo = Integer.parseInt(preferences.getString(Integer.toString(anobuscar).substring(2, 4)+"TT", ""));
        }
        if (nivel == 1) {
            // At the month level, the day count comes from the year digits plus the padded month,
            // for example "2403".
            diastrabajo = Integer.parseInt(preferences.getString(Integer.toString(anobuscar).substring(2, 4)+pintames, ""));
        }
        // "j" holds hours at 0..2 and minutes at 3..5, as in "07:30". With 20 days this gives 140
        // hours, plus 600 minutes, which is 10 more hours and 0 minutes, so the expected time is
        // 150:00.
        horastrabajo = Integer.parseInt(preferences.getString("j", "").substring(0, 2)) * diastrabajo;

        tothorasmin = Integer.parseInt(preferences.getString("j", "").substring(3, 5)) * diastrabajo;
        minutostrabajo = Integer.parseInt(preferences.getString("j", "").substring(3, 5)) * diastrabajo;
        tothorasmin = tothorasmin / 60;

        totminutos = (minutostrabajo) % 60;

        minutossp = "";
        if (totminutos < 10) {
            minutossp = "0";
        }
        horassp = "";
        if (horastrabajo + tothorasmin < 100) {
            horassp = "0";
        }
        horasdemas = horassp + Integer.toString(horastrabajo + tothorasmin) + ":" + minutossp + Integer.toString(totminutos);

        // The difference is worked minus expected, with a borrow of one hour when the minutes go
        // negative.
        hortot = difhoras - (horastrabajo + tothorasmin);

        mintot = difminutos - totminutos;
        if (mintot < 0) {
            hortot = hortot - 1;
            mintot = mintot + 60;
        }

        horassp = "";
        if (hortot >= 0) {
            horassp = "+";
        }
        if (hortot < 10) {
            horassp = horassp + "0";
        }
        // A negative result is turned into its magnitude. Worked 148:20 against 150:00 gives
        // hortot -2 and mintot 20, which becomes 1 and 40 and prints "-01:40". With mintot 0, 60 -
        // 0 carries back into the hours, so -2:00 prints "-02:00".
        if (hortot < 0) {
            hortot = (hortot + 1) * -1;
            mintot = 60 - mintot;
            if (mintot == 60) {
                hortot = hortot + 1;
                mintot = 0;
            }
            if (hortot < 10) {
                horassp = "-0";
            } else {
                horassp = "-";
            }
        }
        minutossp = "";
        if (mintot < 10) {
            minutossp = "0";
        }
        horasrest = horassp + Integer.toString(hortot) + ":" + minutossp + Integer.toString(mintot);
    }

}
