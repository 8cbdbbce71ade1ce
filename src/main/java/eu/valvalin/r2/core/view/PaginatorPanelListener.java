/*
 * Event listener with one callback that receives a PaginationPanelEvent.
 */
package eu.valvalin.r2.core.view;

import java.util.EventListener;

public interface PaginatorPanelListener extends EventListener {
	
	void paginatorChanged(PaginationPanelEvent event);

}
