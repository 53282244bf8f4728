/*
 * Tests clocking in and out from the main screen under Robolectric, checking the rows left in
 * bd_fichajes, the datosint preferences, the on-screen labels and the intents started. Each test
 * seeds preferences and rows, launches MainActivity with Pruebas.arrancar() and clicks its
 * buttons. ultimoFichaje and olvido are shared helpers. The first seeds a past punch. The second
 * walks through the OlvidoInOut screen that MainActivity opens, passes that screen's result back
 * to MainActivity and returns the resulting rows.
 */
package com.calteno.fichajes;

import static com.calteno.fichajes.Pruebas.ahora;
import static com.calteno.fichajes.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.AlarmClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

// Fichar la entrada y la salida desde la pantalla principal
@RunWith(RobolectricTestRunner.class)
public class FicharTest {

    @Test
    public void entradaYSalida() {
        // Location permission and an enabled GPS provider are set before launch, so MainActivity
        // can register its GPS listener; the listener count checked at the end depends on this.
        shadowOf(Pruebas.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) Pruebas.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registers an activity that resolves ACTION_SET_ALARM, so the package manager reports a
        // handler for the alarm intent during the test.
        ResolveInfo reloj = new ResolveInfo();
        reloj.activityInfo = new ActivityInfo();
        reloj.activityInfo.packageName = "com.android.deskclock";
        reloj.activityInfo.name = "SetAlarm";
        shadowOf(Pruebas.app().getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SET_ALARM), reloj);

        MainActivity main = Pruebas.arrancar();
        Location sitio = new Location(LocationManager.GPS_PROVIDER);
        sitio.setLatitude(40.4168);
        sitio.setLongitude(-3.7038);
        // The fix is simulated and the main looper drained before clocking in, so the inserted row
        // carries 40.4168 and -3.7038 instead of empty coordinates.
        shadowOf(lm).simulateLocation(sitio);
        Pruebas.esperar();

        // chk_alarma is ticked before the entry, and that is why an ACTION_SET_ALARM intent is
        // expected among the started activities.
        main.findViewById(R.id.chk_alarma).performClick();
        main.findViewById(R.id.btn_entradas).performClick();

