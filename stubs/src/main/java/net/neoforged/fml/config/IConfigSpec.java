// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a plain replacement written from this program's callers.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

/**
 * A config layout that can take the values read from a config file.
 */
public interface IConfigSpec {
    /** Takes the values in data; a missing, ill-typed or out-of-range entry falls back to its default. */
    void acceptConfig(UnmodifiableConfig data);

    /** Puts each value's default, with its comment, in the config (what a config file missing is written with). */
    void writeDefaults(CommentedConfig config);

    /** Whether values have been taken (from a file or from the defaults). */
    boolean isLoaded();
}
