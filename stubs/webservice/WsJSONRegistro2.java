// SUSTITUTO (stand-in) del servicio web de la empresa, webservice/wsJSONRegistro2.php (PHP sobre
// MariaDB), que aquí no se puede tener. Escrito a partir de la llamada de la app (Herramientas):
// un servidor HTTP que atiende GET /webservice/wsJSONRegistro2.php?usuario=&entsal=&horaent=&horasal=
// &inciden=&ajuste=&motivo=&latitud=&longitud=, guarda esos campos en la tabla registro de una base
// MariaDB real y responde el registro guardado como objeto JSON; si no puede guardarlo, responde
// un error HTTP 500.
// Uso: java -cp <mariadb-java-client.jar> stubs/webservice/WsJSONRegistro2.java [host] [puerto]
// Base de datos: variables WS_BD_URL, WS_BD_USUARIO y WS_BD_CLAVE (por defecto
// jdbc:mariadb://127.0.0.1:3306/fichajes, usuario fichajes, clave fichajes).
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class WsJSONRegistro2 {

    static final String[] CAMPOS = {"usuario", "entsal", "horaent", "horasal", "inciden", "ajuste", "motivo", "latitud", "longitud"};

    public static void main(String[] args) throws IOException {
        HttpServer servidor = arrancar(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("wsJSONRegistro2 en http://" + servidor.getAddress().getHostString() + ":" + servidor.getAddress().getPort() + "/webservice/wsJSONRegistro2.php");
    }

    public static HttpServer arrancar(String host, int puerto) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(host, puerto), 0);
        servidor.createContext("/webservice/wsJSONRegistro2.php", WsJSONRegistro2::registrar);
        servidor.start();
        return servidor;
    }

    public static Connection conectar() throws SQLException {
        return DriverManager.getConnection(ajuste("WS_BD_URL", "jdbc:mariadb://127.0.0.1:3306/fichajes"),
                ajuste("WS_BD_USUARIO", "fichajes"), ajuste("WS_BD_CLAVE", "fichajes"));
    }

    private static String ajuste(String nombre, String defecto) {
        String valor = System.getenv(nombre);
        return valor == null ? defecto : valor;
    }

    private static void registrar(HttpExchange peticion) throws IOException {
        Map<String, String> datos = new HashMap<>();
        String consulta = peticion.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                datos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        int codigo;
        StringBuilder json = new StringBuilder("{");
        try (Connection bd = conectar()) {
            StringBuilder columnas = new StringBuilder("CREATE TABLE IF NOT EXISTS registro (id INT AUTO_INCREMENT PRIMARY KEY");
            for (String campo : CAMPOS) columnas.append(", ").append(campo).append(" VARCHAR(100)");
            bd.createStatement().execute(columnas + ")");
            PreparedStatement alta = bd.prepareStatement("INSERT INTO registro (" + String.join(", ", CAMPOS)
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < CAMPOS.length; i++) alta.setString(i + 1, datos.getOrDefault(CAMPOS[i], ""));
            alta.executeUpdate();
            ResultSet clave = alta.getGeneratedKeys();
            clave.next();
            json.append("\"id\":").append(clave.getLong(1));
            for (String campo : CAMPOS) json.append(",\"").append(campo).append("\":\"").append(texto(datos.getOrDefault(campo, ""))).append('"');
            codigo = 200;
        } catch (SQLException e) {
            json.append("\"error\":\"").append(texto(String.valueOf(e.getMessage()))).append('"');
            codigo = 500;
        }
        byte[] respuesta = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        peticion.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        peticion.sendResponseHeaders(codigo, respuesta.length);
        try (OutputStream salida = peticion.getResponseBody()) {
            salida.write(respuesta);
        }
    }

    private static String texto(String valor) {
        return valor.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
