// Stand-in for the Outlook COM bridge (no registry serves it): the native library is missing.
// The file-based stand-in needs no native library, so it never throws this.
package com.moyosoft.connector.exception;

public class LibraryNotFoundException extends RuntimeException {
}
