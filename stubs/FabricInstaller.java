// Stand-in for Fabric's installer jar, which no registry reachable here serves.
// It takes only what EmptyInstaller.installFabric() passes:
//   client -dir D -mcversion V -loader L
// and writes the plain version file D/versions/fabric-loader-L-V/fabric-loader-L-V.json.
import java.nio.file.Files;
import java.nio.file.Paths;

public class FabricInstaller {
    public static void main(String[] args) throws Exception {
        if (args.length != 7 || !args[0].equals("client") || !args[1].equals("-dir")
                || !args[3].equals("-mcversion") || !args[5].equals("-loader")) {
            System.err.println("usage: client -dir DIR -mcversion VERSION -loader LOADER");
            System.exit(2);
        }
        String mcVersion = args[4];
        String id = "fabric-loader-" + args[6] + "-" + mcVersion;
        var versionDir = Paths.get(args[2], "versions", id);
        Files.createDirectories(versionDir);
        var json = versionDir.resolve(id + ".json");
        Files.writeString(json, "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mcVersion + "\"}\n");
        System.out.println("Installed " + id + " to " + json);
    }
}
