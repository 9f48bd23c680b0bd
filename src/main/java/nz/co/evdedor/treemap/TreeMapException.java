/*
 * Unchecked treemap error whose toString shows just the message when there is no cause, and the
 * class-prefixed form otherwise.
 */
package nz.co.evdedor.treemap;

public class TreeMapException extends RuntimeException {
    private static final long serialVersionUID = 8064076191902958570L;

    public TreeMapException(String string) { super(string); }
    public TreeMapException(String message, Throwable cause) { super(message, cause); }

    @Override
    public String toString() {
        return getCause() == null ? getLocalizedMessage() : super.toString();
    }
}
