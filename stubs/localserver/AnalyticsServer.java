// Stands in for the analytics server the SkyEye SDK (com.pingan.pad.skyeye) uploads to: a small
// working replacement on 127.0.0.1:18082 that speaks HTTPS and plain HTTP on the one port, takes
// access.php?m=msgpack uploads (CRC checked, payload key undone, gunzipped, unpacked with
// msgpack-core and kept) and m=config, and answers as the SDK expects.
package localserver;

import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AnalyticsServer {
    public static final int PORT = 18082;
    private static final char[] PASSWORD = "localserver".toCharArray();

    private final byte[] payloadKey;
    private final BlockingQueue<Object> uploads = new LinkedBlockingQueue<Object>();
    private ServerSocket server;
    private ServerSocket tlsServer;
    private SSLContext tls;
    private File keyStore;

    /**
     * @param payloadKey the key the client's payload transform uses (ApiConstants.PAYLOAD_KEY).
     */
    public AnalyticsServer(String payloadKey) {
        this.payloadKey = payloadKey.getBytes();
    }

    /**
     * Makes a self-signed certificate for 127.0.0.1 with the JDK's keytool, then listens. TLS
     * connections are relayed to an inner TLS socket on a free loopback port.
     */
    public void start() throws Exception {
        keyStore = File.createTempFile("analytics", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        CollectorServer.read(keytool.getInputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keyStore);
        store.load(in, PASSWORD);
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        tlsServer = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        run(() -> acceptLoop(server));
        run(() -> acceptLoop(tlsServer));
    }

    private static void run(Runnable task) {
        Thread thread = new Thread(task, "AnalyticsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
        tlsServer.close();
        keyStore.delete();
    }

    /**
     * A TLS context that trusts this server's certificate.
     */
    public SSLContext clientContext() {
        return tls;
    }

    /**
     * Makes this server's certificate one the device trusts, as if installed on it: TLS contexts
     * made later with the default trust managers (as the SDK's own are) accept it.
     */
    public void installCertificate() {
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * The next upload received, as maps, lists and values, or null after the timeout.
     */
    public Object takeUpload(long timeoutMs) throws InterruptedException {
        return uploads.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void acceptLoop(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                run(() -> serve(socket, listener == tlsServer));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * On the public port a first byte of 0x16 opens a TLS handshake: the connection is relayed to
     * the inner TLS socket. Anything else is plain HTTP.
     */
    private void serve(Socket socket, boolean secure) {
        try {
            InputStream in = socket.getInputStream();
            if (!secure) {
                int first = in.read();
                if (first == 0x16) {
                    final Socket inner = new Socket("127.0.0.1", tlsServer.getLocalPort());
                    inner.getOutputStream().write(first);
                    final InputStream clientIn = in;
                    run(() -> copy(clientIn, inner));
                    copy(inner.getInputStream(), socket);
                    inner.close();
                    socket.close();
                    return;
                }
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            handle(in, socket.getOutputStream());
            socket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                to.getOutputStream().write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        Map<String, String> query = query(requestLine[1]);
        int status = 200;
        String reply;
        if (!requestLine[1].startsWith("/access.php")) {
            status = 404;
            reply = "{}";
        } else if ("config".equals(query.get("m"))) {
            reply = "{\"next_time\":0}";
        } else if ("msgpack".equals(query.get("m")) && "POST".equals(requestLine[0])) {
            CRC32 crc = new CRC32();
            crc.update(body);
            if (!Long.toHexString(crc.getValue()).equals(query.get("crc"))) {
                status = 400;
                reply = "{\"error\":\"crc\"}";
            } else {
                uploads.add(unpack(body));
                reply = "{\"next_time\":0,\"up_to_where\":0,\"https\":1}";
            }
        } else {
            status = 400;
            reply = "{}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    /**
     * Undoes the payload transform (each byte XOR the key's bytes in turn), then gunzips and
     * unpacks.
     */
    private Object unpack(byte[] body) throws IOException {
        byte[] plain = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            plain[i] = (byte) (body[i] ^ payloadKey[i % payloadKey.length]);
        }
        byte[] packed = CollectorServer.read(new GZIPInputStream(new ByteArrayInputStream(plain)));
        return toJava(MessagePack.newDefaultUnpacker(packed).unpackValue());
    }

    private static Object toJava(Value value) {
        switch (value.getValueType()) {
            case NIL:
                return null;
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                return value.asIntegerValue().toLong();
            case FLOAT:
                return value.asFloatValue().toDouble();
            case STRING:
                return value.asStringValue().asString();
            case BINARY:
                return value.asBinaryValue().asByteArray();
            case ARRAY:
                List<Object> list = new ArrayList<Object>();
                for (Value item : value.asArrayValue()) {
                    list.add(toJava(item));
                }
                return list;
            case MAP:
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
                    map.put(toJava(entry.getKey()), toJava(entry.getValue()));
                }
                return map;
            default:
                return value.toString();
        }
    }

    private static Map<String, String> query(String target) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
