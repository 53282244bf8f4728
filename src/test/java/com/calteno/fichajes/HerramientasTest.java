/*
 * Tests the Herramientas screen reached from MainActivity's btn_tools: manual punches, holiday and
 * sick leave, deleting rows, exporting and importing backups, app settings and working days per
 * month. The herramientas() helper seeds a finished day from 08:00 to 18:00 in both the rows and
 * the preferences. Export and import both need external storage. They first request the
 * permission, then finish and restart once it is granted, which Pruebas.permitirAlmacenamiento
 * plays out. exportar() and copia() are also used by FicharTest to find the backup file.
 */
package com.calteno.fichajes;

import static com.calteno.fichajes.Pruebas.ahora;
import static com.calteno.fichajes.Pruebas.pulsar;
import static com.calteno.fichajes.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// La pantalla de herramientas
@RunWith(RobolectricTestRunner.class)
public class HerramientasTest {

    /**
     * Both dates are computed once per class load from the device clock; AYER is 1440 minutes
     * earlier than HOY.
     */
    static final String HOY = ahora("yyyyMMdd", 0), AYER = ahora("yyyyMMdd", -1440);

    // La pantalla de herramientas de quien entró hoy a las 08:00 y salió a las 18:00
    static Herramientas herramientas() {
        // Rows and preferences describe the same 10-hour day, so d, m and a all hold 10 hours and
        // nothing needs recalculating at launch.
        Pruebas.insertar(HOY + "|0800|I||N||0.0|0.0", HOY + "|1800|O||N||0.0|0.0");
        Pruebas.prefs().edit().putString("e", "O").putString("f", HOY).putString("h", "1800").putString("bt", "1")
                .putString("d", "10:00").putString("m", "010:00").putString("a", "0010:00").commit();
        MainActivity main = Pruebas.arrancar();
        main.findViewById(R.id.btn_tools).performClick();
        return Pruebas.siguiente(main, Herramientas.class);
    }

    @Test
    public void fichajeManual() {
        Herramientas herramientas = herramientas();
        // Without first picking an earlier date and time, btn_alta is refused with a toast and no
        // row is added.
        pulsar(herramientas, R.id.btn_incidencia, R.id.btn_dmas, R.id.btn_alta);
        assertEquals("La fecha y hora deben ser anteriores al último fichaje", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Pruebas.filas().size());

        // After this click sequence the form holds yesterday at 0804, ENT and chk_ret, which
        // btn_alta stores as incidencia R.
        pulsar(herramientas, R.id.edt_fecha, R.id.edt_fecha, R.id.btn_hh, R.id.btn_mm, R.id.edt_hora, R.id.edt_io, R.id.edt_io, R.id.chk_ret);
        assertEquals("ENT", texto(herramientas, R.id.edt_io));
        pulsar(herramientas, R.id.btn_alta);
        List<String> filas = Pruebas.filas();
        assertEquals(3, filas.size());
        assertEquals(AYER + "|0804|I|R|N||0.0|0.0", filas.get(2));
        assertTrue(Pruebas.siguiente(herramientas, AjustarTiempos.class).isFinishing());
        // d stays at today's 08:00 to 18:00 span, because the manual row falls on yesterday.
        assertEquals("10:00", Pruebas.prefs().getString("d", ""));
    }

    private void ausencia(int boton, String incidencia) {
        Herramientas herramientas = herramientas();
        pulsar(herramientas, boton, R.id.btn_alta);
        assertEquals(2, Pruebas.filas().size());
        pulsar(herramientas, boton, boton, R.id.edt_fecha, R.id.btn_alta);
        List<String> filas = Pruebas.filas();
        assertEquals(List.of(AYER + "|0000|I|" + incidencia + "|N||0.0|0.0", AYER + "|0000|O|" + incidencia + "|N||0.0|0.0"), filas.subList(2, 4));
    }

    @Test
    public void vacaciones() {
        ausencia(R.id.btn_vacac, "V");
    }

    @Test
    public void baja() {
        ausencia(R.id.btn_enfermo, "B");
    }

    @Test
    public void borrarFichajes() {
        Herramientas herramientas = herramientas();
        // btn_herramientas asks for confirmation through Confirmar, then opens ListadoFichajes;
        // clicking item 0 there deletes the 08:00 entry, leaving only the exit.
        pulsar(herramientas, R.id.btn_herramientas);
        Confirmar confirmar = Pruebas.siguiente(herramientas, Confirmar.class);
        pulsar(confirmar, R.id.btn_confirmar);
        Pruebas.devolver(herramientas, confirmar);
        ListadoFichajes listado = Pruebas.siguiente(herramientas, ListadoFichajes.class);
        shadowOf((ListView) listado.findViewById(R.id.lvw_listfic)).performItemClick(0);
        assertEquals(List.of(HOY + "|1800|O||N||0.0|0.0"), Pruebas.filas());
    }

