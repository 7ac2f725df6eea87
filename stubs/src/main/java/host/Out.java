// Host console output (stand-in for the game's screen): the lines the launcher prints, shared by every stand-in.
package host;

/** Prints the typed console's output lines: {@code [chat]}, {@code [hud]}, {@code [sound]}, {@code [render]}. */
public final class Out {
    private Out() {
    }

    public static synchronized void line(String text) {
        System.out.println(text);
        System.out.flush();
    }

    public static void chat(String text) {
        line("[chat] " + text);
    }

    public static void hud(String text) {
        line("[hud] " + text);
    }

    public static void sound(String text) {
        line("[sound] " + text);
    }

    public static void render(String text) {
        line("[render] " + text);
    }
}
