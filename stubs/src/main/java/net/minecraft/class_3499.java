// Stand-in for Minecraft 1.20.1 StructureTemplate (intermediary class_3499).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure template: its size and its blocks, read from the structure NBT format
 * ({@code size:[x,y,z]}, {@code palette:[{Name, Properties}]}, {@code blocks:[{pos:[x,y,z], state}]}).
 */
public class class_3499 {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final List<Block> blocks;

    private class_3499(int sizeX, int sizeY, int sizeZ, List<Block> blocks) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.blocks = blocks;
    }

    /** Reads a template from its NBT; palette entries whose block id is unknown are skipped. */
    public static class_3499 hostRead(class_2487 nbt) {
        int[] size = ints(nbt.hostGetList("size"));
        List<Object> paletteNbt = nbt.hostGetList("palette");
        if (paletteNbt.isEmpty()) {
            List<Object> palettes = nbt.hostGetList("palettes");
            // Only the first of several palettes is used, whereas Minecraft keeps them all and
            // picks one at random for each placement.
            if (!palettes.isEmpty() && palettes.get(0) instanceof class_2487.HostTagList first) {
                paletteNbt = first.hostElements();
            }
        }
        List<class_2680> palette = new ArrayList<>();
        for (Object entry : paletteNbt) {
            palette.add(entry instanceof class_2487 compound ? state(compound) : null);
        }
        List<Block> blocks = new ArrayList<>();
        for (Object entry : nbt.hostGetList("blocks")) {
            if (!(entry instanceof class_2487 compound)) {
                continue;
            }
            int[] pos = ints(compound.hostGetList("pos"));
            int index = compound.method_10550("state");
            class_2680 state = index >= 0 && index < palette.size() ? palette.get(index) : null;
            if (state != null) {
                blocks.add(new Block(pos[0], pos[1], pos[2], state));
            }
        }
        return new class_3499(size[0], size[1], size[2], blocks);
    }

    private static class_2680 state(class_2487 entry) {
        String name = entry.hostGetString("Name");
        class_2960 id = new class_2960(name);
        // An unknown block id gives null here, so blocks using that palette entry are dropped,
        // whereas Minecraft reads such an entry as air.
        if (!class_7923.field_41175.method_10250(id)) {
            return null;
        }
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        class_2487 properties = entry.hostGetCompound("Properties");
        for (String key : properties.hostKeys()) {
            state = withProperty(state, key, properties.hostGetString(key));
        }
        return state;
    }

    private static class_2680 withProperty(class_2680 state, String name, String value) {
        for (class_2769<?> property : state.hostEntries().keySet()) {
            if (property.hostName().equals(name)) {
                return with(state, property, value);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        T parsed = property.hostParse(value);
        return parsed == null ? state : state.method_11657(property, parsed);
    }

    private static int[] ints(List<Object> list) {
        int[] out = new int[3];
        for (int i = 0; i < 3 && i < list.size(); i++) {
            if (list.get(i) instanceof Number number) {
                out[i] = number.intValue();
            }
        }
        return out;
    }

    /** getSize. */
    public class_2382 method_15160() {
        return new class_2338(sizeX, sizeY, sizeZ);
    }

    /**
     * place(world, pos, pivot, placementData, random, flags): mirrors and rotates each block (its
     * position around the template origin, and its state), then sets it at {@code pos} + that.
     * False when the template has no blocks.
     */
    public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 placementData,
            class_5819 random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        class_2415 mirror = placementData.hostMirror();
        class_2470 rotation = placementData.hostRotation();
        boolean flipX = mirror.method_10345(class_2350.field_11034) != class_2470.field_11467;
        boolean flipZ = mirror.method_10345(class_2350.field_11043) != class_2470.field_11467;
        class_2350 east = rotation.method_10503(class_2350.field_11034);
        for (Block block : blocks) {
            int x = flipX ? -block.x : block.x;
            int z = flipZ ? -block.z : block.z;
            int rx;
            int rz;
            if (east == class_2350.field_11035) {
                rx = -z;
                rz = x;
            } else if (east == class_2350.field_11039) {
                rx = -x;
                rz = -z;
            } else if (east == class_2350.field_11043) {
                rx = z;
                rz = -x;
            } else {
                rx = x;
                rz = z;
            }
            class_2680 state = block.state.hostBlock().method_9569(block.state, mirror).method_26186(rotation);
            // The random and flags arguments are ignored here, while Minecraft passes the flags on
            // to each block it sets and also places block entity data and entities.
            world.method_8501(pos.method_10069(rx, block.y, rz), state);
        }
        return true;
    }

    private record Block(int x, int y, int z, class_2680 state) {
    }
}
