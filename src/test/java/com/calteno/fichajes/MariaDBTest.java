package com.calteno.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import webservice.WsJSONRegistro2;

// Trabajo 12: enviar los fichajes a la MariaDB de la empresa por su servicio web (sustituto en stubs/)
@RunWith(RobolectricTestRunner.class)
public class MariaDBTest {

    private Herramientas enviar(String ip, boolean geo) throws Exception {
        MainActivity main = Pruebas.arrancar();
        Pruebas.prefs().edit().putString("ip", ip).putString("u", "ana").commit();
        main.findViewById(R.id.btn_entradas).performClick();
        main.findViewById(R.id.btn_salidas).performClick();
        main.findViewById(R.id.btn_tools).performClick();
        Herramientas herramientas = Pruebas.siguiente(main, Herramientas.class);
        ((CheckBox) herramientas.findViewById(R.id.chk_geo)).setChecked(geo);
        herramientas.findViewById(R.id.btn_mariadb).performClick();
        Confirmar confirmar = Pruebas.siguiente(herramientas, Confirmar.class);
        confirmar.findViewById(R.id.btn_confirmar).performClick();
        Pruebas.devolver(herramientas, confirmar);
        for (int i = 0; i < 200 && herramientas.ok + herramientas.ko < 2; i++) {
            Thread.sleep(50);
            Pruebas.esperar();
        }
        for (String fila : Pruebas.filas()) assertTrue(fila, fila.contains("|X|"));
        return herramientas;
    }

    @Test
    public void losFichajesLleganAMariaDB() throws Exception {
        HttpServer servidor = WsJSONRegistro2.arrancar("127.0.0.1", 0);
        try (Connection bd = WsJSONRegistro2.conectar()) {
            bd.createStatement().execute("DROP TABLE IF EXISTS registro");
            Herramientas herramientas = enviar("127.0.0.1:" + servidor.getAddress().getPort(), true);
            assertEquals(2, herramientas.ok.intValue());
            assertEquals(0, herramientas.ko.intValue());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 registros OK"));

            List<String> enviados = new ArrayList<>();
            ResultSet filas = bd.createStatement().executeQuery("SELECT usuario, entsal, horaent, horasal, ajuste, latitud FROM registro ORDER BY entsal");
            while (filas.next()) {
                enviados.add(filas.getString(1) + "|" + filas.getString(2) + "|" + filas.getString(3) + "|" + filas.getString(4) + "|" + filas.getString(5) + "|" + filas.getString(6));
            }
            List<String> locales = Pruebas.filas();
            assertEquals(2, enviados.size());
            assertEquals("ana|I|" + locales.get(0).substring(0, 13) + "|N|0.0", enviados.get(0));
            assertEquals("ana|O|" + locales.get(1).substring(0, 13) + "|N|0.0", enviados.get(1));
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void sinServidorCuentaKO() throws Exception {
        Herramientas herramientas = enviar("127.0.0.1:1", false);
        assertEquals(0, herramientas.ok.intValue());
        assertEquals(2, herramientas.ko.intValue());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("0 registros OK y 2 KO"));
    }
}
