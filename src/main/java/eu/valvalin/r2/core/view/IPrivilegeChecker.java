/*
 * Answers whether the current context grants the given privilege object.
 */
package eu.valvalin.r2.core.view;

public interface IPrivilegeChecker {
    public boolean hasPrivilege(Object privilege);
}
