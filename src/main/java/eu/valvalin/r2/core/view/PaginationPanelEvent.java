package eu.valvalin.r2.core.view;

import java.util.EventObject;

/**
 * Paging change delivered to PaginatorPanelListener.
 */
public class PaginationPanelEvent extends EventObject {

    public PaginationPanelEvent(Object source) {
        super(source);
    }
}
