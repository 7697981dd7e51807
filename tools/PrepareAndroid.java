/*
 * Build helper run by Maven at generate-sources (single-file Java program).
 * Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar and libs/*.jar into
 * target/classes (test AARs into target/test-classes), links the app's and the AARs' resources with
 * Debian's aapt into target/android/resources.ap_ and R.java files, compiles those R classes into
 * target/classes, and writes Robolectric's test_config.properties.
 * Arguments: project base directory, app package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Turns the AAR libraries that Maven lists into plain classes and linked resources for compiling
 * and for Robolectric tests. main reads the compile and test AAR lists and copies each AAR's
 * classes into target/classes or target/test-classes. It then extracts and patches each compile
 * AAR's resources into a numbered directory and runs aapt once over the app's manifest and res
 * plus those directories, producing resources.ap_ and R sources. It compiles those R sources
 * in-process and finally writes the properties file that names the manifest, the resource package
 * and the app package. The static base and target paths are set at the start of main and read only
 * there.
 */
public class PrepareAndroid {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String appPackage = args[1];
        target = base.resolve("target");
        List<String> compile = readList(target.resolve("aar-compile.txt"));
        List<String> test = readList(target.resolve("aar-test.txt"));
        // An AAR on both lists is unpacked once, into target/classes, and test-only AARs are never
        // linked for resources.
        test.removeAll(compile);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path android = target.resolve("android");
        // Clearing target/android stops files left in a res/N directory by an earlier run with a
        // different AAR order from being linked again.
        deleteTree(android);
        Files.createDirectories(android);
        for (String aar : compile) unpackClasses(aar, classes);
        for (String aar : test) unpackClasses(aar, testClasses);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (String aar : compile) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest != null) {
                    // Each library package is collected so that --extra-packages makes aapt write
                    // an R class for it too.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, manifest));
                    if (m.find()) packages.add(m.group(1));
                }
                // The counter advances for every AAR, so res/N follows the AAR's position in the
                // compile list even when earlier AARs had no resources.
                Path res = android.resolve("res/" + (n++));
                boolean any = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    // substring(4) drops "res/", so res/values/values.xml lands at
                    // res/N/values/values.xml.
                    Path out = res.resolve(e.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                        // For example, <id name="tag"/> becomes <item type="id" name="tag"/>, and
                        // android:lStar items and attr declarations are removed.
                        String text = read(zip, e)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                        Files.writeString(out, text);
                    } else if (e.getName().endsWith(".xml")) {
                        Files.writeString(out, read(zip, e).replaceAll("\\s*android:lStar=\"[^\"]*\"", ""));
                    } else {
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                    any = true;
                }
                // Only directories that received a file are passed as -S, after the app's own res,
                // and --auto-add-overlay lets them add new resources.
                if (any) { cmd.add("-S"); cmd.add(res.toString()); }
            }
        }
        // The app's own R comes from the manifest given with -M, so its package is not listed
        // again.
        packages.remove(appPackage);
        Path gen = android.resolve("gen");
        Files.createDirectories(gen);
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", android.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run stops here, before javac could compile missing or partial R sources.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(sources);
        // A null stream makes the compiler use System in, out and err, and a nonzero result means
        // compile errors.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R failed");

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
                "android_resource_apk=" + android.resolve("resources.ap_") + "\n" +
                "android_custom_package=" + appPackage + "\n");
    }

    static List<String> readList(Path file) throws IOException {
        // The list file holds paths joined by the platform path separator; a blank file gives an
        // empty list, and the result is always a mutable ArrayList because main calls removeAll on
        // it.
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    // Unpacks classes.jar and libs/*.jar of one AAR into dir, skipping jar metadata.
    static void unpackClasses(String aar, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        // Jar manifests are skipped, and any other entry with the same name in a
                        // later jar overwrites the earlier one.
                        if (c.isDirectory() || c.getName().startsWith("META-INF/MANIFEST")) continue;
                        Path out = dir.resolve(c.getName());
                        Files.createDirectories(out.getParent());
                        // Copying from the ZipInputStream reads only up to the end of the current
                        // entry.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path before its parent directory, so each directory is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
