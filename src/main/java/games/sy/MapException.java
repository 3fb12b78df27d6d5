/*
 * Checked exception for map errors, with the four standard Exception constructors passing message
 * and cause through.
 */
package games.sy;

public class MapException extends Exception {

    private static final long serialVersionUID = 3649658196531319226L;

    public MapException() {
        super();
    }

    public MapException(String message, Throwable cause) {
        super(message, cause);
    }

    public MapException(String message) {
        super(message);
    }

    public MapException(Throwable cause) {
        super(cause);
    }

}
