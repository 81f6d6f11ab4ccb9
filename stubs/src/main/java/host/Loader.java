// Stand-in for the loader's mod discovery and construction: reads every META-INF/neoforge.mods.toml
// on the class path, fills ModList, and constructs each @Mod class with its own mod bus.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Loader {
    /** A mod that failed to construct; its message is the mod's own. */
    public static final class LoadingFailed extends RuntimeException {
        LoadingFailed(String modId, Throwable cause) {
            super("Mod '" + modId + "' failed to load: " + cause.getMessage(), cause);
        }
    }

    private Loader() {}

    /**
     * Sets the side and game folder, lists the mods (minecraft, neoforge, every mods.toml on the class
     * path, then {@code extra} as id → version or "version:Display Name"), constructs every @Mod class
     * in that order, then posts RegisterPayloadHandlersEvent on each mod bus. {@code skip} names
     * mods found on the class path that this program does not load.
     */
    public static List<ModContainer> load(Dist dist, Path gameDir, Map<String, String> extra, List<String> skip) throws IOException {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Map<String, IModInfo> mods = new LinkedHashMap<>();
        Map<String, String> modClass = new LinkedHashMap<>();
        // Unlike the real loader, which takes these from the running game, minecraft and neoforge
        // get fixed versions written here.
        mods.put("minecraft", new ModInfo("minecraft", "Minecraft", "1.21.1"));
        mods.put("neoforge", new ModInfo("neoforge", "NeoForge", "21.1.77"));
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            List<Map<String, String>> entries = readMods(url);
            Map<String, String> classes = scanModClasses(url);
            for (Map<String, String> e : entries) {
                String id = e.get("modId");
                if (skip.contains(id)) continue;
                mods.put(id, new ModInfo(id, e.getOrDefault("displayName", id), e.getOrDefault("version", "0")));
                if (classes.containsKey(id)) modClass.put(id, classes.get(id));
            }
        }
        extra.forEach((id, v) -> {
            int colon = v.indexOf(':');
            mods.put(id, new ModInfo(id, colon < 0 ? id : v.substring(colon + 1), colon < 0 ? v : v.substring(0, colon)));
        });
        ModList.setMods(new ArrayList<>(mods.values()));
        List<ModContainer> constructed = new ArrayList<>();
        for (Map.Entry<String, String> e : modClass.entrySet()) {
            ModContainer c = ModList.get().getModContainerById(e.getKey()).orElseThrow();
            construct(c, e.getValue(), dist);
            constructed.add(c);
        }
        for (ModContainer c : ModList.get().getContainers()) c.getEventBus().post(new RegisterPayloadHandlersEvent());
        return constructed;
    }

    private static void construct(ModContainer c, String className, Dist dist) {
        try {
            Class<?> cls = Class.forName(className, true, ClassLoader.getSystemClassLoader());
            for (Constructor<?> k : cls.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                Object[] args = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    if (p[i] == IEventBus.class) args[i] = c.getEventBus();
                    else if (p[i] == ModContainer.class) args[i] = c;
                    else if (p[i] == Dist.class) args[i] = dist;
                    else throw new IllegalStateException("unsupported @Mod constructor parameter " + p[i]);
                }
                k.newInstance(args);
                return;
            }
            throw new IllegalStateException("no public constructor in " + className);
        } catch (InvocationTargetException e) {
            throw new LoadingFailed(c.getModId(), e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new LoadingFailed(c.getModId(), e);
        }
    }

    /** The [[mods]] tables of one mods.toml: key = "value" lines. */
    private static List<Map<String, String>> readMods(URL url) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> cur = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String t = line.trim();
                if (t.startsWith("[")) {
                    cur = t.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    if (cur != null) out.add(cur);
                } else if (cur != null && t.contains("=")) {
                    String k = t.substring(0, t.indexOf('=')).trim();
                    String v = t.substring(t.indexOf('=') + 1).trim();
                    // Only a double-quoted value is kept. TOML also allows single-quoted,
                    // multi-line and unquoted values such as numbers, booleans and arrays, and
                    // this parser skips all of those. A trailing comment such as version = "1.0" #
                    // note also drops the value, because the text then no longer ends in a quote.
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) cur.put(k, v.substring(1, v.length() - 1));
                }
            }
        }
        return out;
    }

    /** Mod id → class name of every class annotated @Mod beside that mods.toml (its jar or folder). */
    private static Map<String, String> scanModClasses(URL toml) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String s = toml.toString();
        String rootUri = s.substring(0, s.length() - "META-INF/neoforge.mods.toml".length());
        FileSystem fs = null;
        Path root;
        if (rootUri.startsWith("jar:")) {
            fs = FileSystems.newFileSystem(URI.create(rootUri.substring(0, rootUri.length() - 2)), Map.of());
            root = fs.getPath("/");
        } else {
            root = Path.of(URI.create(rootUri));
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode a : node.visibleAnnotations)
                    if (a.desc.equals("Lnet/neoforged/fml/common/Mod;") && a.values != null)
                        out.put((String) a.values.get(1), node.name.replace('/', '.'));
            }
        } finally {
            if (fs != null) fs.close();
        }
        return out;
    }
}
