// Stand-in for Minecraft 1.20.1 JsonEffectShaderProgram (intermediary class_280).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A post-effect shader program read from {@code shaders/program/<name>.json}: its uniforms. */
public class class_280 implements class_3679 {
    private final Map<String, class_278> uniforms = new LinkedHashMap<>();

    public class_280(List<class_278> uniforms) {
        for (class_278 uniform : uniforms) {
            this.uniforms.put(uniform.hostName(), uniform);
        }
    }

    /** getUniformByNameOrDummy. */
    public class_278 method_1275(String uniformName) {
        class_278 uniform = uniforms.get(uniformName);
        return uniform != null ? uniform : class_278.hostDummy(uniformName);
    }

    /** Nothing is uploaded here: the uniforms are read when the post effect prints them. */
    @Override
    public void method_1279() {
    }

    public Collection<class_278> hostUniforms() {
        return new ArrayList<>(uniforms.values());
    }
}
