package com.ixvitor.plaguedsuneclipse.mixin;

/**
 * Placeholder.
 *
 * Vanilla lava damage is intentionally not cancelled here.
 */
public final class MixinEntityLavaHurtEclipseMitigation {
    /**
     * Never instantiated; the class holds no injections.
     */
    private MixinEntityLavaHurtEclipseMitigation() {}
}
