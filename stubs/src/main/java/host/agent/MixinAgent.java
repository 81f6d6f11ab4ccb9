// Stand-in for the loader's mixin bootstrap: a -javaagent that applies the mod's mixin configs with the real Mixin library.
package host.agent;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Premain: reads every META-INF/neoforge.mods.toml on the class path, registers each [[mixins]] config,
 * then mixes classes as they load. Failures are collected: {@link #verify()} loads every target and
 * throws when a mixin did not apply.
 */
public final class MixinAgent {
    static final List<String> FAILURES = Collections.synchronizedList(new ArrayList<>());
    static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    static final Set<String> LOADED = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final List<String> CONFIGS = new ArrayList<>();
    private static volatile IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        // The side comes from the agent argument here ("client" in any case, else server), not
        // from the distribution the loader launches.
        MixinEnvironment.getDefaultEnvironment().setSide("client".equalsIgnoreCase(args)
                ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String cfg : configs()) {
            Mixins.addConfiguration(cfg);
            CONFIGS.add(cfg);
        }
        Method go = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        go.setAccessible(true);
        go.invoke(null, MixinEnvironment.Phase.INIT);
        go.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = AgentMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader == null || name == null || redefined != null) return null;
                String dotted = name.replace('/', '.');
                LOADED.add(dotted);
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    if (out == bytes || out == null) return null;
                    recordMerged(out);
                    return out;
                } catch (Throwable t) {
                    FAILURES.add(dotted + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    /** The [[mixins]] configs named in every mods.toml on the class path, in order. */
    static List<String> configs() throws Exception {
        List<String> out = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = r.readLine()) != null; ) {
                    String t = line.trim();
                    // Only a config = "..." line inside a [[mixins]] table is read, by a regex on
                    // each line; NeoForge parses the whole mods.toml as TOML, so other spellings
                    // such as single quotes are missed here.
                    if (t.startsWith("[")) inMixins = t.equals("[[mixins]]");
                    Matcher m = CONFIG.matcher(line);
                    if (inMixins && m.find()) out.add(m.group(1));
                }
            }
        }
        return out;
    }

    /** Notes each mixin whose members were merged into a transformed class (@MixinMerged). */
    private static void recordMerged(byte[] out) {
        ClassNode node = new ClassNode();
        new ClassReader(out).accept(node, ClassReader.SKIP_CODE);
        for (MethodNode m : node.methods) {
            for (List<AnnotationNode> list : Arrays.asList(m.visibleAnnotations, m.invisibleAnnotations)) {
                if (list == null) continue;
                for (AnnotationNode a : list) {
                    if (!a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) continue;
                    for (int i = 0; i + 1 < a.values.size(); i += 2)
                        if ("mixin".equals(a.values.get(i))) APPLIED.add((String) a.values.get(i + 1));
                }
            }
        }
    }

    /** Loads every mixin's targets, then returns how many mixins were applied; throws if any failed. */
    public static int verify() {
        // Unlike the loader, which does not load mixin targets ahead of time, this loads every
        // target declared in the registered configs and throws unless each mixin left a
        // @MixinMerged mark.
        if (transformer == null) throw new IllegalStateException("mixin agent not installed (-javaagent)");
        Set<String> declared = new LinkedHashSet<>();
        for (String cfg : CONFIGS) {
            try (InputStream in = ClassLoader.getSystemResourceAsStream(cfg)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                String prefix = pkg.find() ? pkg.group(1) + "." : "";
                Matcher arr = Pattern.compile("\"(mixins|client|server)\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
                while (arr.find()) {
                    Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(arr.group(2));
                    while (name.find()) declared.add(prefix + name.group(1));
                }
            } catch (Exception e) {
                FAILURES.add(cfg + ": " + e);
            }
        }
        for (String mixin : declared) {
            for (String target : targetsOf(mixin)) {
                try {
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (Throwable t) {
                    FAILURES.add(target + ": " + t);
                }
            }
        }
        List<String> missing = new ArrayList<>(declared);
        missing.removeAll(APPLIED);
        if (!FAILURES.isEmpty() || !missing.isEmpty())
            throw new IllegalStateException("mixins applied " + (declared.size() - missing.size()) + " of " + declared.size()
                    + "; not applied: " + missing + "; failures: " + FAILURES);
        return declared.size();
    }

    /** The classes a mixin names in its @Mixin annotation (value classes and target strings). */
    private static List<String> targetsOf(String mixin) {
        List<String> out = new ArrayList<>();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (int i = 0; i + 1 < a.values.size(); i += 2) {
                    for (Object v : (List<?>) a.values.get(i + 1)) {
                        if (v instanceof Type t) out.add(t.getClassName());
                        else if (v instanceof String s) out.add(s);
                    }
                }
            }
        } catch (Exception e) {
            FAILURES.add(mixin + ": " + e);
        }
        return out;
    }

    public static List<String> failures() { return List.copyOf(FAILURES); }

}
