package com.calteno.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// Ayudas de las pruebas: arrancar la app, seguir las actividades que lanza y leer sus datos
class Pruebas {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // La actividad MAIN/LAUNCHER del manifiesto, como la arranca Android
    static MainActivity arrancar() {
        // The launch intent picks the launcher activity from the manifest instead of a fixed
        // class.
        Intent lanzador = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return (MainActivity) abrir(lanzador);
    }

    static Activity abrir(Intent intent) {
        try {
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume until it is visible.
            Activity actividad = Robolectric.buildActivity(clase, intent).setup().get();
            // Work posted while starting runs now, before the test looks at the screen.
            esperar();
            return actividad;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void esperar() {
        // Only tasks already due run, and delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Abre la última actividad de la clase dada que se lanzó (las lanzadas después se descartan)
    @SuppressWarnings("unchecked")
    static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent;
        do {
            // Started intents are consumed in order, so the ones skipped here cannot be read
            // again. Running out fails with the class name.
            intent = shadowOf(desde).getNextStartedActivity();
            assertNotNull(clase.getName(), intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(clase.getName()));
        return (T) abrir(intent);
    }

    // Devuelve a 'desde' el resultado con que terminó 'hija', como hace Android
    static void devolver(Activity desde, Activity hija) {
        // The child's own intent tells which startActivityForResult call the result answers.
        shadowOf(desde).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
    }

    // La actividad, que pidió el permiso de almacenamiento y lo espera, lo recibe del usuario y
    // vuelve a empezar: devuelve la actividad que empieza de nuevo
    @SuppressWarnings("unchecked")
    static <T extends Activity> T permitirAlmacenamiento(T actividad) {
        assertFalse(actividad.isFinishing());
        // The permission must have been requested with code 1, the code used in the callback
        // below.
        assertEquals(1, shadowOf(actividad).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        actividad.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(actividad.isFinishing());
        // After the grant the activity finishes and starts again, and the new instance is the one
        // returned.
        return (T) siguiente(actividad, actividad.getClass());
    }

    static String ahora(String formato, int minutos) {
        Calendar c = Calendar.getInstance();
        // Negative minutes go back in time, and Calendar rolls over days: -1440 gives yesterday.
        c.add(Calendar.MINUTE, minutos);
        return new SimpleDateFormat(formato).format(c.getTime());
    }

    static void pulsar(Activity actividad, int... ids) {
        for (int id : ids) actividad.findViewById(id).performClick();
    }

    static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        // The same "datosint" file that the tests preset and check.
        return app().getSharedPreferences("datosint", Context.MODE_PRIVATE);
    }

    // Guarda filas en bd_fichajes, con el formato de filas()
    static void insertar(String... filas) {
        SQLiteDatabase db = new ConexionSQLiteHelper(app(), "bd_fichajes", null, 1).getWritableDatabase();
        for (String fila : filas) {
            db.execSQL("INSERT INTO fichajes (fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    fila.split("\\|", -1));
        }
        db.close();
    }

    // Filas de bd_fichajes: fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud
    static List<String> filas() {
        SQLiteDatabase db = new ConexionSQLiteHelper(app(), "bd_fichajes", null, 1).getReadableDatabase();
        List<String> filas = new ArrayList<>();
        // Ordering by id returns rows in insertion order.
        try (Cursor c = db.rawQuery("SELECT fecha, hora, entsal, incidencia, ajuste, motivo, latitud, longitud FROM fichajes ORDER BY id", null)) {
            while (c.moveToNext()) {
                StringBuilder fila = new StringBuilder();
                // A NULL column appears as the text null.
                for (int i = 0; i < 8; i++) fila.append(i > 0 ? "|" : "").append(c.getString(i));
                filas.add(fila.toString());
            }
        }
        db.close();
        return filas;
    }
}
