/*
 * Tests sending local rows from Herramientas over HTTP to the WsJSONRegistro2 server, started
 * in-process on a free port (0). The stored records are read back through
 * WsJSONRegistro2.conectar, so the first test needs a database reachable with the WS_BD_* settings
 * or their defaults. Sending runs in the background, so enviar polls the ok and ko counters on
 * Herramientas while draining the main looper. After each send the local rows are checked for X
 * (sent) or N (not sent) in the ajuste column.
 */
package com.calteno.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

// Enviar los fichajes a la MariaDB de la empresa por su servicio web (sustituto en stubs/)
@RunWith(RobolectricTestRunner.class)
public class MariaDBTest {

    // Herramientas de quien ha fichado hoy la entrada y la salida, con el servidor en 'ip'
    private Herramientas herramientas(String ip) {
        MainActivity main = Pruebas.arrancar();
        Pruebas.prefs().edit().putString("ip", ip).putString("u", "ana").commit();
        // One click each on entry, exit and tools leaves two local rows for today, both unsent.
        Pruebas.pulsar(main, R.id.btn_entradas, R.id.btn_salidas, R.id.btn_tools);
        return Pruebas.siguiente(main, Herramientas.class);
    }

    // Enviar a MariaDB, confirmado, hasta tener 'respuestas' respuestas en total
    private void enviar(Herramientas herramientas, int respuestas) throws Exception {
        Pruebas.pulsar(herramientas, R.id.btn_mariadb);
        Confirmar confirmar = Pruebas.siguiente(herramientas, Confirmar.class);
        Pruebas.pulsar(confirmar, R.id.btn_confirmar);
        Pruebas.devolver(herramientas, confirmar);
        // Waits at most 200 × 50 ms, about 10 s. Draining the looper each time lets the callbacks
        // that update ok and ko run.
        for (int i = 0; i < 200 && herramientas.ok + herramientas.ko < respuestas; i++) {
            Thread.sleep(50);
            Pruebas.esperar();
        }
    }

    @Test
    public void losFichajesLleganAMariaDB() throws Exception {
        HttpServer servidor = WsJSONRegistro2.arrancar("127.0.0.1", 0);
        try (Connection bd = WsJSONRegistro2.conectar()) {
            // Dropping the table leaves only the records sent by this test; the server recreates
            // it on the first request.
            bd.createStatement().execute("DROP TABLE IF EXISTS registro");
            Herramientas herramientas = herramientas("127.0.0.1:" + servidor.getAddress().getPort());
            // Ticking chk_geo makes the first send include coordinates.
            Pruebas.pulsar(herramientas, R.id.chk_geo);
            enviar(herramientas, 2);
            assertEquals(2, herramientas.ok.intValue());
            assertEquals(0, herramientas.ko.intValue());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 registros OK"));
            for (String fila : Pruebas.filas()) assertTrue(fila, fila.contains("|X|"));
            // ya enviados: con chk_mdb se envían otra vez todos; sin chk_geo, sin coordenadas
            Pruebas.pulsar(herramientas, R.id.chk_mdb, R.id.chk_geo);
            enviar(herramientas, 2);
            assertEquals(2, herramientas.ok.intValue());

            List<String> enviados = new ArrayList<>();
            ResultSet filas = bd.createStatement().executeQuery("SELECT usuario, entsal, horaent, horasal, ajuste, latitud FROM registro ORDER BY ajuste, entsal");
            while (filas.next()) {
                enviados.add(filas.getString(1) + "|" + filas.getString(2) + "|" + filas.getString(3) + "|" + filas.getString(4) + "|" + filas.getString(5) + "|" + filas.getString(6));
            }
            List<String> locales = Pruebas.filas();
            // The first 13 characters of a local row are its date and time joined by a pipe, which
            // lines up with the horaent and horasal columns in the joined result.
            String entrada = "ana|I|" + locales.get(0).substring(0, 13) + "|", salida = "ana|O|" + locales.get(1).substring(0, 13) + "|";
            assertEquals(List.of(entrada + "N|0.0", salida + "N|0.0", entrada + "X|", salida + "X|"), enviados);
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void sinServidorCuentaKO() throws Exception {
        // Nothing listens on port 1 of the local host, so both requests fail and are counted in
        // ko.
        Herramientas herramientas = herramientas("127.0.0.1:1");
        enviar(herramientas, 2);
        assertEquals(0, herramientas.ok.intValue());
        assertEquals(2, herramientas.ko.intValue());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("0 registros OK y 2 KO"));
        // lo que no llegó sigue sin marcar, para enviarlo otra vez
        for (String fila : Pruebas.filas()) assertTrue(fila, fila.contains("|N|"));
    }
}
