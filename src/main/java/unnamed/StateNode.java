package unnamed;

/**
 * The node a StateHolder records. Nothing in the program builds one or reads a member of it, so it
 * declares none.
 */
public final class StateNode {
}
