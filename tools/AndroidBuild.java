/*
 * Build step that Maven runs in generate-sources, from the project's root:
 *   java tools/AndroidBuild.java <framework-res.apk>
 * It unpacks the AARs' classes onto the class paths (target/classes, test-only ones into
 * target/test-classes), compiles the app's resources and assets with Debian's aapt (API 29)
 * together with the AARs' resources (rewritten on a copy where old aapt can't read them), writes
 * Robolectric's test_config.properties, and makes the stub server's key and trust stores.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Runs its steps in a fixed order from main, with every path resolved against the working
 * directory and TARGET. Class extraction and resource copying skip work when a stamp file still
 * holds the same AAR list. The framework attribute list is cached once and then filters every
 * rewritten resource XML and the manifest copy. extractResources fills extraPackages as a side
 * effect, and runAapt passes that list on, so the calls must stay in this order. Key generation
 * runs only while the trust store is absent.
 */
public class AndroidBuild {
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Path TARGET = ROOT.resolve("target");
    /**
     * Matches a qualifier such as -v31 only where it ends the folder name or is followed by
     * another dash, so both values-v31 and drawable-v30-night match.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?=$|-)");
    /**
     * Matches a self-closing or empty <id> element; copyResources rewrites it as an <item
     * type="id"> element.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
    /**
     * This pattern and the next one strip format from android: attributes, with format either
     * after or before the name.
     */
    static final Pattern ATTR_FORMAT = Pattern.compile("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
    static final Pattern FORMAT_ATTR = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")");
    /**
     * Matches only dimens whose text ends in %, for example 50%, and keeps the value in group 2.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Group 2 is the macro body, which must be plain text with no nested tags.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * DOTALL lets the lazy body run across lines, and it stops at the first </item>.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"\\s*(?:/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*(?:/>|>\\s*</attr>)");
    /**
     * The match includes the leading whitespace, so dropping an attribute leaves no stray space.
     */
    static final Pattern XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        String frameworkRes = args[0];
        List<Path> compileAars = readPaths("aar-compile.txt");
        List<Path> testAars = readPaths("aar-test.txt");
        // Test AARs that are also on the compile list are removed, so their classes land only in
        // target/classes.
        testAars.removeAll(compileAars);

        extractClasses(compileAars, TARGET.resolve("classes"), "classes");
        extractClasses(testAars, TARGET.resolve("test-classes"), "test-classes");

