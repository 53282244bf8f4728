/*
 * Lists clock-in and clock-out records from the "fichajes" table whose fecha or motivo starts with
 * the text in the date field, and totals the time between each entry and the exit that follows it.
 * consultarListaFichajes loads rows into listaFichajes, then obtenerLista builds the display lines
 * in listaInformacion. Through calculaTiempo it also accumulates the total by reading and
 * rewriting the "HHHH:MM" text of txthoras, which is why every refresh first resets that text to
 * "0000:00". Tapping a row deletes it when the "DEL" extra was "5", and otherwise shows its
 * details and location. Tapping the total steps the date back one day.
 */
package com.calteno.fichajes;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calteno.fichajes.entidades.DBFichajes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListadoFichajes extends AppCompatActivity {

    ConexionSQLiteHelper conn;
    ArrayList<DBFichajes> listaFichajes;
    ArrayList<String> listaInformacion;
    ListView lvw1;
    Button btnconsulta;
    TextView txthoras;
    EditText edtfechainfor;
    /**
     * ano2, mes2 and dia2 follow java.util.Date's convention of year minus 1900 and months from 0;
     * addfecha is the day offset applied through Calendar.
     */
    public Integer ano2, mes2, dia2, addfecha;
    /**
     * delete holds the "DEL" intent extra; the value "5" makes the next row tap delete that row.
     */
    public String delete, pintahoras, texttoast, pintamin, varToast, messp, diasp, direc;
    /**
     * Start time of the latest ENT row and time of the current SAL row; hhent is a field, so it
     * keeps its value between queries.
     */
    public Integer hhent, mment, hhsal, mmsal;
    public Double latD, lonD;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_fichajes);
        conn = new ConexionSQLiteHelper(getApplicationContext(),"bd_fichajes",null,1);

        lvw1 = findViewById(R.id.lvw_listfic);

        btnconsulta = findViewById(R.id.btn_consulta);

        txthoras = findViewById(R.id.txt_horas);

        edtfechainfor = findViewById(R.id.edt_fechainfor);

        Intent miIntent = getIntent();

        // FEC is read as yyyyMMdd text; the substrings below need at least eight characters.
        String fecha = miIntent.getStringExtra("FEC");

        delete = miIntent.getStringExtra("DEL");

        edtfechainfor.setText(fecha);

        dia2 = Integer.parseInt(edtfechainfor.getText().toString().substring(6,8));
        mes2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(4,6))) - 1;
        // Only the two-digit year is read, and adding 100 gives years since 1900 for the 2000s:
        // "20240315" yields 124, month 2 and day 15.
        ano2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(2,4))) + 100;

        addfecha = 0;

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(ano2, mes2, dia2));
        // With addfecha at 0 this pass through Calendar only normalises the date.
        c.add(Calendar.DATE, addfecha);

        dia2 = c.get(Calendar.DATE);
        mes2 = c.get(Calendar.MONTH);

        ano2 = 119; // año 2019 expresado como año - 1900


        consultarListaFichajes();

        ArrayAdapter adaptador = new ArrayAdapter(this,R.layout.list_item_jjc,listaInformacion);

        lvw1.setAdapter(adaptador);

        btnconsulta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // calculaTiempo adds onto this text, so it must go back to zero before each new
                // query or the previous total would carry over.
                txthoras.setText("0000:00");

                // A shorter entry still runs the query because matching is by prefix, so "202403"
                // lists every record of March 2024.
                if (edtfechainfor.length() == 8){
                    dia2 = Integer.parseInt(edtfechainfor.getText().toString().substring(6,8));
                    mes2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(4,6))) - 1;
                    ano2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(2,4))) + 100;
                }

                addfecha = 0;

                // This clears the adapter created in onCreate; the adaptador declared two lines
                // below is a new local that shadows it and replaces it on the ListView.
                adaptador.clear();
                consultarListaFichajes();
                ArrayAdapter adaptador = new ArrayAdapter(getApplicationContext(),R.layout.list_item_jjc,listaInformacion);
                lvw1.setAdapter(adaptador);
                adaptador.notifyDataSetChanged();

            }
        });

        lvw1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                if (delete.equals("5")){

                    ConexionSQLiteHelper conn = new ConexionSQLiteHelper(getApplicationContext(),"bd_fichajes",null,1);

                    SQLiteDatabase db = conn.getWritableDatabase();

                    // The tapped position indexes listaFichajes directly because obtenerLista
                    // builds the display list in the same order.
                    String sql = "DELETE FROM fichajes WHERE id = "+listaFichajes.get(position).getId();

                    db.execSQL(sql);

                    db.close();
                    // Resetting the flag limits deletion to one tap; later taps show details
                    // instead.
                    delete = "0";


                }else{

                    String fic = "";

                    if (listaFichajes.get(position).getEntsal().equals("I")) fic = "ENT" ; else fic = "SAL";


                    String infolist = "";

                    infolist += getResources().getString(R.string.txt_str_lstfecha) + " " + listaFichajes.get(position).getFecha() + "\n";
                    infolist += getResources().getString(R.string.txt_str_lsthora) + " " + listaFichajes.get(position).getHora() + "\n";
                    infolist += "IO: " + fic  + "\n";
                    infolist += getResources().getString(R.string.txt_str_lstlat) + " " + listaFichajes.get(position).getLatitud() + "\n";
                    infolist += getResources().getString(R.string.txt_str_lstlon) + " " + listaFichajes.get(position).getLongitud() + "\n";

                    latD = Double.parseDouble(listaFichajes.get(position).getLatitud());
                    lonD = Double.parseDouble(listaFichajes.get(position).getLongitud());

                    // "0.0" in either coordinate counts as no location, so no map opens and
                    // varToast selects the short error toast below.
                    if ( listaFichajes.get(position).getLatitud().equals("0.0") || listaFichajes.get(position).getLongitud().equals("0.0")){
                        varToast = "1";
                    }else{
                        // A geo: URI sent to the Google Maps package opens the point in that app.
                        Uri myUri = Uri.parse("geo:" + listaFichajes.get(position).getLatitud() + "," + listaFichajes.get(position).getLongitud());
                        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                        varToast = "0";
                    }

                    if ( !listaFichajes.get(position).getLatitud().equals("0.0") && !listaFichajes.get(position).getLongitud().equals("0.0")){
                        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                        try {
                            // Reverse geocoding asks for one result and appends its first address
                            // line; an IOException leaves the address out.
                            List<Address> list = geocoder.getFromLocation(latD, lonD, 1);
                            if (list != null && !list.isEmpty()) {
                                Address address = list.get(0);
                                direc = address.getAddressLine(0);

                                infolist += getResources().getString(R.string.txt_str_lstdir) + " " + direc + "\n";

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    if (varToast.equals("0")){
                     Toast.makeText(getApplicationContext(),infolist,Toast.LENGTH_LONG).show();
                    }else{

                        texttoast = getResources().getString(R.string.txt_str_geoko);

                        Toast.makeText(getApplicationContext(),texttoast + "\n" + infolist,Toast.LENGTH_SHORT).show();
                    }

                }

                    // Both branches reload the list, so a deleted row disappears; the total is
                    // reset first for the same reason as in the query button.
                    txthoras.setText("0000:00");
                    adaptador.clear();
                    consultarListaFichajes();
                    ArrayAdapter adaptador = new ArrayAdapter(getApplicationContext(),R.layout.list_item_jjc,listaInformacion);
                    lvw1.setAdapter(adaptador);
                    adaptador.notifyDataSetChanged();
                }
        });

        txthoras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (edtfechainfor.length() != 8) return; // solo se vuelve un día atrás desde una fecha completa

                addfecha = addfecha - 1;

                Calendar c = Calendar.getInstance();

                dia2 = Integer.parseInt(edtfechainfor.getText().toString().substring(6,8));
                mes2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(4,6))) - 1;
                ano2 = (Integer.parseInt(edtfechainfor.getText().toString().substring(2,4))) + 100;

                // From "20240301", Date(124, 2, 1) minus one day rolls back into February, giving
                // year 2024, month 1 and day 29; Calendar.YEAR returns the full year here.
                c.setTime(new Date(ano2, mes2, dia2));
                c.add(Calendar.DATE, addfecha);

                dia2 = c.get(Calendar.DATE);
                mes2 = c.get(Calendar.MONTH);
                ano2 = c.get(Calendar.YEAR);

                // Calendar months start at 0, so one is added; single-digit months and days get a
                // leading zero, producing "20240229".
                mes2 ++;

                if (mes2<10){
                    messp = "0";
                }else{
                    messp = "";
                }

                if (dia2<10){
                    diasp = "0";
                }else{
                    diasp = "";
                }

                edtfechainfor.setText( ano2 + messp + mes2 + diasp + dia2);

                // The offset is reset so each tap moves exactly one day back from the date the
                // field now shows.
                addfecha = 0;

                txthoras.setText("0000:00");

                adaptador.clear();
                consultarListaFichajes();
                ArrayAdapter adaptador = new ArrayAdapter(getApplicationContext(),R.layout.list_item_jjc,listaInformacion);
                lvw1.setAdapter(adaptador);
                adaptador.notifyDataSetChanged();

            }
        });

    }



    private void consultarListaFichajes() {
        SQLiteDatabase db = conn.getReadableDatabase();

        DBFichajes ficha = null;
        listaFichajes = new ArrayList<DBFichajes>();
        // Both placeholders get the same prefix; sorting by fecha then hora puts each exit after
        // the entry that obtenerLista pairs it with.
        Cursor cursor = db.rawQuery("SELECT * FROM fichajes WHERE fecha LIKE ? or motivo LIKE ? order by fecha, hora",
                new String[]{edtfechainfor.getText().toString() + "%", edtfechainfor.getText().toString() + "%"});

            while (cursor.moveToNext()){
                ficha = new DBFichajes();
                // Columns are read by position in this order: id, fecha, hora, entsal, incidencia,
                // ajuste, motivo, latitud, longitud.
                ficha.setId(cursor.getInt(0));
                ficha.setFecha(cursor.getString(1));
                ficha.setHora(cursor.getString(2));
                ficha.setEntsal(cursor.getString(3));
                ficha.setIncidencia(cursor.getString(4));
                ficha.setAjuste(cursor.getString(5));
                ficha.setMotivo(cursor.getString(6));
                ficha.setLatitud(cursor.getString(7));
                ficha.setLongitud(cursor.getString(8));


                listaFichajes.add(ficha);
            }
            cursor.close();

        obtenerLista();
        }

    private void obtenerLista() {
        listaInformacion = new ArrayList<String>();

        for (int i=0; i < listaFichajes.size(); i++){



            String entsal = "";

            // fecha is stored as yyyyMMdd and hora as HHmm, so "20240315" and "0830" become
            // "15/03/2024" and "08:30".
            String fecha = (listaFichajes.get(i).getFecha().substring(6,8) + "/" + listaFichajes.get(i).getFecha().substring(4,6) + "/" + listaFichajes.get(i).getFecha().substring(0,4));

            String hora = (listaFichajes.get(i).getHora().substring(0,2) + ":" + listaFichajes.get(i).getHora().substring(2,4));

            // Any code other than "I" is shown as an exit.
            if(listaFichajes.get(i).getEntsal().equals("I")){
                entsal = "ENT";
            }else{
                entsal = "SAL";
            }

            String incidencia = listaFichajes.get(i).getIncidencia();

            // Incidence codes I, V, B and R map to labels; any other value, including an empty
            // one, is kept as it is.
            if (incidencia.equals("I")){
                incidencia = "INC";
            }
            if(incidencia.equals("V")){
                incidencia = getResources().getString(R.string.txt_str_vacas);
            }
            if(incidencia.equals("B")){
                incidencia = getResources().getString(R.string.txt_str_baja);
            }
            if(incidencia.equals("R")){
                incidencia = getResources().getString(R.string.txt_str_ret);
            }

            //--------------------------------


            if (entsal.equals("ENT")){
                // Each entry overwrites the stored start time, so an exit is paired with the
                // latest entry before it.
                hhent = Integer.parseInt(listaFichajes.get(i).getHora().substring(0,2));
                mment = Integer.parseInt(listaFichajes.get(i).getHora().substring(2,4));
            }

            if ((entsal.equals("SAL")) && (i != 0)){ // si i=0 significa que es el primer registro de la tabla
                hhsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(0,2));
                mmsal = Integer.parseInt(listaFichajes.get(i).getHora().substring(2,4));
                calculaTiempo();
            }


            //--------------------------------

            if ( !incidencia.equals("")){
                // An empty incidence adds no suffix, giving lines like "ENT - 15/03/2024 - 08:30".
                incidencia = " - " + incidencia;
            }

            listaInformacion.add(entsal + " - " + fecha + " - " + hora + incidencia );




        }

    }

    /**
     * Adds the span between the last entry time and the current exit time to the total in
     * txthoras; for example, an entry at 08:00 and an exit at 14:30 give 870 − 480 = 390 minutes,
     * which is 6 h 30 min.
     */
    private void calculaTiempo() {

        //--------------------------------

        Integer totalMinSal = (hhsal*60) + mmsal;

        // If no entry has been seen yet, the exit time is used as the start, so the span is zero.
        if (hhent == null){
            hhent = hhsal;
            mment = mmsal;
        }

        Integer totalMinEnt = (hhent*60) + mment;

        // An entry at 22:00 and an exit at 06:00 give 360 − 1320 = −960, and adding 1440 below
        // yields 480 minutes, which is 8 hours.
        int total_minutes = totalMinSal - totalMinEnt;

        if (total_minutes < 0){ // para los turnos que pasan la medianoche
            total_minutes = (24 * 60) + total_minutes;
        }

        int hours = total_minutes / 60;
        int minutes = total_minutes % 60;
        //--------------------------------

        Integer hhini = Integer.parseInt(txthoras.getText().toString().substring(0,4));
        // The total text must be four hour digits, a colon and two minute digits, the shape the
        // "0000:00" resets set up.
        Integer mmini = Integer.parseInt(txthoras.getText().toString().substring(5,7));

        int tothorassum = hours + hhini;
        int totminsum = minutes + mmini;

        // Both minute parts are below 60, so their sum is at most 118 and one carry is enough; 45
        // + 30 = 75 becomes 15 with one hour carried.
        if (totminsum > 59){
            totminsum = totminsum - 60;
            tothorassum++;
        }

        pintahoras = String.valueOf(tothorassum);
        pintamin = String.valueOf(totminsum);

        // The checks run in sequence and the last one that matches wins, padding hours to four
        // digits, so 14 first becomes "014" and then "0014".
        if (tothorassum < 1000){
            pintahoras = "0" + String.valueOf(tothorassum);
        }
        if (tothorassum < 100){
            pintahoras = "00" + String.valueOf(tothorassum);
        }
        if (tothorassum < 10){
            pintahoras = "000" + String.valueOf(tothorassum);
        }
        if (tothorassum== 0){
            pintahoras = "000" + String.valueOf(tothorassum);
        }
        // Minutes are padded to two digits, so 5 becomes "05".
        if (totminsum < 10){
            pintamin = "0" + String.valueOf(totminsum);
        }
        if (totminsum== 0){
            pintamin = "0" + String.valueOf(totminsum);
        }


        txthoras.setText(pintahoras + ":" + pintamin);



    }
}
