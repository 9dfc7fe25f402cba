/*
 * Stand-in for the RegPluv collection server (the real one is a PHP site that cannot be had here).
 * It keeps the readings in memory and the uploaded files in a folder, and answers from what was
 * posted. Under /sitio_nuevo/android.php/RegPluv/ it serves:
 *   guardaRegistro  keeps a reading (needs id_pluv and id_bd_cel)
 *   get_info/8      answers an INSERT of the readings it holds for the table named in "tabla"
 *   uploadFile      saves the multipart upload of HttpFileUploader as IMEI_filename
 * Start: java stubs/servidor/ServidorPluv.java PORT [FOLDER]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorPluv {
    static final String RUTA = "/sitio_nuevo/android.php/RegPluv/";
    static final String[] COLUMNAS = {"id", "imei", "fecha", "fechaHora", "lon", "lat", "accuracy",
            "updated", "status", "id_pluv", "valor"};
    private static final Pattern NOMBRE = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern ARCHIVO = Pattern.compile("filename=\"([^\"]*)\"");

    /** Readings kept, by IMEI and id_bd_cel, so a row sent again replaces its copy. */
    public final Map<String, Map<String, String>> puntos = new LinkedHashMap<>();
    private final Path carpeta;
    private final HttpServer server;

    public ServidorPluv(int puerto, Path carpeta) throws IOException {
        this.carpeta = carpeta;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext(RUTA + "guardaRegistro", e -> responder(e, guardaRegistro(formulario(e))));
        server.createContext(RUTA + "get_info/8", e -> responder(e, getInfo(formulario(e))));
        server.createContext(RUTA + "uploadFile", e -> responder(e, uploadFile(e)));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path carpeta = Paths.get(args.length > 1 ? args[1] : ".");
        Files.createDirectories(carpeta);
        new ServidorPluv(Integer.parseInt(args[0]), carpeta);
        System.out.println("ServidorPluv en 127.0.0.1:" + args[0] + ", archivos en " + carpeta.toAbsolutePath());
    }

    public void detener() {
        server.stop(0);
    }

    private synchronized String guardaRegistro(Map<String, String> f) {
        for (String campo : new String[] {"id_pluv", "id_bd_cel"}) {
            if (f.get(campo) == null || f.get(campo).isEmpty()) {
                return respuesta(0, "Falta " + campo);
            }
        }
        puntos.put(f.get("imei") + "/" + f.get("id_bd_cel"), f);
        return respuesta(1, "Insertado");
    }

    private synchronized String getInfo(Map<String, String> f) {
        String tabla = f.get("tabla");
        if (!"puntos".equals(tabla) || puntos.isEmpty()) {
            return respuesta(0, "No hay datos de la tabla " + tabla);
        }
        List<String> filas = new ArrayList<>();
        for (Map<String, String> p : puntos.values()) {
            List<String> valores = new ArrayList<>();
            for (String columna : COLUMNAS) {
                String v = p.get(columna.equals("id") ? "id_bd_cel" : columna);
                valores.add(v == null ? "NULL" : "'" + v.replace("'", "''") + "'");
            }
            filas.add("(" + String.join(",", valores) + ")");
        }
        String qry = "INSERT INTO puntos (" + String.join(",", COLUMNAS) + ") VALUES " + String.join(",", filas);
        return "{\"success\":1,\"msg\":\"OK\",\"qry\":" + json(qry) + "}";
    }

    private String uploadFile(HttpExchange e) throws IOException {
        String tipo = String.valueOf(e.getRequestHeaders().getFirst("Content-Type"));
        int b = tipo.indexOf("boundary=");
        if (b < 0) {
            return respuesta(0, "Se esperaba multipart/form-data");
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String cuerpo = new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String imei = null, nombreArchivo = null, datos = null;
        for (String parte : cuerpo.split(Pattern.quote("--" + tipo.substring(b + 9)))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) {
                continue;
            }
            String cabecera = parte.substring(0, fin), valor = parte.substring(fin + 4, parte.length() - 2);
            Matcher nombre = NOMBRE.matcher(cabecera), archivo = ARCHIVO.matcher(cabecera);
            if (archivo.find()) {
                nombreArchivo = archivo.group(1);
                datos = valor;
            } else if (nombre.find() && nombre.group(1).equals("imei")) {
                imei = valor;
            }
        }
        if (imei == null || imei.isEmpty() || nombreArchivo == null) {
            return respuesta(0, "Faltan imei o archivo");
        }
        Path destino = carpeta.resolve(imei + "_" + Paths.get(nombreArchivo).getFileName());
        Files.write(destino, datos.getBytes(StandardCharsets.ISO_8859_1));
        return respuesta(1, "Archivo guardado");
    }

    private static Map<String, String> formulario(HttpExchange e) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                // a field sent twice keeps its first value
                campos.putIfAbsent(URLDecoder.decode(par.substring(0, igual), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return campos;
    }

    private static String respuesta(int success, String msg) {
        return "{\"success\":" + success + ",\"msg\":" + json(msg) + "}";
    }

    /** A JSON string literal; all but printable ASCII is written as \\uXXXX. */
    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void responder(HttpExchange e, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.ISO_8859_1);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = e.getResponseBody()) {
            os.write(bytes);
        }
    }
}
