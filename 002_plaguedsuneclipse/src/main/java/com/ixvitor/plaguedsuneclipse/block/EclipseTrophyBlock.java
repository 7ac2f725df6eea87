/*
 * Defines a trophy block whose state holds one of six facings. The facing is set at placement to
 * the opposite of the direction the placement context reports, and rotation and mirroring change
 * it later. The hit and collision shape is a base column with a wider head above it. That shape is
 * built once at class load for the upward facing, turned by quarter rotations into the other five,
 * and chosen by facing.
 */
package com.ixvitor.plaguedsuneclipse.block;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

public class EclipseTrophyBlock extends class_2248 {
    public static final class_2753 FACING = class_2741.field_12525;

    /**
     * Coordinates are in sixteenths of a block, so the head reaches almost two blocks high, above
     * the block's own cell.
     */
    private static final class_265 SHAPE_UPRIGHT = class_259.method_1084(
            // base
            method_9541(4.0, 0.0, 4.0, 12.0, 15.0, 12.0),
            // head
            method_9541(2.375, 20.625, 2.375, 13.625, 31.875, 13.625)
    );

    /**
     * Tipping about X maps the base's y range of 0 to 15/16 onto a z range of 1/16 to 1. The head
     * lands at z of about -0.99 to -0.29, so it sticks out to the north.
     */
    private static final class_265 SHAPE_NORTH = rotateX90(SHAPE_UPRIGHT);
    /**
     * One Y quarter-turn takes north to east, east to south, and south to west, so the three
     * shapes are chained.
     */
    private static final class_265 SHAPE_EAST = rotateY90(SHAPE_NORTH);
    private static final class_265 SHAPE_SOUTH = rotateY90(SHAPE_EAST);
    private static final class_265 SHAPE_WEST = rotateY90(SHAPE_SOUTH);

    private static final class_265 SHAPE_UP = SHAPE_UPRIGHT;
    /**
     * Two X turns map (y, z) to (1 - y, 1 - z), which hangs the head below the block.
     */
    private static final class_265 SHAPE_DOWN = rotateX90(rotateX90(SHAPE_UPRIGHT));

    public EclipseTrophyBlock(class_4970.class_2251 settings) {
        super(settings);
        this.method_9590(this.method_9595().method_11664().method_11657(FACING, class_2350.field_11036));
    }

    @Override
    public class_2680 method_9605(class_1750 ctx) {
        return this.method_9564().method_11657(FACING, ctx.method_7715().method_10153());
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING must be registered here, or the state has no such property and setting it in the
        // constructor fails.
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is converted into the rotation it implies for the current facing and then
        // applied to the state, so the rotation logic decides the final facing.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return getShapeForState(state);
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return getShapeForState(state);
    }

    private static class_265 getShapeForState(class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        return switch (facing) {
            case field_11036 -> SHAPE_UP;
            case field_11033 -> SHAPE_DOWN;
            case field_11043 -> SHAPE_NORTH;
            case field_11034 -> SHAPE_EAST;
            case field_11035 -> SHAPE_SOUTH;
            case field_11039 -> SHAPE_WEST;
        };
    }

    // Rotate around Y (origin 0.5, 0.5 in block space)
    private static class_265 rotateY90(class_265 shape) {
        // A one-element array lets the lambda replace the running union, which starts empty; each
        // turned box is added to it.
        class_265[] holder = new class_265[] { class_259.method_1073() };
        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
            // A point (x, z) moves to (1 - z, x), and the old max z becomes the new min x so the
            // bounds stay ordered.
            double x1 = 1.0 - maxZ;
            double z1 = minX;
            double x2 = 1.0 - minZ;
            double z2 = maxX;
            holder[0] = class_259.method_1084(holder[0], class_259.method_1081(x1, minY, z1, x2, maxY, z2));
        });
        return holder[0];
    }

    // Rotate around X (origin 0.5, 0.5 in block space)
    private static class_265 rotateX90(class_265 shape) {
        class_265[] holder = new class_265[] { class_259.method_1073() };
        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
            // The new y takes the old z and the new z is 1 - y, with max y feeding min z to keep
            // min below max.
            double y1 = minZ;
            double z1 = 1.0 - maxY;
            double y2 = maxZ;
            double z2 = 1.0 - minY;
            holder[0] = class_259.method_1084(holder[0], class_259.method_1081(minX, y1, z1, maxX, y2, z2));
        });
        return holder[0];
    }
}
