/*
 * Launches a client main class after enforcing a single running instance and checking the game
 * files against a signed manifest. The launcher first takes an exclusive file lock and binds a
 * loopback port; either failing means another instance is running and the process exits with 32.
 * It then runs the integrity check, which exits with 33 on failure, and starts a thread that
 * answers probes on the port. Only after that does it reflectively call the target class's main.
 * The Integrity class keeps shared static state that a background monitor rechecks every five
 * seconds, halting with 34 on any change.
 */
package su.garsanor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ClientBootstrap {
    /**
     * Held in static fields so the channel and its lock stay referenced for the whole life of the
     * process.
     */
    private static FileChannel lockChannel;
    private static FileLock fileLock;
public static void main(String[] args) throws Exception {
    // Expected arguments are the instance port, the proof file path and the client main class
    // name; anything after index 2 is forwarded to the client.
    if (args.length < 3) throw new IllegalArgumentException("Missing instance port/main class");
    Path lockDirectory = Path.of(System.getProperty("user.home"), ".garsanor");
    Files.createDirectories(lockDirectory);
    lockChannel = FileChannel.open(lockDirectory.resolve("client.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    // tryLock returns null instead of blocking when another process already holds the lock.
    fileLock = lockChannel.tryLock();
    if (fileLock == null) { System.err.println("GARSANOR_CLIENT_ALREADY_RUNNING"); System.exit(32); return; }
    ServerSocket instanceSocket = new ServerSocket();
    instanceSocket.setReuseAddress(true);
    try { instanceSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]))); }
    catch (BindException error) { System.err.println("GARSANOR_CLIENT_ALREADY_RUNNING"); System.exit(32); return; }
    // Closing the socket on shutdown also ends the responder loop, which runs only while the
    // socket is open.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { instanceSocket.close(); } catch (Exception ignored) {} }, "GarsaNor lock shutdown"));
    // Integrity runs before the responder starts and before any client class is loaded, so a
    // failed check exits before client code runs.
    try { Integrity.start(Path.of(args[1])); }
    catch (Exception error) { System.err.println("GARSANOR_INTEGRITY_FAILED: " + error.getMessage()); System.exit(33); return; }
    Thread instanceResponder = new Thread(() -> {
        while (!instanceSocket.isClosed()) {
            try (var accepted = instanceSocket.accept()) {
                accepted.setSoTimeout(1000);
                // Each connection gets one newline-terminated JSON line carrying this process's
                // pid, after which the socket is closed.
                accepted.getOutputStream().write(("{\"kind\":\"toycube-client-v1\",\"pid\":" + ProcessHandle.current().pid() + "}\n").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {}
        }
    }, "GarsaNor instance lock"); instanceResponder.setDaemon(true); instanceResponder.start();
    try {
        Class<?> clientMain = Class.forName(args[2]);
        // The main method is static, so the receiver is null; for args [port, proof, Main, a, b]
        // the client receives [a, b].
        clientMain.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
    } catch (InvocationTargetException error) {
        // The client's own exception is unwrapped from the reflective wrapper and the process
        // exits with 1; other exceptions propagate out of main.
        error.getCause().printStackTrace();
        System.exit(1);
    }
}

    /**
     * Holds the verified manifest and the held locks as static state shared between start and the
     * monitor thread.
     */
    private static final class Integrity {
    record Entry(long size,String sha256){}
    /**
     * entries keeps manifest order and maps normalized absolute paths under root to their expected
     * size and digest.
     */
    static final Map<Path,Entry> entries=new LinkedHashMap<>(); static final List<FileChannel> channels=new ArrayList<>(); static final List<FileLock> locks=new ArrayList<>(); static Path root;
    /**
     * Case-insensitive; the first pattern admits anything under the listed top-level directories,
     * the second a fixed set of top-level files.
     */
    static boolean mutable(String relative){return relative.matches("(?i)^(saves|resourcepacks|shaderpacks|server-resource-packs|downloads|screenshots|logs|crash-reports|config)/.*")||relative.matches("(?i)^(options\\.txt|servers\\.dat(_old)?|usercache\\.json|usernamecache\\.json|realms_persistence\\.json|\\.toycube-integrity\\.json)$");}
    @SuppressWarnings("unchecked") static Map<String,Object> object(Object value){if(!(value instanceof Map<?,?>))throw new IllegalArgumentException("Invalid object");return(Map<String,Object>)value;} static String string(Object value){if(!(value instanceof String v))throw new IllegalArgumentException("Invalid string");return v;}
    /**
     * Caps are 12 MiB for the proof and 8 MiB for the decoded manifest; the MIME decoder tolerates
     * the line breaks left after stripping the PEM header and footer.
     */
    static void start(Path proof)throws Exception{if(Files.size(proof)>12_582_912L)throw new IOException("Proof too large");var wrapper=object(new Json(Files.readString(proof)).parse());var canonical=Base64.getDecoder().decode(string(wrapper.get("releaseBase64")));if(canonical.length>8_388_608)throw new IOException("Manifest too large");byte[] verifyingKey;try(var stream=ClientBootstrap.class.getResourceAsStream("/garsanor-public.pem")){if(stream==null)throw new IOException("Missing pinned key");var pem=new String(stream.readAllBytes(),StandardCharsets.US_ASCII);verifyingKey=Base64.getMimeDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----",""));}
        // The signature covers the exact decoded bytes, so the manifest is parsed only after those
        // bytes verify against the pinned Ed25519 key.
        var signature=Signature.getInstance("Ed25519");signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(verifyingKey)));signature.update(canonical);if(!signature.verify(Base64.getDecoder().decode(string(wrapper.get("signature")))))throw new SecurityException("Invalid manifest signature");
        // The root must already be its own real path, so a symlinked game root is rejected.
        var manifest=object(new Json(new String(canonical,StandardCharsets.UTF_8)).parse());var clientDirectory=string(manifest.get("clientDir"))+"/";root=Path.of(string(wrapper.get("gameRoot"))).toAbsolutePath().normalize();if(!root.equals(root.toRealPath()))throw new SecurityException("Linked game root");var cases=new HashSet<String>();var fileObject=object(manifest.get("files"));if(fileObject.size()>50_000)throw new SecurityException("Too many files");
        // Only keys under clientDir count; with clientDir "client", "client/mods/a.jar" becomes
        // "mods/a.jar". Segments that are empty, dots or end in a dot or space are rejected, and
        // the lowercase set rejects two paths differing only in case.
        for(var entry:fileObject.entrySet()){var releasePath=entry.getKey();if(!releasePath.startsWith(clientDirectory))continue;var relative=releasePath.substring(clientDirectory.length());if(relative.isEmpty()||relative.contains("\\")||relative.contains(":"))throw new SecurityException("Invalid path");for(var segment:relative.split("/",-1))if(segment.isEmpty()||segment.equals(".")||segment.equals("..")||segment.endsWith(".")||segment.endsWith(" "))throw new SecurityException("Invalid path");if(!cases.add(relative.toLowerCase(Locale.ROOT)))throw new SecurityException("Aliased path");var path=root.resolve(relative).normalize();if(!path.startsWith(root)||!path.equals(path.toRealPath()))throw new SecurityException("Linked file");var data=object(entry.getValue());var size=((Number)data.get("size")).longValue();var sha256=string(data.get("sha256"));if(size<0||!sha256.matches("[a-f0-9]{64}"))throw new SecurityException("Invalid digest");entries.put(path,new Entry(size,sha256));}
        // Fails when no manifest file lies under clientDir.
        if(entries.isEmpty())throw new SecurityException("Empty manifest");
        // Every classpath entry must be this launcher's own code source or a manifest-listed path
        // ending in .jar.
        var own=Path.of(ClientBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toRealPath();for(var value:System.getProperty("java.class.path").split(Pattern.quote(File.pathSeparator))){var classpathEntry=Path.of(value).toAbsolutePath().normalize();if(!classpathEntry.equals(own)&&(!entries.containsKey(classpathEntry)||!classpathEntry.toString().endsWith(".jar")))throw new SecurityException("Unsigned classpath entry");}
        // Both attach-disabling flags must be present, and any agent option or flag re-enabling
        // attach aborts the start.
        if(!ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+DisableAttachMechanism")||!ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:-EnableDynamicAgentLoading"))throw new SecurityException("Attach protections required");for(var argument:ManagementFactory.getRuntimeMXBean().getInputArguments())if(argument.startsWith("-javaagent:")||argument.startsWith("-agentlib:")||argument.startsWith("-agentpath:")||argument.equals("-XX:-DisableAttachMechanism")||argument.equals("-XX:+EnableDynamicAgentLoading"))throw new SecurityException("Java agent not allowed");
        // Executables are hashed, locked shared for their full range, then hashed again so a
        // change made between the first hash and the lock is still caught.
        for(var entry:entries.entrySet()){verify(entry.getKey(),entry.getValue());if(!executable(entry.getKey()))continue;var channel=FileChannel.open(entry.getKey(),StandardOpenOption.READ);channels.add(channel);var lock=channel.tryLock(0,Long.MAX_VALUE,true);if(lock==null)throw new SecurityException("Executable is being modified");locks.add(lock);verify(entry.getKey(),entry.getValue());}
        // The monitor rehashes only executables but rescans the whole tree; any failure other than
        // interruption writes an incident and halts with 34, skipping shutdown hooks.
        inventory(root);Files.deleteIfExists(Path.of(System.getProperty("user.home"),".garsanor","incident.json"));var monitor=new Thread(() -> {for(;;){try{Thread.sleep(5000);for(var entry:entries.entrySet())if(executable(entry.getKey()))verify(entry.getKey(),entry.getValue());inventory(root);}catch(InterruptedException e){return;}catch(Exception e){System.err.println("GARSANOR_RUNTIME_INTEGRITY_FAILED: "+e.getMessage());report();Runtime.getRuntime().halt(34);}}},"GarsaNor integrity monitor");monitor.setDaemon(true);monitor.start();}
    /**
     * Writes a temp file and then moves it over incident.json, so readers never see a partial
     * file; any failure is ignored.
     */
    static void report(){try{var directory=Path.of(System.getProperty("user.home"),".garsanor");var temp=Files.createTempFile(directory,"incident-",".tmp");Files.writeString(temp,"{\"code\":34,\"at\":"+System.currentTimeMillis()+"}");Files.move(temp,directory.resolve("incident.json"),StandardCopyOption.REPLACE_EXISTING);}catch(Exception ignored){}}
    static boolean executable(Path path){return path.toString().matches("(?i).*\\.(jar|dll|class|so|dylib)$");}
    /**
     * Size and real-path checks come before hashing, and the file is streamed in 1 MiB chunks;
     * HexFormat.of() yields lowercase hex, matching the manifest's digest format.
     */
    static void verify(Path path,Entry expected)throws Exception{if(!path.equals(path.toRealPath())||!Files.isRegularFile(path)||Files.size(path)!=expected.size)throw new SecurityException("File changed: "+root.relativize(path));MessageDigest digest=MessageDigest.getInstance("SHA-256");try(var stream=Files.newInputStream(path)){var buffer=new byte[1048576];int size;while((size=stream.read(buffer))!=-1)digest.update(buffer,0,size);}if(!HexFormat.of().formatHex(digest.digest()).equals(expected.sha256))throw new SecurityException("Hash changed: "+root.relativize(path));}
    /**
     * A directory is skipped when relative + "/" is mutable, e.g. "saves/" matches "saves/.*"; any
     * other file must be listed in entries or be mutable.
     */
    static void inventory(Path directory)throws Exception{try(var stream=Files.newDirectoryStream(directory)){for(var value:stream){var relative=root.relativize(value).toString().replace(File.separatorChar,'/');if(!value.toAbsolutePath().normalize().equals(value.toRealPath()))throw new SecurityException("Linked client path");if(Files.isDirectory(value)){if(!mutable(relative+"/"))inventory(value);}else if(!entries.containsKey(value)&&!mutable(relative))throw new SecurityException("Unexpected client file: "+relative);}}}
    }
