package unnamed;

/**
 * State of a QueueOwner's listener list; SENTINEL marks a list that is closed to new entries.
 */
public final class NodeState {
    public static final NodeState SENTINEL = new NodeState();
}
