// Stand-in for Astrocraft's sky renderer of the sun and moon (mod.lwhrvw.astrocraft.planets.PlanetRenderer).
package mod.lwhrvw.astrocraft.planets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mod.lwhrvw.astrocraft.Astrocraft;
import mod.lwhrvw.astrocraft.utils.RenderUtils.BufferHelper;
import net.minecraft.class_2960;
import org.joml.Matrix4f;

/**
 * Builds one {@link Render} per body (sun, moon) for a planet time, computes their occultations and draws their
 * disks into sky buffers. Disk angular diameters grow linearly with {@code CONFIG.diameterScale}.
 */
public class PlanetRenderer {
    /** Earth-shadow radius at the moon's distance, in moon radii. */
    private static final double SHADOW_IN_MOON_RADII = 1.5;

    private static final Model SUN_MODEL = new Model(new class_2960("astrocraft", "textures/planets/sun.png"), Renderer.SUN, 0.6);
    private static final Model MOON_MODEL = new Model(new class_2960("astrocraft", "textures/planets/moon.png"), Renderer.MOON, 0.63);

    /** The renders of the last {@link #renderAll(double)}: the sun, then the moon. */
    public static final ArrayList<Render> renders = new ArrayList<>();

    private static Matrix4f skyMatrix = new Matrix4f();
    /** What the last draw put in the sky: quad half-widths, and whether occultations were computed. */
    private static float drawnSunSize;
    private static float drawnMoonSize;
    private static boolean drawnEclipses;

    /** Which drawing routine a body uses. */
    public enum Renderer {
        SUN,
        MOON
    }

    /** A body's look: its texture, drawing routine and angular diameter (degrees) per diameterScale unit. */
    public static final class Model {
        private final class_2960 texture;
        private final Renderer renderer;
        private final double degreesPerScale;

        public Model(class_2960 texture, Renderer renderer, double degreesPerScale) {
            this.texture = texture;
            this.renderer = renderer;
            this.degreesPerScale = degreesPerScale;
        }

        public Renderer getRenderer() {
            return renderer;
        }
    }

    /** A body's disk for one render: its model and angular diameter in degrees. */
    public static final class Disk {
        public final Model model;
        public final double diameter;

        public Disk(Model model, double diameter) {
            this.model = model;
            this.diameter = diameter;
        }

        public Model model() {
            return model;
        }

        public double diameter() {
            return diameter;
        }
    }

    /** One body at one planet time, with its place relative to the sun and its occultation. */
    public static final class Render {
        final Disk disk;
        /** Degrees east of the sun along the ecliptic. */
        final double elongation;
        /** Degrees off the ecliptic. */
        final double latitude;
        Render moon;
        private double occulted;
        private double inShadow;

        Render(Disk disk, double elongation, double latitude) {
            this.disk = disk;
            this.elongation = elongation;
            this.latitude = latitude;
        }

        public Disk getDisk() {
            return disk;
        }

        /** Elongation from the sun in degrees: 0 at new moon, 180 at full moon (0 for the sun). */
        public double getPhase() {
            return elongation;
        }

        /**
         * Sun: {@code occulted} = fraction of its disk covered by the moon's. Moon: {@code inShadow} = fraction of
         * its disk inside the planet's shadow, centred opposite the sun. Radii come from {@link #getRadiusAngle}.
         */
        public void calcOccultations() {
            occulted = 0.0;
            inShadow = 0.0;
            Renderer renderer = disk.model.getRenderer();
            if (renderer == Renderer.SUN && moon != null) {
                double separation = Math.hypot(wrap180(moon.elongation), moon.latitude);
                occulted = coveredFraction(getRadiusAngle(this), getRadiusAngle(moon), separation);
            } else if (renderer == Renderer.MOON) {
                double moonRadius = getRadiusAngle(this);
                double separation = Math.hypot(wrap180(elongation - 180.0), latitude);
                inShadow = coveredFraction(moonRadius, SHADOW_IN_MOON_RADII * moonRadius, separation);
            }
        }
    }