        List<String> filas = Pruebas.filas();
        assertEquals(1, filas.size());
        assertEquals(ahora("yyyyMMdd|HHmm", 0) + "|I||N||40.4168|-3.7038", filas.get(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_salidas).getVisibility());
        // 8 * 60 minutes: after an entry made now, txt_horasal shows now plus 8 hours, and the
        // alarm's EXTRA_HOUR is the hour part of that same time.
        assertEquals(ahora("HH:mm", 8 * 60), texto(main, R.id.txt_horasal));
        Intent alarma = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarma.getAction());
        assertEquals(Integer.parseInt(ahora("HH", 8 * 60)), alarma.getIntExtra(AlarmClock.EXTRA_HOUR, -1));

        // la entrada fue ayer una hora más tarde que ahora: 23 horas pasando la medianoche
        Pruebas.prefs().edit().putString("h", ahora("HHmm", 60)).commit();
        main.findViewById(R.id.btn_salidas).performClick();

        filas = Pruebas.filas();
        assertEquals(2, filas.size());
        assertTrue(filas.get(1), filas.get(1).startsWith(ahora("yyyyMMdd|HHmm", 0) + "|O||N|"));
        // The preferences start empty in each test, so d, m and a hold exactly the 23 hours,
        // padded to two, three and four hour digits.
        assertEquals("23:00", Pruebas.prefs().getString("d", ""));
        assertEquals("023:00", Pruebas.prefs().getString("m", ""));
        assertEquals("0023:00", Pruebas.prefs().getString("a", ""));
        assertEquals("23:00", texto(main, R.id.txt_hordia));
        assertEquals("0023:00", texto(main, R.id.txt_horano));
        // al fichar se vuelve a pedir la posición con el mismo oyente, no con uno más cada vez
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /**
     * Last punch is an exit today, with j at 07:30 and d at 07:10, so 20 minutes of j remain.
     * After the new entry, txt_horasal2 is expected at now plus those 20 minutes and txt_horasal
     * at now plus 50.
     */
    @Test
    public void previsionDeLaJornadaConMinutosPendientes() {
        Pruebas.prefs().edit().putString("e", "O").putString("f", ahora("yyyyMMdd", 0)).putString("bt", "1").putString("j", "07:30")
                .putString("d", "07:10").putString("m", "007:10").putString("a", "0007:10").commit();
        MainActivity main = Pruebas.arrancar();
        main.findViewById(R.id.btn_entradas).performClick();
        assertEquals(ahora("HH:mm", 50), texto(main, R.id.txt_horasal));
        assertEquals(ahora("HH:mm", 20), texto(main, R.id.txt_horasal2));
    }

    // Estado de quien fichó por última vez 'entsal' el 20261209 a la hora dada
    static MainActivity ultimoFichaje(String entsal, String hora) {
        // All three totals are zeroed and h set to the given time, and the same punch is inserted
        // as a row, so the database and the preferences agree.
        Pruebas.prefs().edit().putString("e", entsal).putString("f", "20261209").putString("h", hora).putString("bt", "1")
                .putString("d", "00:00").putString("m", "000:00").putString("a", "0000:00").commit();
        Pruebas.insertar("20261209|" + hora + "|" + entsal + "||N||0.0|0.0");
        return Pruebas.arrancar();
    }

    // Pulsa 'boton' de la pantalla principal y los botones dados de OlvidoInOut, que devuelve su resultado
    static List<String> olvido(MainActivity main, int boton, int... botones) {
        main.findViewById(boton).performClick();
        // siguiente skips any other activities started earlier and opens only the OlvidoInOut one;
        // devolver then hands its result code and intent to main.
        OlvidoInOut olvido = Pruebas.siguiente(main, OlvidoInOut.class);
        Pruebas.pulsar(olvido, botones);
        Pruebas.devolver(main, olvido);
        return Pruebas.filas();
    }

    /**
     * The last punch is an entry at 08:00 on a past day, so btn_entradas opens OlvidoInOut for the
     * missing exit; cancelling with btn_canolv adds nothing and leaves only the seeded row.
     */
    @Test
    public void salidaOlvidada() {
        // The Download folder and write permission exist beforehand, so the backup made on the
        // first entry of a new day can write its file without asking.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        shadowOf(Pruebas.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = ultimoFichaje("I", "0800");
        assertEquals(1, olvido(main, R.id.btn_entradas, R.id.btn_canolv).size());

        List<String> filas = olvido(main, R.id.btn_entradas, R.id.btn_hholv, R.id.btn_mmolv, R.id.txt_horolv, R.id.btn_regolv);
        assertEquals(3, filas.size());
        assertEquals("20261209|0909|O|I|N|0|0.0|0.0", filas.get(1));
        assertTrue(filas.get(2), filas.get(2).startsWith(ahora("yyyyMMdd", 0) + "|") && filas.get(2).contains("|I||N|"));
        assertTrue(Pruebas.siguiente(main, AjustarTiempos.class).isFinishing());
        // la primera entrada de un día nuevo hace la copia de seguridad
        Pruebas.siguiente(main, SQLite2XLS.class);
        assertTrue(HerramientasTest.copia("BackupFichajes.txt").exists());
    }

    @Test
    public void entradaOlvidadaAntesDeLaUltimaSalidaEsDelDiaSiguiente() {
        // Last punch is an exit at 2300. One btn_hholv click gives 0005, which is earlier than
        // 2300. The forgotten entry is therefore dated 20261210 and keeps 20261209 in motivo, and
        // the exit that follows also carries 20261209 there.
        List<String> filas = olvido(ultimoFichaje("O", "2300"), R.id.btn_salidas, R.id.btn_hholv, R.id.btn_regolv);
        assertEquals(3, filas.size());
        assertEquals("20261210|0005|I|I|N|20261209|0.0|0.0", filas.get(1));
        assertTrue(filas.get(2), filas.get(2).contains("|O||N|20261209|"));
    }
}
