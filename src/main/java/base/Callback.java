package base;

/**
 * Common parent of the callback interfaces in the functions package.
 */
public interface Callback {
}
