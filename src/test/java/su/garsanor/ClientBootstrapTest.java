package su.garsanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Starts the bootstrap as stubs/launch does, on a temp game root signed by stubs/ReleaseSigner.java. */
@Timeout(60)
class ClientBootstrapTest {
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    @TempDir static Path shared;
    @TempDir Path dir;
    final List<Process> started = new ArrayList<>();
    Path root, home, proof; String classpath; int port;

    @BeforeAll static void buildClient() {
        var classes = shared.resolve("classes").toString();
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err, "-d", classes, "stubs/ToyCubeClient.java"));
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "--create", "--file", shared.resolve("toycube-client.jar").toString(), "-C", classes, "."));
    }

    @BeforeEach void signRoot() throws Exception {
        root = dir.toRealPath().resolve("root"); home = dir.resolve("home"); proof = root.resolve(".toycube-integrity.json");
        Files.createDirectories(root.resolve("libs")); Files.copy(shared.resolve("toycube-client.jar"), root.resolve("libs/toycube-client.jar")); Files.writeString(root.resolve("game.txt"), "level");
        assertEquals(0, new ProcessBuilder(JAVA, "stubs/ReleaseSigner.java", root.toString()).inheritIO().start().waitFor());
        classpath = Path.of("target/classes").toRealPath() + ":" + root.resolve("libs/toycube-client.jar");
        try (var free = new ServerSocket(0)) { port = free.getLocalPort(); }
    }

    @AfterEach void endChildren() { started.forEach(Process::destroyForcibly); }

    Process start(List<String> jvm, String... args) throws Exception {
        var command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + home)); command.addAll(jvm); command.add("su.garsanor.ClientBootstrap"); command.addAll(List.of(args));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start(); started.add(process); return process;
    }
    List<String> launcher(String classpath) { return List.of("-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading", "-cp", classpath); }
    Process launch(String... clientArgs) throws Exception {
        var args = new ArrayList<>(List.of(String.valueOf(port), proof.toString(), "ToyCubeClient")); args.addAll(List.of(clientArgs));
        return start(launcher(classpath), args.toArray(String[]::new));
    }
    static String output(Process process, int code) throws Exception {
        var text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8); assertEquals(code, process.waitFor(), text); return text;
    }
    String query() throws Exception {
        while (true) try (var socket = new Socket("127.0.0.1", port)) { return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine(); } catch (ConnectException notYet) { Thread.sleep(50); }
    }

    @Test void launchesTheClientWithItsArguments() throws Exception {
        Files.createDirectories(root.resolve("saves")); Files.writeString(root.resolve("saves/world.dat"), "unsigned save");
        assertTrue(output(launch("0", "a", "b"), 0).contains("ToyCubeClient 0 a b"));
        assertTrue(output(start(launcher(classpath), String.valueOf(port), proof.toString()), 1).contains("Missing instance port/main class"));
    }

    @Test void secondStartExits32() throws Exception {
        var first = launch("20"); query();
        assertTrue(output(launch("0"), 32).contains("GARSANOR_CLIENT_ALREADY_RUNNING"));
        first.destroyForcibly().waitFor();
        try (var held = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) { assertTrue(output(launch("0"), 32).contains("GARSANOR_CLIENT_ALREADY_RUNNING")); }
    }

    @Test void answersTheInstanceQuery() throws Exception {
        var running = launch("20");
        assertEquals("{\"kind\":\"toycube-client-v1\",\"pid\":" + running.pid() + "}", query());
    }

    @Test void refusesAFailedStartUpCheck() throws Exception {
        var signed = Files.readString(proof); var release = Pattern.compile("\"releaseBase64\":\"([^\"]+)\"").matcher(signed); assertTrue(release.find());
        var otherBytes = Base64.getEncoder().encodeToString((new String(Base64.getDecoder().decode(release.group(1)), StandardCharsets.UTF_8) + " ").getBytes(StandardCharsets.UTF_8));
        refused("Invalid manifest signature", signed.replace(release.group(1), otherBytes), launcher(classpath));
        refused("Duplicate key", signed.replaceFirst("\\{", "{\"gameRoot\":\"/\","), launcher(classpath));
        refused("Attach protections required", signed, List.of("-XX:+DisableAttachMechanism", "-cp", classpath));
        refused("Unsigned classpath entry", signed, launcher(classpath + ":" + dir.toRealPath()));
        Files.writeString(root.resolve("extra.jar"), "unlisted");
        refused("Unexpected client file: extra.jar", signed, launcher(classpath));
        Files.delete(root.resolve("extra.jar")); Files.writeString(root.resolve("game.txt"), "lever");
        refused("Hash changed: game.txt", signed, launcher(classpath));
    }
    void refused(String reason, String proofText, List<String> jvm) throws Exception {
        var edited = Files.writeString(dir.resolve("proof.json"), proofText);
        assertTrue(output(start(jvm, String.valueOf(port), edited.toString(), "ToyCubeClient", "0"), 33).contains("GARSANOR_INTEGRITY_FAILED: " + reason));
    }

    @Test void monitorHaltsOnAChangedTree() throws Exception {
        var running = launch("20"); query();
        Files.writeString(root.resolve("extra.txt"), "added while running");
        assertTrue(output(running, 34).contains("GARSANOR_RUNTIME_INTEGRITY_FAILED: Unexpected client file: extra.txt"));
        var incident = home.resolve(".garsanor/incident.json");
        assertTrue(Files.readString(incident).contains("\"code\":34"));
        Files.delete(root.resolve("extra.txt"));
        output(launch("0"), 0);
        assertFalse(Files.exists(incident));
    }

    @Test void clientFailureExits1WithItsOwnException() throws Exception {
        var text = output(launch("x"), 1);
        assertTrue(text.contains("java.lang.NumberFormatException") && !text.contains("InvocationTargetException"), text);
    }
}
