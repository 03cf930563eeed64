/*
 * main reads the two AAR lists in target, then opens each main AAR once, adding its classes, its
 * manifest package and a numbered res copy to shared state: the written set, the package set and
 * the growing aapt argument list. One aapt run then uses all of it. Test-only AARs add classes
 * alone, after the main ones, so a class present in both keeps the main AAR's copy. run throws on
 * the first failing tool, so the Robolectric config is written only after aapt succeeds, and gcc
 * runs only after that.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Android part of the Maven build, run by the java launcher in generate-sources:
 * unzips each AAR's classes.jar onto the class path (test-only AARs onto the test class path),
 * runs aapt on the app's res/ and every AAR's res/ to make R and the resource package,
 * writes Robolectric's test_config.properties, and compiles the native stand-ins in stubs/native.
 * Arguments: the project's base directory.
 */
public class AndroidBuild {
    /**
     * Only the first package="..." in a manifest is used, since the caller calls find once.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing id element whose only attribute is name, with any whitespace around
     * it, and captures the name.
     */
    static final Pattern AAPT2_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        // The base directory is made absolute so the paths passed to aapt and written into the
        // properties file work from any directory.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<String> main = readList(target.resolve("aar-main.txt"));
        List<String> test = readList(target.resolve("aar-test.txt"));
        // An AAR on both lists counts as main only: its classes go to classes and its res is
        // packaged.
        test.removeAll(main);

        Path resCopies = target.resolve("aar-res");
        // copyRes copies files without REPLACE_EXISTING, so copies left by an earlier run would
        // make it throw; the tree is cleared first.
        deleteTree(resCopies);
        // -m makes the package directories under -J, and --auto-add-overlay lets a later -S
        // directory add resources the earlier ones lack. aapt gives the leftmost -S the
        // precedence, so the app's own res wins over every AAR's.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-J", target.resolve("generated-sources/r").toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Keeps the manifest order and drops repeated packages, so each appears once in
        // --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        // Entry names already extracted, shared by the main and test loops, so the first AAR to
        // supply a class keeps it.
        Set<String> written = new HashSet<>();
        // Counts res copies; a skipped support-compat AAR takes no number, and one without res
        // still does.
        int n = 0;
        for (String aar : main) {
            try (ZipFile zip = new ZipFile(aar)) {
                unzipClasses(zip, target.resolve("classes"), written);
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest != null) {
                    Matcher m = PACKAGE.matcher(read(zip, manifest));
                    if (m.find()) packages.add(m.group(1));
                }
                // support-compat's attributes clash with androidx.core's: its R is made, its res is left out.
                if (aar.contains("support-compat")) continue;
                // Numbered directories (0, 1, 2...) keep AARs with equal res file names apart.
                Path res = resCopies.resolve(String.valueOf(n++));
                // An AAR without res/ adds no -S.
                if (copyRes(zip, res)) aapt.addAll(List.of("-S", res.toString()));
            }
        }
        // Test-only AARs give classes alone: no res and no extra package.
        for (String aar : test) {
            try (ZipFile zip = new ZipFile(aar)) {
                unzipClasses(zip, target.resolve("test-classes"), written);
            }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) aapt.addAll(List.of("-A", assets.toString()));
        // For example, packages a.b and c.d give "a.b:c.d", and aapt writes an R class for each.
        if (!packages.isEmpty()) aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        run(aapt);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The file sits under com/android/tools in test-classes, which puts it on the test class
        // path where Robolectric looks for it.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.velmedor.mobile.tepatv\n");

        buildNatives(base.resolve("stubs/native"), target.resolve("native"));
    }

    /**
     * Returns a mutable list, which main needs for removeAll. A missing or empty file gives an
     * empty list, and class path entries that are not .aar files are dropped.
     */
    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        if (!Files.exists(file)) return list;
        for (String entry : Files.readString(file).trim().split(File.pathSeparator)) {
            if (entry.endsWith(".aar")) list.add(entry);
        }
        return list;
    }

    static void unzipClasses(ZipFile aar, Path into, Set<String> written) throws IOException {
        ZipEntry classes = aar.getEntry("classes.jar");
        if (classes == null) return;
        // classes.jar is a zip inside the AAR, so it is copied out to a temporary file for ZipFile
        // to open.
        Path jar = Files.createTempFile("classes", ".jar");
        try (InputStream in = aar.getInputStream(classes)) {
            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // The add runs only after the directory and META-INF checks pass, and returns
                // false for a name seen before, so the second copy of a class is skipped.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") || !written.add(e.getName())) continue;
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.delete(jar);
    }

    /** Copies the AAR's res/ into dir, rewriting aapt2's id items for aapt 1; false when it has none. */
    static boolean copyRes(ZipFile aar, Path dir) throws IOException {
        boolean any = false;
        for (ZipEntry e : Collections.list(aar.entries())) {
            if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
            // Drops the leading "res/", so res/values/a.xml lands at dir/values/a.xml.
            Path out = dir.resolve(e.getName().substring(4));
            Files.createDirectories(out.getParent());
            if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                // For example <id name="foo"/> becomes <item type="id" name="foo"/>; only values
                // XML files are rewritten.
                Files.writeString(out, AAPT2_ID.matcher(read(aar, e)).replaceAll("<item type=\"id\" name=\"$1\"/>"));
            } else {
                try (InputStream in = aar.getInputStream(e)) {
                    Files.copy(in, out);
                }
            }
            // Any file under res/ makes the result true.
            any = true;
        }
        return any;
    }

    static void buildNatives(Path sources, Path out) throws Exception {
        if (!Files.isDirectory(sources)) return;
        Files.createDirectories(out);
        // The JDK's include and include/linux directories give the JNI headers.
        String jdk = System.getProperty("java.home");
        try (Stream<Path> files = Files.list(sources)) {
            // Sorted so the libraries are built in the same order on each run.
            for (Path c : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".c")).sorted()::iterator) {
                // For example foo.c gives foo and so libfoo.so.
                String name = c.getFileName().toString().replace(".c", "");
                List<String> gcc = new ArrayList<>(List.of("gcc", "-shared", "-fPIC", "-O2",
                        "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
                        "-o", out.resolve("lib" + name + ".so").toString(), c.toString()));
                for (String line : Files.readAllLines(c)) {
                    // 13 is the length of "// gcc-flags:"; the rest is split on whitespace and
                    // appended after the source file, e.g. "// gcc-flags: -lm" adds -lm.
                    if (line.startsWith("// gcc-flags:")) gcc.addAll(List.of(line.substring(13).trim().split("\\s+")));
                }
                run(gcc);
            }
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void run(List<String> command) throws Exception {
        // inheritIO shows the tool's output in the build log; a nonzero exit stops the build.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            // Reverse order puts each path after everything beneath it, so a directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) all.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
        }
    }
}