/**
 * Recursive-descent JSON reader; at is the cursor into source and depth counts the values
 * currently being parsed.
 */
private static final class Json {final String source; int at=0,depth=0; Json(String source){this.source=source;}
/**
 * Rejects anything except whitespace after the first complete value.
 */
Object parse(){Object value=value();space();if(at!=source.length())throw new IllegalArgumentException("Trailing JSON");return value;}
void space(){while(at<source.length()&&" \t\r\n".indexOf(source.charAt(at))>=0)at++;}
char take(){if(at>=source.length())throw new IllegalArgumentException("Truncated JSON");return source.charAt(at++);}
/**
 * Nesting beyond 40 levels is rejected, and the finally block keeps depth balanced on every return
 * or throw; duplicate object keys are rejected.
 */
Object value(){space();if(++depth>40)throw new IllegalArgumentException("JSON depth");try{char marker=take();if(marker=='{'){Map<String,Object> object=new LinkedHashMap<>();space();if(source.charAt(at)=='}'){at++;return object;}while(true){space();if(take()!='"')throw new IllegalArgumentException("JSON key");String key=str();space();if(take()!=':')throw new IllegalArgumentException("JSON colon");if(object.containsKey(key))throw new IllegalArgumentException("Duplicate key");object.put(key,value());space();char delimiter=take();if(delimiter=='}')return object;if(delimiter!=',')throw new IllegalArgumentException("JSON comma");}}
if(marker=='['){List<Object> array=new ArrayList<>();space();if(source.charAt(at)==']'){at++;return array;}while(true){array.add(value());space();char delimiter=take();if(delimiter==']')return array;if(delimiter!=',')throw new IllegalArgumentException("JSON comma");}}
// start is at - 1 because the first character was already consumed as the marker. Every number
// becomes a Double, so "12" yields 12.0 via Long and "1.5e3" yields 1500.0.
if(marker=='"')return str();int start=at-1;while(at<source.length()&&",}] \t\r\n".indexOf(source.charAt(at))<0)at++;String scalar=source.substring(start,at);if(scalar.equals("true"))return true;if(scalar.equals("false"))return false;if(scalar.equals("null"))return null;if(!scalar.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))throw new IllegalArgumentException("JSON value");return scalar.contains(".")||scalar.contains("e")||scalar.contains("E")?Double.valueOf(scalar):Double.valueOf(Long.valueOf(scalar));}finally{depth--;}}
String str(){StringBuilder value=new StringBuilder();while(true){char character=take();if(character=='"')return value.toString();if(character<0x20)throw new IllegalArgumentException("JSON control");if(character=='\\'){char escaped=take();switch(escaped){case '"','\\','/'->value.append(escaped);case 'b'->value.append('\b');case 'f'->value.append('\f');case 'n'->value.append('\n');case 'r'->value.append('\r');case 't'->value.append('\t');case 'u'->{if(at+4>source.length())throw new IllegalArgumentException("JSON escape");value.append((char)Integer.parseInt(source.substring(at,at+4),16));at+=4;}default->throw new IllegalArgumentException("JSON escape");}}else value.append(character);}}
}

}