    /** Refills {@link #renders} for planet time {@code t}, computes occultations (when eclipses are on) and draws. */
    public static void renderAll(double t) {
        boolean eclipses = Astrocraft.CONFIG.enableEclipses;
        int scale = Math.max(1, Astrocraft.CONFIG.diameterScale);
        renders.clear();
        Render sun = new Render(new Disk(SUN_MODEL, SUN_MODEL.degreesPerScale * scale), 0.0, 0.0);
        Render moon = new Render(new Disk(MOON_MODEL, MOON_MODEL.degreesPerScale * scale),
                PlanetManager.moonElongation(t), PlanetManager.moonLatitude(t));
        sun.moon = moon;
        drawnEclipses = eclipses;
        renders.add(sun);
        renders.add(moon);
        if (eclipses) {
            for (Render render : renders) {
                render.calcOccultations();
            }
        }
        for (Render render : List.copyOf(renders)) {
            renderDisk(render, render.disk);
        }
    }

    /** The sky pass of a frame: orients the sky for the time of day, then renders every body. */
    public static void renderSky(long timeOfDay) {
        float dayFraction = Math.floorMod(timeOfDay, 24000L) / 24000.0F;
        skyMatrix = new Matrix4f().rotateX((float) Math.toRadians((dayFraction - 0.25F) * 360.0F));
        PlanetManager.renderAll();
    }

    /** Draws one body: the sun where the sky puts it, the moon offset by its elongation and latitude. */
    public static void renderDisk(Render render, Disk disk) {
        double diameter = disk.diameter;
        float size = (float) (BufferHelper.DISTANCE * Math.tan(Math.toRadians(diameter / 2.0)));
        if (disk.model.getRenderer() == Renderer.SUN) {
            renderDiskSun(disk, skyMatrix, size);
        } else {
            Matrix4f matrix = new Matrix4f(skyMatrix)
                    .rotateX((float) Math.toRadians(-render.elongation))
                    .rotateZ((float) Math.toRadians(render.latitude));
            renderDiskMoon(render, disk, matrix, size);
        }
    }

    /** Angular radius of the render's disk, degrees. */
    public static double getRadiusAngle(Render render) {
        return render.disk.diameter / 2.0;
    }

    public static void renderDiskSun(Disk disk, Matrix4f matrix, float size) {
        BufferHelper buffer = new BufferHelper(size);
        buffer.draw(matrix);
        drawnSunSize = buffer.hostSize();
    }

    public static void renderDiskMoon(Render render, Disk disk, Matrix4f matrix, float size) {
        BufferHelper buffer = new BufferHelper(size);
        buffer.draw(matrix);
        drawnMoonSize = buffer.hostSize();
    }

    /** The sky as last drawn: disk angular diameters (degrees), eclipses on or off, the sun's and moon's cover. */
    public static String hostSkyLine() {
        Render sun = renders.isEmpty() ? null : renders.get(0);
        Render moon = sun == null ? null : sun.moon;
        return String.format(Locale.ROOT, "astrocraft sky: diameterScale %d, sun disk %.2f deg, moon disk %.2f deg, eclipses %s, sun occulted %.2f, moon in shadow %.2f",
                Astrocraft.CONFIG.diameterScale, degrees(drawnSunSize), degrees(drawnMoonSize), drawnEclipses ? "on" : "off",
                sun == null ? 0.0 : sun.occulted, moon == null ? 0.0 : moon.inShadow);
    }

    private static double degrees(float halfWidth) {
        return 2.0 * Math.toDegrees(Math.atan(halfWidth / BufferHelper.DISTANCE));
    }

    private static double wrap180(double degrees) {
        double d = degrees % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    /** Fraction of disk a (radius a) covered by disk b (radius b) whose centre is d away. */
    static double coveredFraction(double a, double b, double d) {
        if (a <= 0.0 || b <= 0.0 || d >= a + b) {
            return 0.0;
        }
        double area;
        if (d <= Math.abs(a - b)) {
            double r = Math.min(a, b);
            area = Math.PI * r * r;
        } else {
            double alpha = Math.acos(clamp((d * d + a * a - b * b) / (2.0 * d * a)));
            double beta = Math.acos(clamp((d * d + b * b - a * a) / (2.0 * d * b)));
            double k = (-d + a + b) * (d + a - b) * (d - a + b) * (d + a + b);
            area = a * a * alpha + b * b * beta - 0.5 * Math.sqrt(Math.max(0.0, k));
        }
        return Math.max(0.0, Math.min(1.0, area / (Math.PI * a * a)));
    }

    private static double clamp(double v) {
        return Math.max(-1.0, Math.min(1.0, v));
    }
}
