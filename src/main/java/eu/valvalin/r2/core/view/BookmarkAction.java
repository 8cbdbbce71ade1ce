/*
 * Abstract Swing action for a bookmark, labelled with its model's toString and a menu SVG icon
 * scaled by 0.03. Subclasses supply actionPerformed.
 */
package eu.valvalin.r2.core.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import eu.valvalin.r2.core.model.Bookmark;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

public abstract class BookmarkAction extends AbstractAction implements PropertyChangeListener {
	
	private final Bookmark bookmark;
	
	public BookmarkAction(Bookmark bookmark) {
		
		super(bookmark.getModel().toString(), new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/case.svg", 0.03f));
		
		this.bookmark = bookmark;
		this.bookmark.getModel().addPropertyChangeListener(this);
	}
	
	public Bookmark getBookmark() {
		return bookmark;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change of the model, whatever its name, re-reads the label.
		putValue(NAME, bookmark.getModel().toString());
	}
}
