package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in proxy (system property proxy.jar) in a folder whose plugins/ holds the
 * plug-in jar (system property plugin.jar), types lines on its standard input and reads what it
 * prints, in order.
 */
public class ProxyRun implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int next;

    public ProxyRun(Path folder, String... settings) throws IOException {
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.copy(jar, Files.createDirectories(folder.resolve("plugins")).resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(settings));
        command.addAll(List.of("-jar", System.getProperty("proxy.jar")));
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectError(Redirect.INHERIT).start();
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
    }

    public ProxyRun type(String... typed) {
        for (String line : typed) {
            input.println(line);
        }
        return this;
    }

    /** Waits up to 100 seconds for the next line, after the last one awaited, that starts with text. */
    public String await(String text) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(100); System.nanoTime() < end; Thread.sleep(20)) {
            for (; next < lines.size(); next++) {
                if (lines.get(next).startsWith(text)) {
                    return lines.get(next++);
                }
            }
        }
        return fail("no line starting with '" + text + "' in:\n" + String.join("\n", lines));
    }

    /** Every line printed so far. */
    public List<String> lines() {
        return lines;
    }

    /** Types end and waits for the proxy to exit. */
    @Override
    public void close() throws InterruptedException {
        type("end");
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /** A web server on this machine that answers every request with answer and counts them. */
    public static class UpdateServer implements AutoCloseable {
        public volatile String answer;
        public final AtomicInteger requests = new AtomicInteger();
        public volatile String lastPath;
        private final HttpServer server;

        public UpdateServer(String answer) throws IOException {
            this.answer = answer;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                lastPath = exchange.getRequestURI().toString();
                byte[] body = this.answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                requests.incrementAndGet();
            });
            server.start();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
