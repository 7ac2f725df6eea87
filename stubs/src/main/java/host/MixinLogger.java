// Stand-in for the logger Fabric Loader hands to Mixin: routes Mixin's messages to SLF4J.
package host;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * Mixin's logger. Mixin says "Mixing X from Y into Z" (DEBUG) before it applies a mixin; those are kept until the
 * game loader has the transformed class, then printed at INFO as "Mixin applied: &lt;mixin&gt; -&gt; &lt;target&gt;".
 * INFO and above are printed as they are, the debug chatter only at debug level.
 */
final class MixinLogger extends LoggerAdapterAbstract {
    private static final ThreadLocal<List<String>> PENDING = ThreadLocal.withInitial(ArrayList::new);

    private final Logger logger;

    MixinLogger(String id) {
        super(id);
        this.logger = LoggerFactory.getLogger("mixin");
    }

    @Override
    public String getType() {
        return "SLF4J (PlaguedSunEclipse launcher)";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (message != null && message.startsWith("Mixing ") && params != null && params.length >= 3) {
            PENDING.get().add(params[0] + " -> " + params[2]);
            return;
        }
        FormattedMessage formatted = new FormattedMessage(message, params);
        print(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
    }

    /** Prints the mixins Mixin applied to the class just transformed (called by the game loader on success). */
    static void hostFlushApplied() {
        List<String> pending = PENDING.get();
        for (String applied : pending) {
            Main.log().info("Mixin applied: {}", applied);
        }
        pending.clear();
    }

    /** Forgets them when the transformation failed (Mixin has logged the error). */
    static void hostDropPending() {
        PENDING.get().clear();
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        print(level, message, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        print(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private void print(Level level, String message, Throwable t) {
        switch (level) {
            case FATAL, ERROR -> logger.error(message, t);
            case WARN -> logger.warn(message, t);
            case INFO -> logger.info(message, t);
            default -> logger.debug(message, t);
        }
    }
}
