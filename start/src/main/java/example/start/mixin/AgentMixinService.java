/*
 * Serves Mixin as its platform service: class lookups, class bytes and resources all come from the
 * system class loader, the side is always the client, and each mixin application is recorded by
 * target class. APPLIED and LOADED are static so that the agent's class file transformer and
 * report can share them with the instance Mixin creates. The transformer adds to LOADED, which
 * isClassLoaded reads, while onApply fills APPLIED. Mixin must call offer with its transformer
 * factory before createTransformer runs. The nested Bootstrap names this class to Mixin,
 * Properties holds Mixin's global properties, and Slf4jLogger routes Mixin's log lines to slf4j.
 */
package example.start.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.Constants;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The Mixin service of the start: class bytes come from the application class path, the side is the client (the
 * start runs as one), and every mixin Mixin applies is recorded, so the agent can report it.
 */
public final class AgentMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker,
        IMixinAuditTrail {
    /** Mixin's class names, as toString gives them ("config:name from mod ..."), by the class they were applied to. */
    static final Map<String, Set<String>> APPLIED = new ConcurrentHashMap<>();
    /** Names of the classes the application class loader has defined since the agent started. */
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    /**
     * Stays null until Mixin offers an IMixinTransformerFactory through offer; it is static
     * because createTransformer is called without an instance.
     */
    private static IMixinTransformerFactory factory;

    /**
     * Mixin uses this lock to notice re-entrant transformation, with a maximum depth of one.
     */
    private final ReEntranceLock lock = new ReEntranceLock(1);
    /**
     * Holds the class names Mixin has reported through registerInvalidClass; getClassRestrictions
     * reads them.
     */
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();

    /**
     * Every class, byte and resource lookup here and in the agent goes through this loader. The
     * agent's transformer only handles classes whose defining loader is this one, so changing it
     * changes which classes get mixins.
     */
    static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    /** The transformer Mixin's bootstrap offered the factory of. */
    static IMixinTransformer createTransformer() {
        // Throws NullPointerException if no factory has been offered yet, and each call asks the
        // factory for a new transformer.
        return factory.createTransformer();
    }

    @Override
    public String getName() {
        return "Start agent";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void prepare() {
    }

    @Override
    public Phase getInitialPhase() {
        // Mixin starts in PREINIT, and the agent then moves it to INIT and DEFAULT itself.
        return Phase.PREINIT;
    }

    @Override
    public void offer(IMixinInternal internal) {
        // Any other IMixinInternal offered is ignored, and a later factory replaces an earlier
        // one.
        if (internal instanceof IMixinTransformerFactory offered) {
            factory = offered;
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void beginPhase() {
    }

    @Override
    public void checkEnv(Object bootSource) {
    }

    @Override
    public ReEntranceLock getReEntranceLock() {
        return lock;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        // No transformers besides Mixin's are made known to Mixin.
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return this;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        // Returns a new virtual handle on each call, named like the service.
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Returns null when the system class loader has no such resource.
        return loader().getResourceAsStream(name);
    }

    @Override
    public String getSideName() {
        // Reporting the client side matches the agent, which also counts each config's "client"
        // list.
        return Constants.SIDE_CLIENT;
    }

    @Override
    public CompatibilityLevel getMinCompatibilityLevel() {
        // Null sets no lower bound on the compatibility level from the service.
        return null;
    }

    @Override
    public CompatibilityLevel getMaxCompatibilityLevel() {
        return null;
    }

    @Override
    public ILogger getLogger(String name) {
        return new Slf4jLogger(name);
    }

    // ---- IClassProvider: classes of the application class loader

    @Override
    @Deprecated
    public URL[] getClassPath() {
        // An empty array, because classes are found through findClass and getClassNode instead.
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    // ---- IClassBytecodeProvider: the bytes on the class path, as no other transformer runs before Mixin

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // The bytes are read straight from the class path, so runTransformers has no effect and
        // the node is always untransformed. For example, "a.b.C" is read from "a/b/C.class". A
        // missing resource gives ClassNotFoundException, and the stream is closed either way.
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            // readerFlags go to ClassReader.accept unchanged, and the overloads without flags pass
            // 0, which keeps code and debug information.
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // ---- IClassTracker

    @Override
    public void registerInvalidClass(String className) {
        invalid.add(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        // This is true only for names the agent's transformer recorded. A class defined before the
        // agent was installed, or by another loader, counts as not loaded.
        return LOADED.contains(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        // "MIXIN" restricts a class Mixin marked invalid, and the empty string means no
        // restriction.
        return invalid.contains(className) ? "MIXIN" : "";
    }

    // ---- IMixinAuditTrail

    @Override
    public void onApply(String className, String mixinName) {
        // The first application to a class creates a concurrent set for it, and a mixin applied
        // twice to the same class is kept once. The agent's report matches these names against
        // "config:mixin" or that prefix followed by a space.
        APPLIED.computeIfAbsent(className, name -> ConcurrentHashMap.newKeySet()).add(mixinName);
    }

    @Override
    public void onPostProcess(String className) {
    }

    @Override
    public void onGenerate(String className, String generatorName) {
    }

    /** Boots the service above (named by the system property mixin.bootstrapService). */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override
        public String getName() {
            return "Start agent";
        }

        @Override
        public String getServiceClassName() {
            // Mixin finds the service by this class name, and the agent also sets it as
            // mixin.service.
            return AgentMixinService.class.getName();
        }

        @Override
        public void bootstrap() {
        }
    }

    /** Mixin's global properties, kept in this process (listed in META-INF/services). */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public IPropertyKey resolveKey(String name) {
            // Each call makes a new key, but values are stored by the key's name, so two keys with
            // the same name reach the same value.
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key.toString());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            // ConcurrentHashMap refuses a null value with NullPointerException, so a property
            // can't be set to null here.
            values.put(key.toString(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            // The cast is unchecked, so a stored value of another type only fails where the caller
            // uses it as T.
            return (T) values.getOrDefault(key.toString(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key.toString());
            return value != null ? value.toString() : defaultValue;
        }

        private record Key(String name) implements IPropertyKey {
            @Override
            public String toString() {
                return name;
            }
        }
    }

    /** Mixin's log lines, through slf4j as the start's own. */
    static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger logger;

        Slf4jLogger(String name) {
            super(name);
            this.logger = LoggerFactory.getLogger(name);
        }

        @Override
        public String getType() {
            return "slf4j";
        }

        @Override
        public void catching(Level level, Throwable t) {
            // Logs the caught throwable at the given level, with its text prefixed by "Catching".
            log(level, "Catching " + t, t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            // The formatted text and any throwable found among the parameters go on to write
            // together.
            FormattedMessage formatted = new FormattedMessage(message, params);
            write(level, formatted.getMessage(), formatted.getThrowable());
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            write(level, message, t);
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            // Logs at WARN and returns the same throwable, so the caller can throw it.
            write(Level.WARN, "Throwing " + t, t);
            return t;
        }

        private void write(Level level, String message, Throwable t) {
            // FATAL has no slf4j level, so it is logged as error. TRACE, and any level not listed,
            // is logged as trace.
            switch (level) {
                case FATAL, ERROR -> logger.error(message, t);
                case WARN -> logger.warn(message, t);
                case INFO -> logger.info(message, t);
                case DEBUG -> logger.debug(message, t);
                default -> logger.trace(message, t);
            }
        }
    }
}
