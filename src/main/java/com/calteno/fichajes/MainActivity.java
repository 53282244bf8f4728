/*
 * Records work clock-in and clock-out events. Each tap stamps the current date and time, inserts a
 * row into the SQLite table fichajes with the last known coordinates, and keeps running day, month
 * and year totals of time worked in the datosint SharedPreferences file. Those preferences carry
 * the state between launches: key e holds whether the last event was an entry (I) or an exit (O),
 * f and h hold its date and time, and d, m and a hold the totals shown on screen. An entry
 * computes the expected leave time or times and can set a system alarm, while an exit adds the
 * elapsed minutes to all three totals. Pressing the button that doesn't match the expected next
 * event opens OlvidoInOut. Its OK result inserts the missing row and then replays the requested
 * event. Location updates reach the activity through the inner listener, which stores the
 * coordinates and a reverse-geocoded address.
 */
package com.calteno.fichajes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {


    Button btent, btsal, btinf, btntool;
    TextView txtdia, txtmes, txtano, txthoy, txtautor;
    TextView txtsalida, txthorasal, txthorasal2;
    CheckBox chksub, chkala;

    public String ajusteS, anoS, mesS, diaS, horS, minS, horaS;
    public Integer dia, mes, ano, hor, min, hhent, mment;
    public Integer horactual, minactual, horachk, minchk, ds2;

    public String diaW;
    public Integer dia2, mes2, ano2, minsal, horsal;
    /**
     * fechaS is "yyyyMMdd" and horaS is "HHmm" (no colon), as built by calcularFecha; horasalS is
     * "HH:MM". The substring indices used throughout depend on these fixed widths.
     */
    public String fechaS, minactualS, horactualS, verifjor, horacomp,horacomp2;
    /**
     * nextentrasale is "I" or "O", the event the buttons expect next; entrasale is the event
     * currently being recorded. They differ while a forgotten punch is being handled.
     */
    public String incidenciaS, motivoS, ajusmot, entrasale, nextentrasale, messp, diasp, horasp, minsp, minsalS, horsalS, horasalS;
    /**
     * latit and longi start at "0.0" and stay there until the location listener reports a fix.
     * tostado is a toast prefix that is non-empty only while a forgotten punch is replayed.
     */
    public String locONOFF, direc, latit, longi, delete, entsalolv, texttoast, tostado;
    public String ulthor;
    MainActivity.Localizacion Local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btent = findViewById(R.id.btn_entradas);
        btsal = findViewById(R.id.btn_salidas);
        btinf = findViewById(R.id.btn_herramientas);
        btntool = findViewById(R.id.btn_tools);
        txtdia = findViewById(R.id.txt_hordia);
        txtmes = findViewById(R.id.txt_hormes);
        txtano = findViewById(R.id.txt_horano);
        txthoy = findViewById(R.id.txt_hoy);
        txtautor = findViewById(R.id.txt_autor);
        txtsalida = findViewById(R.id.txt_salida);
        txthorasal = findViewById(R.id.txt_horasal);
        txthorasal2 = findViewById(R.id.txt_horasal2);
        chksub = findViewById(R.id.chk_sub);
        chkala = findViewById(R.id.chk_alarma);
        btinf.setBackgroundResource(R.drawable.informeicono);

        latit = "0.0";
        longi = "0.0";
        delete = "0";
        ajusmot = "0";
        tostado = "";

        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();

        // The working-day length is stored as "HH:MM" and defaults to "08:00". Comparing verifjor
        // with "08:00" decides whether the second leave time is shown and which one the alarm
        // uses.
        verifjor=preferences2.getString("j", "");
        if(verifjor.equals("")){
            editor2.putString("j", "08:00");
            verifjor="08:00";
            editor2.apply();
        }

        // An empty e means first run. The totals are seeded with 2, 3 and 4 hour digits ("00:00",
        // "000:00", "0000:00"), and calculaTiempo's substring calls rely on exactly those widths.
        // The exit button stays hidden until entrando sets bt to "1".
        if (preferences2.getString("e", "").equals("")) {
            editor2.putString("e", "O");
            editor2.putString("d", "00:00");
            editor2.putString("m", "000:00");
            editor2.putString("a", "0000:00");
            editor2.putString("bt","0");
            editor2.putString("ip", "0.0.0.0");
            editor2.putString("u", "usuario");
            nextentrasale = "I";
            editor2.apply();
            btsal.setVisibility(View.INVISIBLE);
        }

        // A non-zero yearly total opens AjustarTiempos on every create and exposes the subtotal
        // checkbox that herramientas checks.
        if (!preferences2.getString("a", "").equals("0000:00")) {
            ajustarTiempos();
            chksub.setVisibility(View.VISIBLE);

        } else {
            chksub.setVisibility(View.GONE);
        }
        txthorasal2.setVisibility(View.INVISIBLE);
        // saliendo2 writes "00:00" to s, so an empty s or "00:00" means no shift is open and the
        // leave-time labels are hidden.
        if (preferences2.getString("s", "").equals("") || preferences2.getString("s", "").equals("00:00")) {
            txtsalida.setVisibility(View.INVISIBLE);
            txthorasal.setVisibility(View.INVISIBLE);
            txthorasal2.setVisibility(View.INVISIBLE);
        } else {
            txtsalida.setVisibility(View.VISIBLE);
            txthorasal.setVisibility(View.VISIBLE);
            if(!verifjor.equals("08:00")) txthorasal2.setVisibility(View.VISIBLE);
            txthorasal.setText(preferences2.getString("s", ""));
            txthorasal2.setText(preferences2.getString("s2", ""));
            // Re-applies the "++++" marker if the day total has already passed the working-day
            // length.
            chequearhorasalida();
        }


        // The button icons follow the last stored event: after an exit (O) the next expected event
        // is an entry, and after an entry it is an exit.
        if (preferences2.getString("e", "").equals("O")) {
            nextentrasale = "I";
            btent.setBackgroundResource(R.drawable.entradaicono);
            btsal.setBackgroundResource(R.drawable.salidaiconoverde);
        } else {
            nextentrasale = "O";
            btent.setBackgroundResource(R.drawable.entradaiconoverde);
            btsal.setBackgroundResource(R.drawable.salidaicono);
        }

        txtdia.setText(preferences2.getString("d", ""));
        txtmes.setText(preferences2.getString("m", ""));
        txtano.setText(preferences2.getString("a", ""));

        Calendar calendario = Calendar.getInstance();


        dia2 = calendario.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, so 1 is added below. For example, index 2 with day 5 shows
        // as 05/03.
        mes2 = calendario.get(Calendar.MONTH);
        ano2 = calendario.get(Calendar.YEAR);
        ds2 = calendario.get(Calendar.DAY_OF_WEEK);

        // diasemana must run before the text is built, because it sets diaW from ds2.
        diasemana();
        mes2 = mes2 + 1;
        if (mes2 < 10) messp = "0";
        else messp = "";
        if (dia2 < 10) diasp = "0";
        else diasp = "";


        txthoy.setText(diaW+ " - " + diasp + dia2 + "/" + messp + mes2 + "/" + ano2);


        // The grant result comes back through onRequestPermissionsResult with request code 1000,
        // which then starts location updates.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
        } else {
            locationStart();
        }
    }


    @Override
    protected void onResume() {
        // Re-reads the totals and button state each time the screen returns, so values written to
        // the preferences while another activity was on top are displayed.
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);

        txtdia.setText(preferences2.getString("d", ""));
        txtmes.setText(preferences2.getString("m", ""));
        txtano.setText(preferences2.getString("a", ""));

        if (!preferences2.getString("a", "").equals("0000:00")) {
            chksub.setVisibility(View.VISIBLE);
        }

        btinf.setBackgroundResource(R.drawable.informeicono);

        // bt is "1" once any entry has been pressed, so the exit button stays available from then
        // on.
        if ((preferences2.getString("bt", "").equals("1"))) {
            btsal.setVisibility(View.VISIBLE);
        } else btsal.setVisibility(View.INVISIBLE);

        if (preferences2.getString("e", "").equals("O")) {
            nextentrasale = "I";
            btent.setBackgroundResource(R.drawable.entradaicono);
            btsal.setBackgroundResource(R.drawable.salidaiconoverde);
        } else {
            nextentrasale = "O";
            btent.setBackgroundResource(R.drawable.entradaiconoverde);
            btsal.setBackgroundResource(R.drawable.salidaicono);

        }

        super.onResume();
    }

    private void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Local == null) Local = new MainActivity.Localizacion(); // un solo oyente: pedirlo otra vez sustituye la petición
        Local.setMainActivity(this);
        // A disabled GPS only opens the location settings screen. Execution continues and still
        // registers the network provider below.
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Without either location permission this method requests fine location and returns. A
        // grant re-enters it through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Both providers report to the same listener at most every 600000 ms (ten minutes) or 500
        // metres.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 500, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 500, Local);
    }


    @Override
    protected void onDestroy() {
        // Unregistering the listener stops the location service from calling back into this
        // activity after it is destroyed.
        if (Local != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1000) {
            // Only the first entry of grantResults is checked, which is fine location in both
            // requests made with code 1000.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();
                return;
            }
        }
    }

    /**
     * An inner (non-static) class, so it writes the activity's latit and longi fields directly and
     * forwards each fix to setLocation for geocoding.
     */
    public class Localizacion implements LocationListener {
        MainActivity mainActivity;

        public MainActivity getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // The coordinates are kept as strings because registrarFichaje inserts them as-is.
            latit = String.valueOf(loc.getLatitude());
            longi = String.valueOf(loc.getLongitude());

            this.mainActivity.setLocation(loc);

        }

        @Override
        public void onProviderDisabled(String provider) {

            Toast.makeText(getApplicationContext(), R.string.txt_str_gpsdis, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), R.string.txt_str_gpsen, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }


    }

    ;


    public void setLocation(Location loc) {
        // A coordinate of exactly 0.0 skips geocoding. In that case, and when the lookup fails or
        // finds nothing, direc keeps its previous value.
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address DirCalle = list.get(0);
                    // Only the first address line of the closest match is kept.
                    direc = DirCalle.getAddressLine(0);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void entrando(View view) {
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        // Stores bt as "1" so onResume keeps the exit button visible after the first entry.
        editor2.putString("bt","1");
        editor2.apply();

        btsal.setVisibility(View.VISIBLE);

        entrando2();
    }

    private void entrando2(){
        // Only an expected entry is recorded here. Otherwise the user is sent to declare a
        // forgotten exit.
        if (nextentrasale.equals("I")) {
            locationStart();
            entrasale = "I";
            incidenciaS = "";
            ajusteS = "N";
            motivoS = "";

            // asignarFecha must run before horasalida: on a new day it resets d to "00:00", and
            // both leave-time calculations subtract d.
            asignarFecha();
            btent.setBackgroundResource(R.drawable.entradaiconoverde);
            btsal.setBackgroundResource(R.drawable.salidaicono);
            horasalida();
            txthorasal.setText(horasalS);
            // horasalS is "HH:MM", so the hour is characters 0-1 and the minute is characters 3-4.
            // These must be read before horasalida2 overwrites horasalS.
            Integer hormin=Integer.parseInt(horasalS.substring(0,2));
            Integer minmin=Integer.parseInt(horasalS.substring(3,5));
            horasalida2();
            txthorasal2.setText(horasalS);
            Integer hormin2=Integer.parseInt(horasalS.substring(0,2));
            Integer minmin2=Integer.parseInt(horasalS.substring(3,5));
            // Runs after the labels are set so it can replace either one with "++++" when the day
            // total already reaches that length.
            chequearhorasalida();
            txthorasal.setVisibility(View.VISIBLE);
            txtsalida.setVisibility(View.VISIBLE);
            // With a custom working-day length, the alarm uses the time from horasalida2.
            // Otherwise it uses the fixed eight-hour time.
            if(!verifjor.equals("08:00")) {
                txthorasal2.setVisibility(View.VISIBLE);
                if(chkala.isChecked()) establecerAlarma("Fichar salida", hormin2, minmin2);

            }else{
                if(chkala.isChecked()) establecerAlarma("Fichar salida", hormin, minmin);
            }

        } else {
            tostado="";
            // Request code 4 is handled in onActivityResult. entsalolv remembers which event was
            // requested.
            Intent IR2 = new Intent(MainActivity.this, OlvidoInOut.class);
            IR2.putExtra("OLV", "I");
            entsalolv="I";
            startActivityForResult(IR2, 4);
        }
    }
    /**
     * Compares zero-padded "HH:MM" strings lexicographically, which orders them like times because
     * both have the same width. For example, with d = "08:15", "08:00".compareTo("08:15") is
     * negative, so the first label shows "++++".
     */
    private void chequearhorasalida(){
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        String hj=preferences2.getString("j", "");
        // Rebuilds "HH:MM" from the stored length's characters 0-1 and 3-4.
        String hjornada =  hj.substring(0,2) + ":" + hj.substring(3,5) ;
        String ha9="08:00";
        Integer comp1=ha9.compareTo(preferences2.getString("d", ""));
        Integer comp2=hjornada.compareTo(preferences2.getString("d", ""));
        if(comp1<=0) {
            txthorasal.setText("++++");
        }
        if(comp2<=0) {
            txthorasal2.setText("++++");
        }
    }

    public void saliendo(View view) {
        saliendo2();

    }
    private void saliendo2(){
        // Mirrors entrando2: only an expected exit is recorded, and otherwise a forgotten entry is
        // declared.
        if (nextentrasale.equals("O")) {
            locationStart();
            entrasale = "O";
            incidenciaS = "";
            ajusteS = "N";
            motivoS = "";
            asignarFecha();
            btent.setBackgroundResource(R.drawable.entradaicono);
            btsal.setBackgroundResource(R.drawable.salidaiconoverde);
            txthorasal.setVisibility(View.INVISIBLE);
            txthorasal2.setVisibility(View.INVISIBLE);
            txtsalida.setVisibility(View.INVISIBLE);

            SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();
            // "00:00" in s is the marker that onCreate reads as no open shift.
            editor2.putString("s", "00:00");
            editor2.apply();
        } else {
            tostado="";
            Intent IR2 = new Intent(MainActivity.this, OlvidoInOut.class);
            IR2.putExtra("OLV", "O");
            entsalolv="O";
            startActivityForResult(IR2, 4);
        }

    }

    private void establecerAlarma(String mensaje, int hora, int minutos) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, mensaje);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hora);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minutos);
        // The alarm is set only if some installed app handles ACTION_SET_ALARM. Otherwise nothing
        // happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void asignarFecha() {
        // Fills fechaS and horaS with the current date and time, which every branch below uses.
        calcularFecha();
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();


        if (nextentrasale.equals("I")) {

            editor2.putString("e", "I");
            nextentrasale = "O";

            // On the first entry f is empty. It is applied at once so that the prefix comparisons
            // below read a full date; apply updates the in-memory preferences immediately.
            if (preferences2.getString("f", "").equals("")) {
                editor2.putString("f", fechaS);
                editor2.apply();
            }


            // f and fechaS are "yyyyMMdd", so the first four characters compare years and the
            // first six compare year and month. A change resets the matching total.
            if (!preferences2.getString("f", "").substring(0, 4).equals(fechaS.substring(0, 4))) {
                editor2.putString("a", "0000:00");
                txtano.setText("0000:00");
            }

            if (!preferences2.getString("f", "").substring(0, 6).equals(fechaS.substring(0, 6))) {
                editor2.putString("m", "000:00");
                txtmes.setText("000:00");
            }


            // An entry on a different date starts a new day: the day total is reset, exp is set to
            // "1", and SQLite2XLS is opened after the values are applied.
            if (!preferences2.getString("f", "").equals(fechaS)) {
                editor2.putString("f", fechaS);
                editor2.putString("h", horaS);

                editor2.putString("d", "00:00");
                txtdia.setText("00:00");

                editor2.putString("exp", "1");

                editor2.apply();
                Intent i = new Intent(this, SQLite2XLS.class);
                startActivity(i);


            } else {
                editor2.putString("h", horaS);
                editor2.apply();
            }


        } else { //SALIDA
            editor2.putString("e", "O");

            // An exit on a different date from the stored entry records that entry date as the
            // motive. ajusmot then makes AjustarTiempos open once after the row is saved.
            if (!preferences2.getString("f", "").equals(fechaS)) {

                motivoS = preferences2.getString("f", "");
                ajusmot = "1";
            }

            nextentrasale = "I";
            // h is stored as "HHmm" without a colon, unlike the totals, so minutes are characters
            // 2-3. These fields must be set before calculaTiempo reads them.
            hhent = Integer.parseInt(preferences2.getString("h", "").substring(0, 2));
            mment = Integer.parseInt(preferences2.getString("h", "").substring(2, 4));
            editor2.putString("f", fechaS);
            editor2.putString("h", horaS);


            calculaTiempo();

        }

        // The insert uses the fields set above. The editor's e, f and h are applied only
        // afterwards, while calculaTiempo has already applied its own editor for the totals.
        registrarFichaje();
        editor2.apply();

        if(ajusmot.equals("1")) {
            ajustarTiempos();
            ajusmot="0";
        }

        String INOUT; //PARA MOSTRAR EN EL TOAST
        if (entrasale.equals("I")) {
            INOUT="ENT";
        } else {
            INOUT="SAL";
        }

        // tostado is non-empty only while onActivityResult replays an event, so that toast is
        // marked as following a forgotten punch.
        texttoast= tostado +" "+getResources().getString(R.string.txt_str_ficok);
        Toast.makeText(this, texttoast + " "+ INOUT + " - " + fechaS + " " + horaS, Toast.LENGTH_LONG).show();

    }

    /**
     * Elapsed minutes from the stored entry time to horaS wrap across midnight by adding 1440. For
     * example, entry "2230" and exit "0615" give 375 - 1350 = -975, plus 1440 = 465 minutes, which
     * is 7 h 45 min.
     */
    private void calculaTiempo() {

        Integer calhhsal = Integer.parseInt(horaS.substring(0, 2));
        Integer calmmsal = Integer.parseInt(horaS.substring(2, 4));
        Integer calmmthe = (calhhsal * 60) + calmmsal;
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();

        Integer calmmthen = (hhent * 60) + mment;

        Integer calres = calmmthe - calmmthen;

        if (calres < 0) {
            calres = calres + 1440;
        }

        int calhhres = calres / 60;
        int calminres = calres % 60;
        // The totals are parsed at fixed positions: d is "HH:MM", m is "HHH:MM" and a is
        // "HHHH:MM". These positions assume the widths written by onCreate and by this method.
        Integer firhh = Integer.parseInt(preferences2.getString("d", "").substring(0, 2));
        Integer firmm = Integer.parseInt(preferences2.getString("d", "").substring(3, 5));
        Integer fimhh = Integer.parseInt(preferences2.getString("m", "").substring(0, 3));
        Integer fimmm = Integer.parseInt(preferences2.getString("m", "").substring(4, 6));
        Integer fihhh = Integer.parseInt(preferences2.getString("a", "").substring(0, 4));
        Integer fihmm = Integer.parseInt(preferences2.getString("a", "").substring(5, 7));

        // Minutes carry into hours. For example, d = "01:30" plus 7 h 45 min gives 75 minutes,
        // which becomes 15 with one hour carried, so the result is "09:15".
        int hopera = firhh + calhhres;
        int ripera = firmm + calminres;

        if (ripera > 59) {
            ripera = ripera - 60;
            hopera = hopera + 1;
        }

        String sthor = String.valueOf(hopera);
        String stmin = String.valueOf(ripera);

        if (hopera < 10) {
            sthor = "0" + String.valueOf(hopera);
        }

        if (hopera == 0) {
            sthor = "0" + String.valueOf(hopera);
        }
        if (ripera < 10) {
            stmin = "0" + String.valueOf(ripera);
        }

        if (ripera == 0) {
            stmin = "0" + String.valueOf(ripera);
        }

        txtdia.setText(sthor + ":" + stmin);
        editor2.putString("d", txtdia.getText().toString());


        int mehoper = fimhh + calhhres;
        int meriper = fimmm + calminres;

        if (meriper > 59) {
            meriper = meriper - 60;
            mehoper = mehoper + 1;
        }

        String meshor = String.valueOf(mehoper);
        String mesmin = String.valueOf(meriper);

        // The padding checks run from widest to narrowest, so a later, smaller case overwrites the
        // earlier one. For example, 45 gives "045" and 7 gives "007".
        if (mehoper < 100) {
            meshor = "0" + String.valueOf(mehoper);
        }
        if (mehoper < 10) {
            meshor = "00" + String.valueOf(mehoper);
        }

        if (mehoper == 0) {
            meshor = "00" + String.valueOf(mehoper);
        }

        if (meriper < 10) {
            mesmin = "0" + String.valueOf(meriper);
        }

        if (meriper == 0) {
            mesmin = "0" + String.valueOf(meriper);
        }

        txtmes.setText(meshor + ":" + mesmin);
        editor2.putString("m", txtmes.getText().toString());

        int anohoper = calhhres + fihhh;
        int anoriper = calminres + fihmm;

        if (anoriper > 59) {
            anoriper = anoriper - 60;
            anohoper = anohoper + 1;
        }

        String meshora = String.valueOf(anohoper);
        String mesmina = String.valueOf(anoriper);
        // Same cascade for four hour digits. For example, 120 becomes "0120" and 9 becomes "0009".
        if (anohoper < 1000) {
            meshora = "0" + String.valueOf(anohoper);
        }
        if (anohoper < 100) {
            meshora = "00" + String.valueOf(anohoper);
        }

        if (anohoper < 10) {
            meshora = "000" + String.valueOf(anohoper);
        }

        if (anohoper == 0) {
            meshora = "000" + String.valueOf(anohoper);
        }

        if (anoriper < 10) {
            mesmina = "0" + String.valueOf(anoriper);
        }

        if (anoriper == 0) {
            mesmina = "0" + String.valueOf(anoriper);
        }

        txtano.setText(meshora + ":" + mesmina);
        editor2.putString("a", txtano.getText().toString());


        editor2.apply();

    }

    private void registrarFichaje() {
        // Opens the helper for database bd_fichajes, version 1. The insert is parameterized and
        // the connection is closed after each row.
        ConexionSQLiteHelper conn = new ConexionSQLiteHelper(this, "bd_fichajes", null, 1);
        SQLiteDatabase db = conn.getWritableDatabase();

        if (latit.equals(null)) latit = "0.0";
        if (longi.equals(null)) longi = "0.0";

        db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{fechaS, horaS, entrasale, incidenciaS, ajusteS, motivoS, latit, longi});
        db.close();
    }

    public void ayuda(View view) {
        Intent i = new Intent(this, Ayuda.class);
        startActivity(i);

    }

    public void herramientas(View view) {
        // The subtotal checkbox switches between the subtotal list and the full punch list.
        if (chksub.isChecked()) {
            Intent i = new Intent(this, ListadoSubtotales.class);
            startActivity(i);

        } else {
            delete = "0";
            Intent IR2 = new Intent(MainActivity.this, ListadoFichajes.class);
            // Called to get today's date in "yyyyMMdd" for FEC. It also overwrites horaS.
            calcularFecha();
            IR2.putExtra("DEL", delete);
            IR2.putExtra("FEC", fechaS);
            startActivity(IR2);
            delete = "0";
        }

    }

    public void tools(View view) {
        // DEL is "5" for the tools screen and "0" for the list screen. The field is reset to "0"
        // after each launch.
        delete = "5";
        Intent IR3 = new Intent((MainActivity.this), Herramientas.class);
        IR3.putExtra("DEL", delete);
        startActivity(IR3);
        delete = "0";
    }

    /**
     * Zero-pads every part to a fixed width. For example, 09:05 on 3 February gives fechaS = the
     * year followed by "0203", and horaS = "0905".
     */
    private void calcularFecha() {

        Calendar calendario = Calendar.getInstance();

        dia = calendario.get(Calendar.DATE);
        mes = calendario.get(Calendar.MONTH);
        ano = calendario.get(Calendar.YEAR);
        hor = calendario.get(Calendar.HOUR_OF_DAY);
        min = calendario.get(Calendar.MINUTE);


        mes = mes + 1;

        anoS = String.valueOf(ano);
        mesS = String.valueOf(mes);
        diaS = String.valueOf(dia);
        horS = String.valueOf(hor);
        minS = String.valueOf(min);

        if (mes < 10) mesS = "0" + mesS;
        if (dia < 10) diaS = "0" + diaS;
        if (hor < 10) horS = "0" + horS;
        if (min < 10) minS = "0" + minS;

        fechaS = anoS + mesS + diaS;
        horaS = horS + minS;
    }

    /**
     * Expected leave time = now + 8 hours - day total so far, wrapped to 0-23. For example, at
     * 09:10 with d = "02:30": hours 17 - 2 = 15, minutes 10 - 30 = -20, which becomes 40 with one
     * hour borrowed, giving "14:40". The result is stored under s.
     */
    private void horasalida() {

        Calendar calendario = Calendar.getInstance();
        horsal = calendario.get(Calendar.HOUR_OF_DAY) + 8;
        minsal = calendario.get(Calendar.MINUTE);
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();

        horactualS = preferences2.getString("d", "").substring(0, 2);
        minactualS = preferences2.getString("d", "").substring(3, 5);

        int horact = Integer.parseInt(horactualS);
        int minact = Integer.parseInt(minactualS);

        horsal = horsal - horact;
        minsal = minsal - minact;

        if (minsal < 0) {
            minsal = minsal + 60;
            horsal = horsal - 1;
        }
        if (horsal > 23) horsal = horsal - 24;

        if (horsal < 0) {
            horsal = horsal + 24;
        }

        horsalS = String.valueOf(horsal);
        minsalS = String.valueOf(minsal);
        if (minsal < 10) minsalS = "0" + minsalS;
        if (horsal < 10) horsalS = "0" + horsalS;
        horasalS = horsalS + ":" + minsalS;
        editor2.putString("s", horasalS);

        editor2.apply();
    }
    /**
     * Same calculation using the stored working-day length instead of eight hours. Because its
     * minutes are added, the sum can pass 59 and carry. For example, with a length of "07:45", now
     * 16:30 and d = "00:00": hours 23, minutes 75 become 15 with one hour carried, and 24 wraps to
     * 0, giving "00:15". The result is stored under s2.
     */
    private void horasalida2() {

        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        int hj=Integer.parseInt(preferences2.getString("j", "").substring(0,2));
        int mj=Integer.parseInt(preferences2.getString("j", "").substring(3,5));

        Calendar calendario = Calendar.getInstance();
        horsal = calendario.get(Calendar.HOUR_OF_DAY) + hj;
        minsal = calendario.get(Calendar.MINUTE) +mj;


        horactualS = preferences2.getString("d", "").substring(0, 2);
        minactualS = preferences2.getString("d", "").substring(3, 5);

        int horact = Integer.parseInt(horactualS);
        int minact = Integer.parseInt(minactualS);

        horsal = horsal - horact;
        minsal = minsal - minact;

        if (minsal > 59) {
            minsal = minsal - 60;
            horsal = horsal +1;
        }

        if (minsal < 0) {
            minsal = minsal + 60;
            horsal = horsal - 1;
        }

        if (horsal > 23) horsal = horsal - 24;

        if (horsal < 0) {
            horsal = horsal + 24;
        }

        horsalS = String.valueOf(horsal);
        minsalS = String.valueOf(minsal);
        if (minsal < 10) minsalS = "0" + minsalS;
        if (horsal < 10) horsalS = "0" + horsalS;
        horasalS = horsalS + ":" + minsalS;
        editor2.putString("s2", horasalS);

        editor2.apply();
    }

    private void diasemana() {

        String idioma = getResources().getString(R.string.txt_str_idioma);
        // ds2 uses Calendar numbering, from 1 (Sunday) to 7 (Saturday). A language code other than
        // ES, EN or FR leaves diaW unchanged.
        if (idioma.equals("ES")) {       //DIAS DE LA SEMANA

            if (ds2 == 1) diaW = "DO";
            if (ds2 == 2) diaW = "LU";
            if (ds2 == 3) diaW = "MA";
            if (ds2 == 4) diaW = "MI";
            if (ds2 == 5) diaW = "JU";
            if (ds2 == 6) diaW = "VI";
            if (ds2 == 7) diaW = "SA";
        }

        if (idioma.equals("EN")) {       //DIAS DE LA SEMANA

            if (ds2 == 1) diaW = "SU";
            if (ds2 == 2) diaW = "MO";
            if (ds2 == 3) diaW = "TU";
            if (ds2 == 4) diaW = "WE";
            if (ds2 == 5) diaW = "TH";
            if (ds2 == 6) diaW = "FR";
            if (ds2 == 7) diaW = "SA";
        }

        if (idioma.equals("FR")) {       //DIAS DE LA SEMANA

            if (ds2 == 1) diaW = "DI";
            if (ds2 == 2) diaW = "LU";
            if (ds2 == 3) diaW = "MA";
            if (ds2 == 4) diaW = "ME";
            if (ds2 == 5) diaW = "JE";
            if (ds2 == 6) diaW = "VE";
            if (ds2 == 7) diaW = "SA";
        }
    }
    private void registrarDobleFichaje() {
        SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);

        ConexionSQLiteHelper conn = new ConexionSQLiteHelper(this, "bd_fichajes", null, 1);
        SQLiteDatabase db = conn.getWritableDatabase();
        String latit = "0.0"; // el fichaje olvidado no tiene posición; la conocida sigue para el actual
        String longi = "0.0";
        // The forgotten punch's date, time, event type and motive are read from the preferences
        // under fo, ho, eo and mo. The row is marked with incidencia "I".
        fechaS=preferences2.getString("fo", "");
        horaS=preferences2.getString("ho", "");
        incidenciaS = "I";
        ajusteS = "N";
        // These assignments overwrite the shared fields. The replayed event that follows calls
        // asignarFecha, which recomputes fechaS and horaS from the clock.
        entrasale = preferences2.getString("eo", "");
        motivoS = preferences2.getString("mo", "");
        db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud)  VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{fechaS, horaS, entrasale, incidenciaS, ajusteS, motivoS, latit, longi});
        db.close();
    }

    private void ajustarTiempos() {

        // Only launches AjustarTiempos. Nothing is returned to this activity.
        Intent intent = new Intent(getApplicationContext(), AjustarTiempos.class);

        startActivity(intent);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PROCESAR LAS COSAS QUE VUELVEN DE UN SUBWINDOW cuando se hace un lanzamiento con StartActivityForResult
        if (requestCode == 4) {  //FICHAJE OLVIDADO
            if (resultCode == RESULT_OK) {

                // The forgotten row is inserted first so that it comes before the replayed event
                // in the table. tostado is set next so the replayed event's toast carries the
                // prefix.
                registrarDobleFichaje();
                tostado=getResources().getString(R.string.txt_str_tostado);

                SharedPreferences preferences2 = getSharedPreferences("datosint", Context.MODE_PRIVATE);
                // A forgotten exit means the user pressed entry, so nextentrasale is forced to "I"
                // and entrando2 records it instead of reopening this dialog. A forgotten entry
                // replays the exit the same way.
                if (preferences2.getString("eo", "").equals("O")) {
                    nextentrasale = "I";
                    entrando2();
                }else{
                    nextentrasale = "O";
                    saliendo2();

                }
                // The time adjustment screen is opened after every accepted forgotten punch, and
                // the prefix is cleared so later toasts don't carry it.
                ajustarTiempos();
                tostado="";

            }
        }
    }
}
