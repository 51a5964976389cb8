/*
 * An empty class that adds no state or behaviour to Object.
 */
package bytebuffer;

public class Timeout {
}
