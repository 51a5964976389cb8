/*
 * Stand-in for the app's backend, which can't be had: a plain JDK HttpServer on 127.0.0.1 speaking the app's own
 * protocol (headers "act" and "sign", encrypted body and answer, through app.media.CipherProvider as Http.postStream
 * and SyncClient.send use it). Every answer is computed from the request:
 * app/checknetwork compares the request's "ver" with the latest version the server was started with ("ok", or
 * "version#latest#url of the APK it serves at /app.apk"); app/update answers "ok" and a session made from the
 * request; tymocr/cx reads a barcode or QR code in the posted JPEG ("zp", Base64) with zxing, "" when none;
 * any other act/cz gets "act/cz:" followed by the body it posted.
 * Start: java appserver.AppServer [port] [latest version] [apk file]; the app is pointed at it with
 * MyApplication.serverUrl = url().
 */
package appserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.imageio.ImageIO;

import app.media.CipherProvider;

public final class AppServer {
    public final HttpServer server;
    public final String latestVersion;
    public final byte[] apk;

    public AppServer(int port, String latestVersion, byte[] apk) throws IOException {
        this.latestVersion = latestVersion;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getPath().endsWith(".apk")) {
                reply(exchange, apk);
                return;
            }
            byte[] sign = CipherProvider.decryptCipher().doFinal(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("sign")));
            Map<String, String> request = parse(new String(sign, "UTF-8"));
            String body = new String(read(new CipherInputStream(exchange.getRequestBody(), CipherProvider.decryptCipher())), "UTF-8");
            String answer = answer(request.get("act"), request.get("cz"), request, parse(body), body);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream cipherOut = new CipherOutputStream(out, CipherProvider.encryptCipher());
            cipherOut.write(answer.getBytes("UTF-8"));
            cipherOut.close();
            reply(exchange, out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private String answer(String act, String cz, Map<String, String> request, Map<String, String> form, String body) throws IOException {
        if ("app".equals(act) && "checknetwork".equals(cz)) {
            if (latestVersion.equals(request.get("ver"))) {
                return "ok";
            }
            return "version#" + latestVersion + "#" + url() + ".apk";
        }
        if ("app".equals(act) && "update".equals(cz)) {
            return "ok{\"imei\":\"" + request.get("imei") + "\",\"sjhm\":\"" + form.get("sjhm") + "\"}";
        }
        if ("tymocr".equals(act) && "cx".equals(cz)) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(form.get("zp"))));
            if (image == null) {
                return "";
            }
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            try {
                return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
            } catch (Exception notFound) {
                return "";
            }
        }
        return act + "/" + cz + ":" + body;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String version = args.length > 1 ? args[1] : "1.0";
        byte[] apk = args.length > 2 ? Files.readAllBytes(new File(args[2]).toPath()) : new byte[0];
        System.out.println("app server: " + new AppServer(port, version, apk).url());
    }
}