    static File copia(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "Download/Fichajes/" + nombre);
    }

    static Herramientas exportar() {
        // The Download folder must exist before export. The first SQLite2XLS run has no storage
        // permission, so it writes nothing and requests it. The instance restarted once permission
        // is granted writes the file and finishes.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        Herramientas herramientas = herramientas();
        pulsar(herramientas, R.id.btn_export);
        SQLite2XLS copia = Pruebas.siguiente(herramientas, SQLite2XLS.class);
        assertFalse(copia("BackupFichajes.txt").exists());
        assertTrue(Pruebas.permitirAlmacenamiento(copia).isFinishing());
        return herramientas;
    }

    @Test
    public void exportarCopia() throws Exception {
        MainActivity main = Pruebas.arrancar();
        main.findViewById(R.id.btn_tools).performClick();
        pulsar(Pruebas.siguiente(main, Herramientas.class), R.id.btn_export);
        // With no rows, export stops at a toast and starts nothing.
        assertEquals("No hay fichajes que exportar", ShadowToast.getTextOfLatestToast());

        exportar();
        // The data backup is semicolon-separated with a header and includes the id column; the
        // preferences backup has one key;value line per preference.
        assertEquals(List.of("id;fecha;hora;entsal;incidencia;ajuste;motivo;latitud;longitud",
                "1;" + HOY + ";0800;I;;N;;0.0;0.0", "2;" + HOY + ";1800;O;;N;;0.0;0.0"), Files.readAllLines(copia("BackupFichajes.txt").toPath()));
        assertTrue(Files.readAllLines(copia("BackupPrefsFichajes.txt").toPath()).contains("f;" + HOY));
    }

    private Map<String, ?> importar(boolean borrar) {
        Herramientas herramientas = exportar();
        Map<String, ?> exportadas = Pruebas.prefs().getAll();
        // u is changed after the export, so restoring the exported preferences must overwrite it.
        Pruebas.prefs().edit().putString("u", "otro").commit();
        // Permission is withdrawn again, so CSV2QQLite goes through the same request-and-restart
        // path as the export.
        shadowOf(Pruebas.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // la copia, sin permiso aún
        pulsar(herramientas, R.id.btn_import);
        Confirmar confirmar = Pruebas.siguiente(herramientas, Confirmar.class);
        ((CheckBox) confirmar.findViewById(R.id.chk_borrar)).setChecked(borrar);
        pulsar(confirmar, R.id.btn_confirmar);
        Pruebas.devolver(herramientas, confirmar);
        CSV2QQLite importacion = Pruebas.permitirAlmacenamiento(Pruebas.siguiente(herramientas, CSV2QQLite.class));
        assertTrue(importacion.isFinishing());
        assertTrue(Pruebas.siguiente(importacion, AjustarTiempos.class).isFinishing());
        return exportadas;
    }

    @Test
    public void importarCopiaTrasBorrar() {
        // fo is stored before the export, so it is part of both the exported and the imported
        // preferences.
        Pruebas.prefs().edit().putString("fo", "").commit();
        Map<String, ?> exportadas = importar(true);
        assertEquals(List.of(HOY + "|0800|I||N||0.0|0.0", HOY + "|1800|O||N||0.0|0.0"), Pruebas.filas());
        Map<String, ?> importadas = new HashMap<>(Pruebas.prefs().getAll());
        // chkb is dropped before comparing, since the import adds it to the preferences and it is
        // not part of the snapshot.
        importadas.remove("chkb");
        assertEquals(exportadas, importadas);
    }

    @Test
    public void importarCopiaSinBorrarLaAnade() {
        // Inserted before herramientas() runs, this row gets id 1, so the backup holds 3 rows.
        // Importing without deleting appends them after the 3 existing ones, for 6 rows. Index 3
        // is the first imported row, the yesterday row, and its empty coordinates stay empty
        // rather than becoming 0.0.
        Pruebas.insertar(AYER + "|0900|I||N|||"); // sin latitud ni longitud
        importar(false);
        List<String> filas = Pruebas.filas();
        assertEquals(6, filas.size());
        assertEquals(AYER + "|0900|I||N|||", filas.get(3));
    }

    @Test
    public void ajustes() {
        Herramientas herramientas = herramientas();
        pulsar(herramientas, R.id.btn_ajustes);
        AjustesApp ajustes = Pruebas.siguiente(herramientas, AjustesApp.class);
        ((EditText) ajustes.findViewById(R.id.edt_ip)).setText("127.0.0.1:8089");
        ((EditText) ajustes.findViewById(R.id.edt_user)).setText("ana");
        // One click each on btn_hh2, btn_mm2 and edt_jor leaves j at 09:04.
        pulsar(ajustes, R.id.btn_hh2, R.id.btn_mm2, R.id.edt_jor, R.id.btn_ok);
        assertTrue(ajustes.isFinishing());
        assertEquals("127.0.0.1:8089", Pruebas.prefs().getString("ip", ""));
        assertEquals("ana", Pruebas.prefs().getString("u", ""));
        assertEquals("09:04", Pruebas.prefs().getString("j", ""));
    }

    @Test
    public void diasLaborables() {
        Herramientas herramientas = herramientas();
        pulsar(herramientas, R.id.btn_cal);
        DiasLaborables calendario = Pruebas.siguiente(herramientas, DiasLaborables.class);
        ((EditText) calendario.findViewById(R.id.edt_ene)).setText("20");
        ((EditText) calendario.findViewById(R.id.edt_dic)).setText("19");
        pulsar(calendario, R.id.btn_ok3);
        String ano = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
        // Keys are the two-digit year plus the month number. Months left untouched are saved as 0,
        // and the TT key holds the sum, 20 + 19 = 39.
        assertEquals("20", Pruebas.prefs().getString(ano + "01", ""));
        assertEquals("0", Pruebas.prefs().getString(ano + "06", ""));
        assertEquals("39", Pruebas.prefs().getString(ano + "TT", ""));
        assertTrue(calendario.isFinishing());
    }
}
