// Stand-in for Minecraft 1.20.1 Direction (intermediary class_2350).
package net.minecraft;

/** The six block directions, with their unit offsets. */
public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String name;
    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    public int hostOffsetX() {
        return dx;
    }

    public int hostOffsetY() {
        return dy;
    }

    public int hostOffsetZ() {
        return dz;
    }

    /** Turned 90° clockwise seen from above (north → east); up and down stay. */
    public class_2350 hostRotateYClockwise() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            // Up and down come back unchanged here; Minecraft's Direction throws
            // IllegalStateException for them.
            default -> this;
        };
    }

    /** The lower-case name ("north"). */
    public String hostName() {
        return name;
    }

    /** The direction nearest to a vector (its dominant axis). */
    public static class_2350 hostNearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? field_11034 : field_11039;
        }
        if (ay >= az) {
            return y >= 0 ? field_11036 : field_11033;
        }
        return z >= 0 ? field_11035 : field_11043;
    }

    /** The direction nearest to where an entity with this yaw and pitch (degrees) looks. */
    public static class_2350 hostFromLook(float yaw, float pitch) {
        double p = Math.toRadians(pitch);
        double yw = Math.toRadians(yaw);
        double x = -Math.sin(yw) * Math.cos(p);
        double y = -Math.sin(p);
        double z = Math.cos(yw) * Math.cos(p);
        return hostNearest(x, y, z);
    }

    @Override
    public String toString() {
        return name;
    }
}
