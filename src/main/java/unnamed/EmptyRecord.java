/*
 * A QueueOwner subclass that adds no members of its own.
 */
package unnamed;

public final class EmptyRecord extends QueueOwner {
}
