package game.town;

/**
 * Reports caught errors on the console.
 */
public final class ErrorLogger {

    public static void log(Exception e) {
        System.out.println("Error: " + e);
    }
}
