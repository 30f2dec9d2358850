/*
 * Declares a final class with no members that cannot be instantiated.
 */
package app.util;

public final class UtilityHolder {
    /**
     * Being private, this constructor blocks creating instances from outside.
     */
    private UtilityHolder() {
    }
}
