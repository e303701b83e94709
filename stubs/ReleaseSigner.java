// Stand-in for the publisher's release server and the launcher's proof writing: lists every file under a game root
// as the signed release manifest, signs it with stubs/release-private.pem (Ed25519) and writes the proof that
// ClientBootstrap reads to <game root>/.toycube-integrity.json. Run from the project root:
// java stubs/ReleaseSigner.java <game root>
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;

public final class ReleaseSigner {
public static void main(String[] args) throws Exception {
    var root = Path.of(args[0]).toRealPath(); var proof = root.resolve(".toycube-integrity.json"); var files = new ArrayList<String>();
    try (var walk = Files.walk(root)) { for (var path : (Iterable<Path>) walk.filter(Files::isRegularFile).filter(path -> !path.equals(proof)).sorted()::iterator) files.add(quote("client/" + root.relativize(path).toString().replace(path.getFileSystem().getSeparator(), "/")) + ":{\"size\":" + Files.size(path) + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))) + "\"}"); }
    var canonical = ("{\"clientDir\":\"client\",\"files\":{" + String.join(",", files) + "}}").getBytes(StandardCharsets.UTF_8);
    var pem = Files.readString(Path.of("stubs/release-private.pem")).replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "");
    var signature = Signature.getInstance("Ed25519"); signature.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))); signature.update(canonical);
    Files.writeString(proof, "{\"releaseBase64\":\"" + Base64.getEncoder().encodeToString(canonical) + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\",\"gameRoot\":" + quote(root.toString()) + "}\n");
}
static String quote(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
