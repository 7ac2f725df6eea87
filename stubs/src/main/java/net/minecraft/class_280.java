// Stand-in for Minecraft 1.20.1 JsonEffectShaderProgram (intermediary class_280).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A post-effect shader program read from {@code shaders/program/<name>.json}: its name and uniforms. */
public class class_280 implements class_3679 {
    private final String name;
    private final Map<String, class_278> uniforms = new LinkedHashMap<>();
    private boolean dirty = true;
    private int uploads;

    public class_280(String name, List<class_278> uniforms) {
        this.name = name;
        for (class_278 uniform : uniforms) {
            this.uniforms.put(uniform.hostName(), uniform);
        }
    }

    /** getUniformByNameOrDummy. */
    public class_278 method_1275(String uniformName) {
        class_278 uniform = uniforms.get(uniformName);
        return uniform != null ? uniform : class_278.hostDummy(uniformName);
    }

    @Override
    public void method_1279() {
        dirty = true;
    }

    /** Binds the program for a draw: uploads the uniforms if they changed. */
    public void hostEnable() {
        if (dirty) {
            dirty = false;
            uploads++;
        }
    }

    /** How often the uniforms were uploaded. */
    public int hostUploads() {
        return uploads;
    }

    public String hostName() {
        return name;
    }

    public Collection<class_278> hostUniforms() {
        return new ArrayList<>(uniforms.values());
    }
}
