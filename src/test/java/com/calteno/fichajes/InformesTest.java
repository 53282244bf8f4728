/*
 * Tests the views built from the stored rows: recalculating the totals at launch, the per-day list
 * in ListadoFichajes and the year, month and day drill-down in ListadoSubtotales. conTotales
 * inserts rows and stores totals and a last punch in the preferences, then launches MainActivity.
 * lista reads a ListView's items back as strings. The last test checks the page the Ayuda screen
 * loads.
 */
package com.calteno.fichajes;

import static com.calteno.fichajes.Pruebas.ahora;
import static com.calteno.fichajes.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// Recalcular los totales, informe del día, subtotales y ayuda
@RunWith(RobolectricTestRunner.class)
public class InformesTest {

    /**
     * Reads the adapter's items through String.valueOf, so the assertions compare exactly the text
     * each item produces.
     */
    static List<String> lista(ListView lista) {
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) textos.add(String.valueOf(lista.getAdapter().getItem(i)));
        return textos;
    }

    // Con totales guardados, la app recalcula al arrancar
    static MainActivity conTotales(String... filas) {
        // The stored a of 0001:00 does not match these rows, so launching starts AjustarTiempos,
        // which rewrites the totals and the last punch.
        Pruebas.insertar(filas);
        Pruebas.prefs().edit().putString("e", "O").putString("f", "20261209").putString("h", "1200")
                .putString("d", "00:00").putString("m", "000:00").putString("a", "0001:00").commit();
        return Pruebas.arrancar();
    }

    @Test
    public void recalculaDiaMesYAnoDesdeLaBaseDeDatos() {
        // 20261109 has 08:00 to 12:00, 4 hours. The other shift runs from 22:00 on 20261209 to
        // 06:30 the next day, 8h30. d and m hold the 8h30, a holds 4h + 8h30 = 12:30, and f, h and
        // e are taken from the last row.
        MainActivity main = conTotales("20261109|0800|I||N||0.0|0.0", "20261109|1200|O||N||0.0|0.0",
                "20261209|2200|I||N||0.0|0.0", "20261210|0630|O||N|20261209|0.0|0.0");
        AjustarTiempos ajuste = Pruebas.siguiente(main, AjustarTiempos.class);
        assertTrue(ajuste.isFinishing());
        assertEquals("08:30", Pruebas.prefs().getString("d", ""));
        assertEquals("008:30", Pruebas.prefs().getString("m", ""));
        assertEquals("0012:30", Pruebas.prefs().getString("a", ""));
        assertEquals("20261210", Pruebas.prefs().getString("f", ""));
        assertEquals("0630", Pruebas.prefs().getString("h", ""));
        assertEquals("O", Pruebas.prefs().getString("e", ""));
    }

    @Test
    public void informeDelDia() {
        String hoy = ahora("yyyyMMdd", 0), ayer = ahora("yyyyMMdd", -1440);
        // Rows are shown with the date as dd/MM/yyyy, and incidencia R appears as RETRASO.
        String hoyS = hoy.substring(6) + "/" + hoy.substring(4, 6) + "/" + hoy.substring(0, 4);
        MainActivity main = conTotales(ayer + "|0900|I||N||40.4|-3.7", ayer + "|1000|O||N||0.0|0.0",
                hoy + "|0800|I|R|N||0.0|0.0", hoy + "|1230|O||N||0.0|0.0");
        main.findViewById(R.id.btn_herramientas).performClick();
        ListadoFichajes listado = Pruebas.siguiente(main, ListadoFichajes.class);
        ListView filas = listado.findViewById(R.id.lvw_listfic);
        assertEquals(List.of("ENT - " + hoyS + " - 08:00 - RETRASO", "SAL - " + hoyS + " - 12:30"), lista(filas));
        // 0004:30 is the span from 08:00 to 12:30.
        assertEquals("0004:30", texto(listado, R.id.txt_horas));

        // Clicking a row only shows its raw data in a toast and leaves the total unchanged.
        shadowOf(filas).performItemClick(1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Fecha: " + hoy));
        assertEquals("0004:30", texto(listado, R.id.txt_horas));

        // Clicking txt_horas steps the date back one day: yesterday's 09:00 to 10:00 gives
        // 0001:00. Its first row has coordinates, so clicking it starts a geo: intent with them.
        listado.findViewById(R.id.txt_horas).performClick();
        assertEquals(ayer, texto(listado, R.id.edt_fechainfor));
        assertEquals("0001:00", texto(listado, R.id.txt_horas));
        assertEquals(2, filas.getAdapter().getCount());
        shadowOf(filas).performItemClick(0);
        Intent mapa = shadowOf(listado).getNextStartedActivity();
        assertEquals("geo:40.4,-3.7", mapa.getDataString());

        ((android.widget.EditText) listado.findViewById(R.id.edt_fechainfor)).setText("20261109");
        // The rows are dated relative to the real clock, so 20261109 holds none and the total
        // shows 0000:00.
        listado.findViewById(R.id.btn_consulta).performClick();
        assertEquals(0, filas.getAdapter().getCount());
        assertEquals("0000:00", texto(listado, R.id.txt_horas));
        // con solo año y mes no hay día del que volver atrás
        ((android.widget.EditText) listado.findViewById(R.id.edt_fechainfor)).setText("202611");
        listado.findViewById(R.id.txt_horas).performClick();
        assertEquals("202611", texto(listado, R.id.edt_fechainfor));
    }

    @Test
    public void subtotalesPorAnoMesYDia() {
        MainActivity main = conTotales("20251103|0800|I||N||0.0|0.0", "20251103|1300|O||N||0.0|0.0",
                "20261102|0800|I||N||0.0|0.0", "20261102|1830|O||N||0.0|0.0",
                "20261209|0800|I||N||0.0|0.0", "20261209|1800|O||N||0.0|0.0");
        // With j at 08:00, each working-day count gives an expected total. 26TT=3 gives 24:00,
        // 2611=1 gives 08:00 and 2612=2 gives 16:00. The bracket is worked minus expected, for
        // example 20:30 − 24:00 = −03:30. 2025 has no counts, so both fields stay empty.
        Pruebas.prefs().edit().putString("j", "08:00").putString("26TT", "3").putString("2611", "1").putString("2612", "2").commit();
        ((CheckBox) main.findViewById(R.id.chk_sub)).setChecked(true);
        main.findViewById(R.id.btn_herramientas).performClick();
        ListadoSubtotales subtotales = Pruebas.siguiente(main, ListadoSubtotales.class);
        ListView filas = subtotales.findViewById(R.id.lvw_listfic);
        assertEquals(List.of("2025 - 0005:00 -  []", "2026 - 0020:30 - 024:00 [-03:30]"), lista(filas));

        // Clicks drill down from year to months to days. onBackPressed goes up one level, back to
        // the two months, and clicking a day opens ListadoFichajes for that date.
        shadowOf(filas).performItemClick(1);
        assertEquals(List.of("2026/11 - 0010:30 - 08:00 [+02:30]", "2026/12 - 0010:00 - 016:00 [-06:00]"), lista(filas));
        shadowOf(filas).performItemClick(1);
        assertEquals(List.of("2026/12/09 - 0010:00"), lista(filas));
        subtotales.onBackPressed();
        assertEquals(2, filas.getAdapter().getCount());
        shadowOf(filas).performItemClick(1);
        shadowOf(filas).performItemClick(0);
        ListadoFichajes dia = Pruebas.siguiente(subtotales, ListadoFichajes.class);
        assertEquals("0010:00", texto(dia, R.id.txt_horas));
    }

    @Test
    public void subtotalesSinFichajes() {
        // With no rows the subtotal list is empty.
        MainActivity main = conTotales();
        ((CheckBox) main.findViewById(R.id.chk_sub)).setChecked(true);
        main.findViewById(R.id.btn_herramientas).performClick();
        ListadoSubtotales subtotales = Pruebas.siguiente(main, ListadoSubtotales.class);
        assertEquals(0, ((ListView) subtotales.findViewById(R.id.lvw_listfic)).getAdapter().getCount());
    }

    @Test
    public void ayuda() {
        MainActivity main = Pruebas.arrancar();
        main.findViewById(R.id.txt_autor).performClick();
        Ayuda ayuda = Pruebas.siguiente(main, Ayuda.class);
        // Checks the exact address given to the WebView in Ayuda.
        assertEquals("https://docs.example/ayuda/pub", shadowOf((WebView) ayuda.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
