package unnamed;

/**
 * Debug log of the command queue (Command2): one line per message on the console.
 */
public final class Log {

    public static void log(String message) {
        System.out.println(message);
    }
}
