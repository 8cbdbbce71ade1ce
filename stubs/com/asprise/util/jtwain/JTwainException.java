// Stand-in for the TWAIN scanner bridge (no registry serves it): a failing source.
package com.asprise.util.jtwain;

public class JTwainException extends Exception {
    public JTwainException(String message, Throwable cause) { super(message, cause); }
}
