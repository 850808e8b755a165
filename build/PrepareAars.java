// Build step (run by maven-antrun-plugin): Maven puts no AAR on a class path, so this jetifies
// superrecyclerview to AndroidX, unzips each AAR in target/aar with its classes into target/classes,
// and runs Debian's aapt over the app's and the AARs' resources to make R and target/app.ap_.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs once per build through main; the helpers keep no state and work only on the paths they are
 * given.
 */
public class PrepareAars {
    public static void main(String[] args) throws Exception {
        // listFiles returns null if target/aar does not exist, so the AARs must be copied there
        // before this runs; the filter keeps only names ending in .aar.
        File[] aars = new File("target/aar").listFiles((dir, name) -> name.endsWith(".aar"));
        // The base aapt command: -m with -J writes R.java for the app manifest's package, -F
        // writes the packaged resources, and --auto-add-overlay lets each AAR res directory added
        // below bring new resources, not only override existing ones.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/app.ap_"));
        // Manifest packages of the AARs that add resources; they are joined for --extra-packages
        // so that aapt also writes an R class for each of them.
        List<String> packages = new ArrayList<>();
        for (File aar : aars) {
            // Only this AAR is rewritten to AndroidX names, and that happens before unzipping, so
            // the classes copied out already refer to AndroidX.
            if (aar.getName().startsWith("superrecyclerview")) {
                jetify(aar);
            }
            // Each AAR unpacks into a directory named after it without the extension, e.g.
            // target/aar/foo-1.0.aar goes to target/aar/foo-1.0.
            Path dir = Path.of("target/aar", aar.getName().replace(".aar", ""));
            unzip(aar.toPath(), dir);
            // An AAR carries its code in classes.jar plus optional jars under libs; all of them
            // are merged into target/classes, and a later jar overwrites entries with the same
            // name.
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // An AAR without classes.jar just contributes no classes of its own.
                if (Files.exists(jar)) {
                    unzip(jar, Path.of("target/classes"));
                }
            }
            // The first package="..." attribute in the AAR manifest names its R package; the regex
            // matches only the double-quoted form.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            Path res = dir.resolve("res");
            // An AAR without a package or without a res directory adds neither a -S nor an extra
            // package, so the two lists grow together.
            if (pkg.find() && Files.isDirectory(res)) {
                packages.add(pkg.group(1));
                command.addAll(List.of("-S", res.toString()));
                // aapt v1 does not know <id name=...>, which newer AARs use in their values.
                try (Stream<Path> files = Files.walk(res)) {
                    // Files.walk also yields the directories, but their parent is res, so only
                    // files directly inside values* directories match; they are edited in the
                    // unpacked copy, and the AAR itself is not changed.
                    for (Path file : (Iterable<Path>) files.filter(f -> f.getParent().getFileName().toString().startsWith("values"))::iterator) {
                        Files.writeString(file, Files.readString(file).replace("<id name=", "<item type=\"id\" name="));
                    }
                }
            }
        }
        // Added after all -S options; the packages are colon separated, e.g. two AARs with
        // packages a and b give a:b.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        // Created before aapt runs so that the -J output directory exists.
        Files.createDirectories(Path.of("target/generated-sources/r"));
        // inheritIO puts aapt's output in the build log; a non-zero exit ends the build step with
        // an exception.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * Rewrites the AAR's support-library references to AndroidX using jetifier's default mapping.
     * The result goes to a side file, which is then moved over the original.
     */
    static void jetify(File aar) {
        File out = new File(aar.getPath() + ".jetified");
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                .transform2(Set.of(new FileMapping(aar, out)), true, false);
        // Takes the original's name, so later steps read the jetified AAR without knowing about
        // the side file.
        out.renameTo(aar);
    }

    /**
     * Extracts every entry of zip under into, creating parent directories and replacing files that
     * already exist, so repeated builds and overlapping jars do not stop on existing files.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = into.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Files.copy reads only the current entry, because the ZipInputStream reports
                    // end of stream at the entry's end.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