        // The attribute set has to exist before extractResources, which filters with it.
        Set<String> frameworkAttrs = frameworkAttrs(frameworkRes);
        List<String> extraPackages = new ArrayList<>();
        List<Path> resDirs = extractResources(compileAars, frameworkAttrs, extraPackages);
        runAapt(frameworkRes, frameworkAttrs, resDirs, extraPackages);
        writeTestConfig();
        makeStubKeys();
    }

    static List<Path> readPaths(String file) throws IOException {
        // A missing list file throws, while an empty or blank one yields no AARs.
        String text = Files.readString(TARGET.resolve(file)).trim();
        List<Path> paths = new ArrayList<>();
        if (text.isEmpty()) return paths;
        // Splits on the platform separator, which is a colon on Unix.
        for (String p : text.split(java.io.File.pathSeparator)) paths.add(Paths.get(p));
        return paths;
    }

    /** Stamps let a build skip work whose inputs haven't changed. */
    static boolean upToDate(Path stamp, String inputs) throws IOException {
        // Compares the whole string exactly, so any change in AAR order or path makes the work
        // rerun.
        return Files.exists(stamp) && Files.readString(stamp).equals(inputs);
    }

    static void extractClasses(List<Path> aars, Path dest, String name) throws IOException {
        Path stamp = TARGET.resolve("aar-" + name + ".stamp");
        // The inputs are the List's toString, for example "[/m/a.aar, /m/b.aar]".
        String inputs = aars.toString();
        if (upToDate(stamp, inputs)) return;
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().collect(Collectors.toList())) {
                    String n = entry.getName();
                    // Takes classes.jar and any jar under libs/, nested folders included, for
                    // example libs/x/y.jar.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(entry), dest);
                    }
                }
            }
        }
        // The stamp is written only after every AAR has been unpacked, so a failure partway leaves
        // the work to be redone.
        Files.writeString(stamp, inputs);
    }

    static void unzipJar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skips directories, the manifest and signature files; other entries with the same
                // name in a later jar overwrite earlier ones.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path out = dest.resolve(n);
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry.
                Files.copy(jar, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Set<String> frameworkAttrs(String frameworkRes) throws Exception {
        Path cache = TARGET.resolve("framework-attrs.txt");
        // The cache is never invalidated, so a different framework APK needs framework-attrs.txt
        // deleted.
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // All output is read before waitFor, so a full pipe cannot stall the process.
            if (p.waitFor() != 0) throw new IllegalStateException("aapt dump failed: " + out);
            Set<String> names = new LinkedHashSet<>();
            Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(out);
            while (m.find()) names.add(m.group(1));
            Files.writeString(cache, String.join("\n", names));
        }
        // An empty cache file gives an empty set.
        return new HashSet<>(Files.readAllLines(cache));
    }

    /** Copies each AAR's res folder, rewritten for old aapt; returns the folders in AAR order. */
    static List<Path> extractResources(List<Path> aars, Set<String> frameworkAttrs, List<String> extraPackages) throws IOException {
        Path base = TARGET.resolve("aar-res");
        Path stamp = TARGET.resolve("aar-res.stamp");
        // Freshness is checked once, while package names are still read from every AAR, so
        // extraPackages is complete even when copying is skipped.
        boolean fresh = upToDate(stamp, aars.toString());
        List<Path> dirs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = base.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Only AARs with a non-empty R.txt add their package; an unknown size (-1) also
                // counts as non-empty.
                if (rTxt != null && rTxt.getSize() != 0) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = PACKAGE.matcher(manifest);
                    if (m.find()) extraPackages.add(m.group(1));
                }
                if (!fresh) copyResources(zip, res, frameworkAttrs);
            }
            // AARs without any res entries produce no folder and are left out of the -S list.
            if (Files.isDirectory(res)) dirs.add(res);
        }
        Files.writeString(stamp, aars.toString());
        return dirs;
    }

    static void copyResources(ZipFile zip, Path res, Set<String> frameworkAttrs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        // Keeps only files under res/, and the next filter drops folders qualified v30 or higher:
        // values-v31 goes, values-v21 and plain values stay.
        List<ZipEntry> entries = zip.stream()
            .filter(e -> !e.isDirectory() && e.getName().startsWith("res/"))
            .filter(e -> {
                // Since names start with res/, element 1 is the folder name.
                Matcher v = VERSION_QUALIFIER.matcher(e.getName().split("/")[1]);
                return !(v.find() && Integer.parseInt(v.group(1)) >= 30);
            })
            .collect(Collectors.toList());
        // A first pass collects macros from every values folder so that the second pass can inline
        // them in any file; a later definition of the same name wins.
        for (ZipEntry e : entries) {
            if (e.getName().startsWith("res/values")) {
                Matcher m = MACRO.matcher(read(zip, e));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (ZipEntry e : entries) {
            String n = e.getName();
            // Strips the leading "res/" to place the file under the copy's res folder.
            Path out = res.resolve(n.substring(4));
            Files.createDirectories(out.getParent());
            String folder = n.split("/")[1];
            // Non-XML files and everything under raw are copied byte for byte.
            if (!n.endsWith(".xml") || folder.startsWith("raw")) {
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                continue;
            }
            String text = read(zip, e);
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                text = text.replace("@macro/" + macro.getKey(), macro.getValue());
            }
            if (folder.startsWith("values")) {
                // Definitions are removed only after their uses have been inlined above.
                text = MACRO.matcher(text).replaceAll("");
                text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                text = ATTR_FORMAT.matcher(text).replaceAll("$1");
                text = FORMAT_ATTR.matcher(text).replaceAll("<attr $1");
                text = FRACTION_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" name=\"$1\">$2</item>");
                // Drops style items and styleable attrs naming android attributes missing from the
                // framework list, for example android:lStar.
                text = dropUnknown(STYLE_ITEM, text, frameworkAttrs, "");
                text = dropUnknown(STYLEABLE_ATTR, text, frameworkAttrs, "");
            } else {
                // Turns id references into definitions, so a layout referencing an id defined in
                // an excluded file still compiles.
                text = text.replace("\"@id/", "\"@+id/");
                text = dropUnknown(XML_ATTR, text, frameworkAttrs, "");
            }
            Files.writeString(out, text);
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Drops each match whose android attribute (group 1) the framework lacks. */
    static String dropUnknown(Pattern pattern, String text, Set<String> known, String replacement) {
        Matcher m = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // quoteReplacement keeps a $ or backslash in the kept match from being read as a group
            // reference; the replacement argument itself is used unquoted, and every caller passes
            // an empty string.
            m.appendReplacement(sb, known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : replacement);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static long newest(Path path) throws IOException {
        // A missing path gives 0, and because Files.walk includes the start path, a plain file
        // gives its own modification time.
        if (!Files.exists(path)) return 0;
        try (Stream<Path> files = Files.walk(path)) {
            return files.mapToLong(p -> {
                try {
                    return Files.getLastModifiedTime(p).toMillis();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).max().orElse(0);
        }
    }

    static void runAapt(String frameworkRes, Set<String> frameworkAttrs, List<Path> aarRes, List<String> extraPackages) throws Exception {
        Path apk = TARGET.resolve("resources.ap_");
        Path gen = TARGET.resolve("generated-sources/r");
        Path manifest = ROOT.resolve("src/main/AndroidManifest.xml");
        Path assets = ROOT.resolve("src/main/assets");
        Path appRes = ROOT.resolve("src/main/res");
        // The inputs are the newest modification time among the manifest, assets, app resources
        // and the AAR resource stamp.
        long inputs = Math.max(Math.max(newest(manifest), newest(assets)), Math.max(newest(appRes), newest(TARGET.resolve("aar-res.stamp"))));
        // Skips only when both outputs exist and the APK is strictly newer than every input.
        if (Files.exists(apk) && Files.exists(gen) && newest(apk) > inputs) return;

        // aapt gets a copy of the manifest without attributes that API 29 lacks
        Path aaptManifest = TARGET.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(aaptManifest.getParent());
        // Each android: attribute missing from the framework list is removed from the copy.
        Files.writeString(aaptManifest, dropUnknown(XML_ATTR, Files.readString(manifest), frameworkAttrs, ""));
        Files.createDirectories(gen);

        // -m puts R.java under package folders in gen, and --auto-add-overlay lets the later -S
        // folders add resources the app folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", aaptManifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
            "-S", appRes.toString()));
        for (Path res : aarRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        // Joined with colons so aapt writes an R class for each library package as well; an empty
        // list passes an empty argument.
        cmd.add(String.join(":", extraPackages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Classes read ColorStateListItem_android_lStar on SDK 31+; API 29 has no android:lStar,
        // so it becomes an alias of the library's own lStar.
        Pattern lStar = Pattern.compile("(public static (?:final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);)");
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                // Files that already have the alias are skipped, so a rerun adds no duplicate.
                if (text.contains("ColorStateListItem_android_lStar")) continue;
                // For example, "public static int ColorStateListItem_lStar = 3;" gains a next line
                // declaring ColorStateListItem_android_lStar = 3.
                text = lStar.matcher(text).replaceAll("$1\n            public static final int ColorStateListItem_android_lStar = $2;");
                Files.writeString(r, text);
            }
        }
    }

    static void writeTestConfig() throws IOException {
        // Placed under test-classes so Robolectric finds it on the test class path.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The trailing empty string gives the file a final newline.
        Files.writeString(config, String.join("\n",
            "android_merged_manifest=" + ROOT.resolve("src/main/AndroidManifest.xml"),
            "android_resource_apk=" + TARGET.resolve("resources.ap_"),
            "android_custom_package=com.rennolia.betterxc", ""));
    }

    /** A fresh key for the stub server, for every host name in stubs/hosts, and a trust store. */
    static void makeStubKeys() throws Exception {
        Path hosts = ROOT.resolve("stubs/hosts");
        Path dir = TARGET.resolve("stubs");
        // Skips when there is no hosts file or when a trust store already exists, so changes to
        // the hosts file need target/stubs removed.
        if (!Files.exists(hosts) || Files.exists(dir.resolve("trust.p12"))) return;
        Files.createDirectories(dir);
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hosts)) {
            // Reads hosts-file lines: the comment is stripped, the first field is the address and
            // each later field becomes a dns: name; blank lines add nothing.
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add("dns:" + parts[i]);
        }
        // The loopback address is always added, so connections by IP also match the certificate.
        names.add("ip:127.0.0.1");
        // Uses the keytool of the JDK running this build.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String server = dir.resolve("server.p12").toString();
        String cert = dir.resolve("server.crt").toString();
        keytool(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=stubs", "-ext", "SAN=" + String.join(",", names),
            "-keystore", server, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        // The certificate is exported, then imported alone into the trust store, with -noprompt to
        // skip the interactive confirmation.
        keytool(keytool, "-exportcert", "-alias", "stubs", "-keystore", server, "-storepass", "changeit", "-file", cert);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stubs", "-file", cert,
            "-keystore", dir.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failure reports the whole command line.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", cmd));
    }
}
