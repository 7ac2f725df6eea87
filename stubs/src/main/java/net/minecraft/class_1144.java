// Stand-in for Minecraft 1.20.1 SoundManager (intermediary class_1144).
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Out;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays sounds by printing them: {@code [sound] play <id> <category>} and {@code [sound] stop <id>}. Keeps the
 * playing sounds: tickable ones are ticked each client tick and stopped once done; one-shot sounds end after
 * a second. A sound whose namespace ships a {@code sounds.json} without that sound is refused like an unknown
 * sound event ({@code minecraft} sounds are the game's own and always known).
 */
public class class_1144 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private static final int ONE_SHOT_TICKS = 20;

    private final class_315 options;
    private final Map<class_1113, Integer> playing = new LinkedHashMap<>();
    private final Map<String, Set<String>> soundsByNamespace = new HashMap<>();
    private final Set<class_2960> warnedUnknown = new HashSet<>();

    public class_1144(class_315 options) {
        this.options = options;
    }

    /** play. */
    public void method_4873(class_1113 sound) {
        if (sound == null || playing.containsKey(sound)) {
            return;
        }
        class_2960 id = sound.hostId();
        if (!isKnown(id)) {
            if (warnedUnknown.add(id)) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", id);
            }
            return;
        }
        float volume = sound.hostVolume() * options.method_1630(sound.hostCategory());
        if (sound.hostCategory() != class_3419.field_15250) {
            volume *= options.method_1630(class_3419.field_15250);
        }
        if (volume <= 0.0F) {
            return;
        }
        playing.put(sound, 0);
        StringBuilder line = new StringBuilder("play ").append(id).append(' ').append(sound.hostCategory().hostName());
        if (!sound.hostRelative() || sound.hostAttenuationType() != class_1113.class_1114.field_5478) {
            line.append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", sound.hostX(), sound.hostY(), sound.hostZ()));
        }
        Out.sound(line.toString());
    }

    /** stop. */
    public void method_4870(class_1113 sound) {
        if (sound != null && playing.remove(sound) != null) {
            Out.sound("stop " + sound.hostId());
        }
    }

    /** isPlaying. */
    public boolean method_4877(class_1113 sound) {
        return playing.containsKey(sound);
    }

    /** stopAll. */
    public void method_4881() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            method_4870(sound);
        }
    }

    /** One client tick: ticks tickable sounds (stopping those done) and ends finished one-shot sounds. */
    public void hostTick() {
        for (class_1113 sound : new ArrayList<>(playing.keySet())) {
            if (!playing.containsKey(sound)) {
                continue;
            }
            if (sound instanceof class_1117 tickable) {
                if (!tickable.hostIsDone()) {
                    tickable.method_16896();
                }
                if (tickable.hostIsDone()) {
                    method_4870(sound);
                }
                continue;
            }
            int age = playing.get(sound) + 1;
            if (!sound.hostRepeat() && age >= ONE_SHOT_TICKS) {
                playing.remove(sound);
            } else {
                playing.put(sound, age);
            }
        }
    }

    private boolean isKnown(class_2960 id) {
        if ("minecraft".equals(id.method_12836())) {
            return true;
        }
        Set<String> names = soundsByNamespace.computeIfAbsent(id.method_12836(), this::readSoundsJson);
        return names == null || names.contains(id.method_12832());
    }

    private Set<String> readSoundsJson(String namespace) {
        try (InputStream in = class_310.hostOpenAsset(namespace, "sounds.json")) {
            if (in == null) {
                return new HashSet<>();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new HashSet<>(json.keySet());
        } catch (Exception e) {
            LOGGER.warn("Invalid sounds.json of {}: {}", namespace, e.toString());
            return new HashSet<>();
        }
    }
}
