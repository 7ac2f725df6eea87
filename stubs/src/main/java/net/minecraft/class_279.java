// Stand-in for Minecraft 1.20.1 PostEffectProcessor (intermediary class_279).
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A post effect read from {@code assets/<ns>/<path>} on the classpath: its passes, each with the program
 * of {@code assets/<ns>/shaders/program/<name>.json} and that program's uniforms. Programs of the
 * {@code minecraft} namespace that are not on the classpath are taken as the game's own (no uniforms).
 */
public class class_279 implements AutoCloseable {
    /** passes. */
    private final List<class_283> field_1497;
    private final String name;

    public class_279(String name, List<class_283> passes) {
        this.name = name;
        this.field_1497 = new ArrayList<>(passes);
    }

    /** Reads the post effect with this id; throws when it or one of its programs is missing or broken. */
    public static class_279 hostLoad(class_2960 id) throws IOException {
        JsonObject json = readJson(id.method_12836(), id.method_12832());
        JsonArray passes = json.has("passes") ? json.getAsJsonArray("passes") : new JsonArray();
        List<class_283> list = new ArrayList<>();
        for (JsonElement element : passes) {
            JsonObject pass = element.getAsJsonObject();
            // This stub reads only the program name and ignores intarget, outtarget and
            // auxtargets.
            String programName = pass.get("name").getAsString();
            class_280 program = loadProgram(programName);
            if (pass.has("uniforms")) {
                for (JsonElement u : pass.getAsJsonArray("uniforms")) {
                    JsonObject uniform = u.getAsJsonObject();
                    class_278 target = program.method_1275(uniform.get("name").getAsString());
                    if (target.hostIsDummy()) {
                        throw new IOException("Uniform '" + uniform.get("name").getAsString() + "' does not exist in " + programName);
                    }
                    float[] values = floats(uniform.getAsJsonArray("values"));
                    // Minecraft also sets uniforms from three and from four values, but this stub
                    // stops at two, so a third or fourth value is dropped.
                    if (values.length == 1) {
                        target.method_1251(values[0]);
                    } else if (values.length >= 2) {
                        target.method_1255(values[0], values[1]);
                    }
                }
            }
            list.add(new class_283(program));
        }
        return new class_279(id.toString(), list);
    }

    private static class_280 loadProgram(String programName) throws IOException {
        class_2960 programId = new class_2960(programName);
        String ns = programId.method_12836();
        String path = "shaders/program/" + programId.method_12832() + ".json";
        boolean exists;
        try (InputStream probe = class_310.hostOpenAsset(ns, path)) {
            exists = probe != null;
        }
        if (!exists && "minecraft".equals(ns)) {
            return new class_280(List.of());
        }
        JsonObject json = readJson(ns, path);
        for (String stage : new String[] {"vertex", "fragment"}) {
            if (json.has(stage)) {
                class_2960 shader = new class_2960(json.get(stage).getAsString());
                String ext = stage.equals("vertex") ? ".vsh" : ".fsh";
                // This stub compiles nothing and only checks that shader sources outside the
                // minecraft namespace exist, while Minecraft loads and compiles both stages for
                // every namespace.
                if (!"minecraft".equals(shader.method_12836())) {
                    try (InputStream in = class_310.hostOpenAsset(shader.method_12836(), "shaders/program/" + shader.method_12832() + ext)) {
                        if (in == null) {
                            throw new FileNotFoundException(shader.method_12836() + ":shaders/program/" + shader.method_12832() + ext);
                        }
                    }
                }
            }
        }
        List<class_278> uniforms = new ArrayList<>();
        if (json.has("uniforms")) {
            for (JsonElement u : json.getAsJsonArray("uniforms")) {
                JsonObject uniform = u.getAsJsonObject();
                // Here count defaults to one and values to zeros, and a short values array repeats
                // its last entry, while Minecraft requires both keys and rejects a values array
                // whose length is neither 1 nor count.
                int count = uniform.has("count") ? uniform.get("count").getAsInt() : 1;
                float[] declared = uniform.has("values") ? floats(uniform.getAsJsonArray("values")) : new float[0];
                float[] values = new float[Math.max(1, count)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = declared.length == 0 ? 0.0F : declared[Math.min(i, declared.length - 1)];
                }
                uniforms.add(new class_278(uniform.get("name").getAsString(), values));
            }
        }
        return new class_280(uniforms);
    }

    private static float[] floats(JsonArray array) {
        float[] values = new float[array == null ? 0 : array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    private static JsonObject readJson(String namespace, String path) throws IOException {
        InputStream in = class_310.hostOpenAsset(namespace, path);
        if (in == null) {
            throw new FileNotFoundException(namespace + ":" + path);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid json " + namespace + ":" + path + ": " + e.getMessage(), e);
        }
    }

    /** getName: the id it was loaded from. */
    public String method_1260() {
        return name;
    }

    /** The uniforms code has set, with their values, e.g. {@code Progress=0.500 Center=0.500,0.500}. */
    public String hostUniformSummary() {
        StringBuilder sb = new StringBuilder();
        List<String> seen = new ArrayList<>();
        for (class_283 pass : field_1497) {
            for (class_278 uniform : pass.method_1295().hostUniforms()) {
                if (!uniform.hostSetByCode() || seen.contains(uniform.hostName())) {
                    continue;
                }
                seen.add(uniform.hostName());
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(uniform.hostName()).append('=');
                float[] v = uniform.hostValues();
                for (int i = 0; i < v.length; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(String.format(Locale.ROOT, "%.3f", v[i]));
                }
            }
        }
        return sb.toString();
    }

    /**
     * This is empty in this stub, while Minecraft's close releases the effect's framebuffers and
     * shader programs.
     */
    @Override
    public void close() {
    }
}
