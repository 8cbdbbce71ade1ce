/*
 * Hyperlink that shows a bookmark's model. Its icon is picked from the model's class name, and its
 * text follows the model through property changes.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Bookmark;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdesktop.swingx.JXHyperlink;

public class BookmarkLink extends JXHyperlink implements PropertyChangeListener {

	private Bookmark bookmark = null;
	
	public Bookmark getBookmark() {
		return bookmark;
	}
	
	public BookmarkLink(Bookmark bookmark) {
		
		this.bookmark = bookmark;
		if ( this.bookmark != null )
			this.bookmark.getModel().addPropertyChangeListener(this);
		
		setForeground(Color.BLACK);
		setClickedColor(Color.BLACK);
		
		// The model's upper-cased simple class name must match an IconType constant, so a Branch
		// model looks up BRANCH. valueOf throws IllegalArgumentException if there is no match.
		IconType it = IconType.valueOf(bookmark.getModel().getClass().getSimpleName().toUpperCase());
		setIcon(IconBundle.getSmallIcon(it));
		setText(bookmark.getModel().toString());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		setText(bookmark.getModel().toString());
	}
}
