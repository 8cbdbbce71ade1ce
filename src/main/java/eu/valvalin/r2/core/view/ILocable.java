/*
 * Contract for components whose user interaction can be locked and unlocked.
 */
package eu.valvalin.r2.core.view;

public interface ILocable {
    public void setLocked(boolean locked);

    public boolean isLocked();
}
