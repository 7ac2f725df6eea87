// Stand-in for Minecraft 1.20.1 ItemPlacementContext (intermediary class_1750).
package net.minecraft;

/** Where and how a block item is being placed: the clicked block face and the placing player. */
public class class_1750 {
    private final class_1937 world;
    private final class_1657 player;
    private final class_1799 stack;
    private final class_2338 placePos;

    /** Placing against the {@code side} face of the block at {@code clickedPos}. */
    public class_1750(class_1937 world, class_1657 player, class_1799 stack, class_2338 clickedPos, class_2350 side) {
        this.world = world;
        this.player = player;
        this.stack = stack;
        class_2680 clicked = world.method_8320(clickedPos);
        boolean replace = clicked != null && (clicked.method_26215() || clicked.hostIsReplaceable());
        this.placePos = replace ? clickedPos : clickedPos.hostOffset(side);
    }

    /** getPlayerLookDirection: the direction nearest to where the player looks (north without a player). */
    public class_2350 method_7715() {
        if (player == null) {
            return class_2350.field_11043;
        }
        return class_2350.hostFromLook(player.method_36454(), player.method_36455());
    }

    public class_1937 hostWorld() {
        return world;
    }

    public class_1657 hostPlayer() {
        return player;
    }

    public class_1799 hostStack() {
        return stack;
    }

    /** The position the block goes to. */
    public class_2338 hostBlockPos() {
        return placePos;
    }
}
