// Stand-in for Minecraft 1.20.1 OverlayTexture (intermediary class_4608).
package net.minecraft;

/** The overlay texture's packed coordinates (u in the low 16 bits, v in the high 16). */
public final class class_4608 {
    /** DEFAULT_UV: no hurt tint, no white flash (u=0, v=10). */
    public static final int field_21444 = packUv(0, 10);

    private static int packUv(int u, int v) {
        return (u & 0xFFFF) | (v << 16);
    }
}
