/*
 * Base for flags that report whether they are active and carry a mutable resource type.
 */
package app.resources;

public abstract class AbstractFlag {
    public int resourceType;

    public abstract boolean isActive();
}
