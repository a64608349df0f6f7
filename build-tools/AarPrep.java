// Build step (run by exec-maven-plugin with Java's single-file launcher): unpacks the AAR dependencies, rewrites
// their res/ for Debian's aapt v1, merges their manifests into the app's, runs aapt (app R, resources.ap_) and
// writes one R.java per library package with the app's ids.
// Arguments: key=value (see the pom).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Every method reads settings from the static arg map, so main must fill it first.
 */
public class AarPrep {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Filled by main, each argument split at its first '=', so a value may itself contain '='.
     */
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        Path out = Paths.get(arg.get("out"));
        Files.createDirectories(out);
        List<Path> aars = new ArrayList<>();
        // Each list file holds paths joined by the platform path separator; non-.aar entries are
        // dropped and an AAR whose file name was already seen is skipped, so the first occurrence
        // wins.
        for (String list : new String[]{arg.get("aars"), arg.get("testAars")})
            for (String p : Files.readString(Paths.get(list)).trim().split(File.pathSeparator))
                if (!p.isBlank() && p.endsWith(".aar") && aars.stream().noneMatch(x -> x.getFileName().toString().equals(Paths.get(p).getFileName().toString())))
                    aars.add(Paths.get(p));
        List<Path> dirs = new ArrayList<>();
        // dirs keeps the AAR order, which fixes the order of the -S options and of manifest
        // merging.
        for (Path aar : aars) dirs.add(unpack(aar, out));
        Path appRes = out.resolve("app-res");
        // app-res is rebuilt each run, so resources deleted from the source do not linger.
        deleteTree(appRes);
        Path srcRes = Paths.get(arg.get("appRes"));
        if (Files.isDirectory(srcRes)) copyRes(srcRes, appRes, true);
        Files.createDirectories(appRes.resolve("values"));
        Path manifest = out.resolve("AndroidManifest.xml");
        mergeManifests(Paths.get(arg.get("appManifest")), dirs, manifest);
        Path gen = Paths.get(arg.get("genDir")), symbols = out.resolve("symbols");
        Files.createDirectories(gen); Files.createDirectories(symbols);
        // -J writes the app's R.java to genDir, -F the packaged resources, and
        // --output-text-symbols the R.txt that libraryR reads from symbols/; app-res is the first
        // -S.
        List<String> cmd = new ArrayList<>(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", arg.get("framework"), "-J", gen.toString(),
                "-F", arg.get("apOut"), "--output-text-symbols", symbols.toString(), "-S", appRes.toString()));
        // Library res folders follow in AAR order, and only when they hold a file.
        for (Path d : dirs) if (hasFiles(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
        Path assets = Paths.get(arg.get("assets"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failing aapt stops here, before any library R.java is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        libraryR(dirs, symbols.resolve("R.txt"), Paths.get(arg.get("libRDir")));
    }

    static Path unpack(Path aar, Path out) throws Exception {
        // foo-1.2.aar unpacks into out/foo-1.2.
        Path dir = out.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        Path stamp = dir.resolve(".unpacked");
        // The stamp is written last, so a finished unpack is reused while an interrupted one is
        // wiped and redone.
        if (Files.exists(stamp)) return dir;
        deleteTree(dir);
        Path raw = dir.resolve("raw-res");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // res/values/values.xml lands at raw-res/values/values.xml, leaving res/ for
                // copyRes's rewritten copy.
                String name = e.getName().startsWith("res/") ? "raw-" + e.getName() : e.getName();
                Path t = dir.resolve(name).normalize();
                // Entries whose normalised path leaves dir are skipped.
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Merging first means the vlayout rewrite also covers classes from libs/.
        mergeJars(dir);
        if (Files.isDirectory(raw)) copyRes(raw, dir.resolve("res"), false);
        if (dir.getFileName().toString().startsWith("vlayout-")) jetify(dir.resolve("classes.jar"));
        Files.writeString(stamp, "");
        return dir;
    }

    // The class path gets one jar per AAR: classes.jar joined with the jars under libs/ (an AAR such as Bugly's keeps
    // its classes there); an AAR without classes still gets a jar.
    static void mergeJars(Path dir) throws IOException {
        List<Path> parts = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) parts.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(parts::add); }
        // One part needs no merging; with none, the code below still writes a jar holding only a
        // manifest.
        if (parts.size() == 1) return;
        Path merged = dir.resolve("classes-merged.jar");
        // Each entry name is written once: classes.jar comes first, then libs/ jars in sorted
        // order, so the earliest part wins a clash and every part's own manifest is dropped.
        Set<String> seen = new HashSet<>(Set.of("META-INF/MANIFEST.MF"));
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(merged))) {
            z.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF")); z.write("Manifest-Version: 1.0\n".getBytes()); z.closeEntry();
            for (Path part : parts)
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(part))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; )
                        if (!e.isDirectory() && seen.add(e.getName())) { z.putNextEntry(new ZipEntry(e.getName())); in.transferTo(z); z.closeEntry(); }
                }
        }
        Files.move(merged, dir.resolve("classes.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    // vlayout still names the support library: its classes are moved to the androidx names they have now.
    static void jetify(Path jar) throws Exception {
        // The old jar moves aside and Unshade writes the rewritten copy back under the original
        // name.
        Path old = jar.resolveSibling("classes-support.jar");
        Files.move(jar, old, StandardCopyOption.REPLACE_EXISTING);
        // Unshade runs under this JDK's launcher; each from=to pair is a substring replacement in
        // class-file strings, so android/support/v7/widget/RecyclerView becomes
        // androidx/recyclerview/widget/RecyclerView, and ViewPager's nested classes follow
        // ViewPager.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Paths.get(arg.get("tools"), "Unshade.java").toString(), old.toString(), jar.toString(),
                "android/support/annotation/=androidx/annotation/",
                "android/support/v4/view/PagerAdapter=androidx/viewpager/widget/PagerAdapter",
                "android/support/v4/view/ViewPager=androidx/viewpager/widget/ViewPager",
                "android/support/v4/view/ViewCompat=androidx/core/view/ViewCompat",
                "android/support/v7/widget/=androidx/recyclerview/widget/").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("jetify failed: " + jar);
    }

    // Copies a res/ tree, rewriting what aapt v1 rejects; app resources also get res/navigation moved under res/xml.
    static void copyRes(Path from, Path to, boolean app) throws IOException {
        // Navigation items gather over the whole walk and are written once at the end.
        StringBuilder nav = new StringBuilder();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String folder = f.getParent().getFileName().toString(), name = f.getFileName().toString();
                if (name.startsWith(".")) continue;
                String target = folder;
                if (folder.equals("navigation") || folder.startsWith("navigation-")) {
                    // Qualifiers stay: navigation-w600dp becomes xml-w600dp.
                    target = "xml" + folder.substring("navigation".length());
                    String id = name.replaceAll("\\.xml$", "");
                    // main_graph.xml yields an item named main_graph pointing at @xml/main_graph.
                    nav.append("  <item type=\"navigation\" name=\"").append(id).append("\">@xml/").append(id).append("</item>\n");
                }
                Path t = to.resolve(target).resolve(name);
                Files.createDirectories(t.getParent());
                if (name.endsWith(".xml")) {
                    String s = Files.readString(f, StandardCharsets.UTF_8);
                    // values* files go through sanitizeValues; other XML has each quoted @id/
                    // turned into @+id/, which declares the id where no file does.
                    s = folder.startsWith("values") ? sanitizeValues(s) : s.replace("\"@id/", "\"@+id/");
                    Files.writeString(t, s, StandardCharsets.UTF_8);
                } else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // A library's navigation graphs still move to xml but get no items.
        if (app && nav.length() > 0) {
            Files.createDirectories(to.resolve("values"));
            Files.writeString(to.resolve("values/aapt_navigation.xml"), "<resources>\n" + nav + "</resources>\n");
        }
    }

    static String sanitizeValues(String s) {
        // <id name="x"/> and the empty open/close form both become <item type="id" name="x"/>.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Each declare-styleable block is rewritten alone; text between blocks passes through
        // appendTail unchanged.
        Matcher m = Pattern.compile("<declare-styleable[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String body = m.group(0);
            // format is dropped from android: attributes in either attribute order, e.g. <attr
            // name="android:textSize" format="dimension"/> becomes <attr
            // name="android:textSize"/>.
            body = body.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
            // seen is per block: a repeated attribute keeps its first declaration and later ones,
            // self-closing or with a body, are cut; other styleables are untouched.
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
            StringBuilder b = new StringBuilder();
            while (a.find()) a.appendReplacement(b, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group(0) : ""));
            a.appendTail(b);
            m.appendReplacement(sb, Matcher.quoteReplacement(b.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void mergeManifests(Path app, List<Path> dirs, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed for the getAttributeNS lookups in merge and the namespace test in stripTools.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(app.toFile());
        Element root = doc.getDocumentElement();
        // Replaces ${applicationId} in imported library nodes.
        String pkg = root.getAttribute("package");
        Element application = first(root, "application");
        if (application == null) { application = doc.createElement("application"); root.appendChild(application); }
        for (Path d : dirs) {
            Path m = d.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element lib = f.newDocumentBuilder().parse(m.toFile()).getDocumentElement();
            // From a library root only uses-permission is merged; other top-level elements are not
            // copied.
            for (Element e : children(lib)) if (e.getTagName().equals("uses-permission")) merge(doc, root, e, pkg);
            Element la = first(lib, "application");
            if (la != null) for (Element e : children(la)) merge(doc, application, e, pkg);
        }
        // Runs after merging, so tools: attributes brought in from libraries go too.
        stripTools(root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static void merge(Document doc, Element parent, Element e, String pkg) {
        // Only the same tag with the same non-empty android:name matches; a match keeps its own
        // attributes and takes the library element's children recursively.
        String name = e.getAttributeNS(ANDROID, "name");
        for (Element c : children(parent))
            if (c.getTagName().equals(e.getTagName()) && !name.isEmpty() && c.getAttributeNS(ANDROID, "name").equals(name)) {
                for (Element sub : children(e)) merge(doc, c, sub, pkg);
                return;
            }
        // Unmatched elements, including any without android:name, are deep-copied into the output
        // document.
        Element copy = (Element) doc.importNode(e, true);
        // Only the copy is rewritten; the app's own nodes keep their text.
        replacePlaceholders(copy, pkg);
        parent.appendChild(copy);
    }

    static void replacePlaceholders(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // "${applicationId}.provider" becomes the package plus ".provider"; text content is
            // left alone.
            a.setNodeValue(a.getNodeValue().replace("${applicationId}", pkg));
        }
        for (Element c : children(e)) replacePlaceholders(c, pkg);
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walking backwards keeps remaining indices valid as attributes are removed.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            // Under namespace awareness the xmlns:tools declaration is not in the tools namespace,
            // so it is matched by name.
            if (TOOLS.equals(a.getNamespaceURI()) || (a.getNodeName().equals("xmlns:tools"))) e.removeAttributeNode((Attr) a);
        }
        for (Element c : children(e)) stripTools(c);
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        // Only element nodes, collected into a separate list.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Element first(Element e, String tag) {
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElse(null);
    }

    // One R.java per library package (and each extra package): that library's symbols with the app's values.
    static void libraryR(List<Path> dirs, Path appSymbols, Path outDir) throws Exception {
        // "int string app_name 0x7f0b0001" is stored under "string app_name"; the four-way split
        // keeps an int[] value like { 0x7f010000, 0x7f010001 } whole.
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], line);
        }
        deleteTree(outDir);
        // The app package counts as done, so no library R is written into it, and libraries
        // sharing a package get one R.
        Set<String> done = new HashSet<>(Set.of(arg.get("pkg")));
        for (Path d : dirs) {
            Path m = d.resolve("AndroidManifest.xml"), rtxt = d.resolve("R.txt");
            if (!Files.exists(m)) continue;
            String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m.toFile()).getDocumentElement().getAttribute("package");
            if (!done.add(pkg)) continue;
            List<String> lines = new ArrayList<>();
            // Keeps symbols from the library's R.txt that the app also holds, with the app's
            // values; no R.txt gives an empty R.
            if (Files.exists(rtxt)) for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4 && values.containsKey(p[1] + " " + p[2])) lines.add(values.get(p[1] + " " + p[2]));
            }
            writeR(outDir, pkg, lines);
        }
        // The extra packages are named by the app's own code: they go beside the app's R, which kotlinc reads too.
        for (String pkg : arg.getOrDefault("extraPackages", "").split(":"))
            if (!pkg.isBlank() && done.add(pkg)) writeR(Paths.get(arg.get("genDir")), pkg, new ArrayList<>(values.values()));
    }

    static void writeR(Path outDir, String pkg, List<String> lines) throws IOException {
        // TreeMap sorts inner classes by type; fields keep input order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            // "int id title 0x7f080002" becomes int title = 0x7f080002 in class id; an int[] line
            // keeps its braces as an initialiser.
            String decl = p[0].equals("int[]") ? "int[] " + p[2] + " = " + p[3] : "int " + p[2] + " = " + p[3];
            types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static ").append(decl).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> sb.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        sb.append("}\n");
        // com.example.lib gives com/example/lib/R.java under outDir.
        Path f = outDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    static boolean hasFiles(Path d) throws IOException {
        if (!Files.isDirectory(d)) return false;
        // A tree of empty folders counts as empty.
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse order puts each child before its parent, so folders are empty when deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
