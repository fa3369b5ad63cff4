/*
 * Stand-in for the provider's update server, which can't be had here. Given a file to offer as the
 * APK, it announces it at GET /app/android/versao.json (whatever the query) with versionCode and
 * versionName as given, tamanho and sha256 worked out from the file's bytes when it starts, url
 * pointing at itself, where it serves the file as it is on disk at each request, and certificado
 * only when one is given. It listens on loopback only, prints the port first (0 takes a free one)
 * and then one line for each request.
 *
 *   java stubs/ServidorDeAtualizacao.java FILE VERSION_CODE VERSION_NAME PORT [CERTIFICADO]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ServidorDeAtualizacao {
    private static final String APK = "/app/android/AssistHD.apk";

    public static void main(String[] args) throws Exception {
        Path arquivo = Path.of(args[0]);
        byte[] bytes = Files.readAllBytes(arquivo);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String certificado = args.length > 4 ? ",\"certificado\":\"" + args[4] + "\"" : "";

        HttpServer servidor = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[3])), 0);
        servidor.createContext("/app/android/versao.json", troca -> {
            String json = "{\"versionCode\":" + Integer.parseInt(args[1])
                + ",\"versionName\":\"" + args[2] + "\""
                + ",\"tamanho\":" + bytes.length
                + ",\"sha256\":\"" + sha256 + "\""
                + ",\"url\":\"http://" + troca.getRequestHeaders().getFirst("Host") + APK + "\""
                + certificado + "}";
            responder(troca, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        servidor.createContext(APK, troca ->
            responder(troca, "application/vnd.android.package-archive", Files.readAllBytes(arquivo)));
        servidor.start();
        System.out.println(servidor.getAddress().getPort());
    }

    private static void responder(HttpExchange troca, String tipo, byte[] corpo) throws IOException {
        System.out.println(troca.getRequestMethod() + " " + troca.getRequestURI());
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(200, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
