// Stand-in for Minecraft 1.20.1 AbstractBlock (intermediary class_4970).
package net.minecraft;

import java.util.Map;

/** The base of blocks: settings and the overridable behaviour of states (shape, rotation, random ticks). */
public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    public class_2251 hostSettings() {
        return settings;
    }

    /** Random tick; the plain block does nothing. */
    public void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
    }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable || !settings.air ? class_259.hostFullCube() : class_259.method_1073();
    }

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable ? method_9530(state, world, pos, context) : class_259.method_1073();
    }

    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state;
    }

    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state;
    }

    /** The fluid held by a state of this block (none unless the settings say so). */
    public class_3610 hostFluidState() {
        return settings.fluid;
    }

    /** AbstractBlock.Settings: how a block behaves. */
    public static class class_2251 {
        protected boolean collidable = true;
        protected boolean opaque = true;
        protected boolean air;
        protected boolean replaceable;
        protected class_3610 fluid = class_3610.hostEmpty;

        protected class_2251() {
        }

        /** Copies every setting of other into this. */
        public void hostCopyFrom(class_2251 other) {
            this.collidable = other.collidable;
            this.opaque = other.opaque;
        }

        public static class_2251 hostCreate() {
            return new class_2251();
        }

        public class_2251 hostNonOpaque() {
            this.opaque = false;
            return this;
        }

        public class_2251 hostNoCollision() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        public class_2251 hostAir() {
            this.air = true;
            this.replaceable = true;
            return hostNoCollision();
        }

        public class_2251 hostReplaceable() {
            this.replaceable = true;
            return this;
        }

        public class_2251 hostFluid(class_3610 fluidState) {
            this.fluid = fluidState;
            return this;
        }
    }

    /** AbstractBlock.AbstractBlockState: a block state's questions, answered by its block. */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        private class_2680 self() {
            return (class_2680) this;
        }

        public class_2248 hostBlock() {
            return owner;
        }

        public boolean method_27852(class_2248 block) {
            return owner == block;
        }

        public boolean method_26215() {
            return owner.settings.air;
        }

        /** Whether the block is in that block tag. */
        public boolean method_26164(class_6862<class_2248> tag) {
            return tag.hostContains(class_7923.field_41175.method_10221(owner));
        }

        public class_2680 method_26186(class_2470 rotation) {
            return owner.method_9598(self(), rotation);
        }

        public class_3610 method_26227() {
            return owner.hostFluidState();
        }

        public class_265 method_26220(class_1922 world, class_2338 pos) {
            return owner.method_9549(self(), world, pos, class_3726.hostAbsent());
        }

        public class_265 hostOutlineShape(class_1922 world, class_2338 pos) {
            return owner.method_9530(self(), world, pos, class_3726.hostAbsent());
        }

        /** Whether the block stops movement (solid, not air or a fluid). */
        public boolean method_51366() {
            return owner.settings.collidable && !owner.settings.air && owner.settings.fluid.method_15769();
        }

        /** Whether the block is an opaque full block (light does not pass). */
        public boolean hostIsOpaque() {
            return owner.settings.opaque && !owner.settings.air;
        }

        public boolean hostIsReplaceable() {
            return owner.settings.replaceable;
        }
    }
}
