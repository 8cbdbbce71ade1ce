// Stand-in for the Outlook COM bridge (no registry serves it): a failing call to the folder store.
package com.moyosoft.connector.com;

public class ComponentObjectModelException extends RuntimeException {
    public ComponentObjectModelException(String message, Throwable cause) { super(message, cause); }
}
