/*
 * Holds a titled group of Swing actions with a visibility flag, and reports changes to the action
 * list as bean property-change events. Replacing the list fires "actions" with the old and new
 * lists. Adding or removing one action fires "action" with null on the missing side, so a listener
 * can tell an addition (old value null) from a removal (new value null). The title and visibility
 * setters fire nothing.
 */
package eu.valvalin.r2.core.view.sidepanel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

public class MenuSection
{
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private	   String					title   = null;
	/**
	 * Stays null after the one-argument constructor, so addAction, removeAction and
	 * removeActionByName need a list set first. addAction and removeAction also need that list to
	 * be mutable.
	 */
	private	   List<AbstractAction>		actions = null;
	private    boolean					visible = true;

	public MenuSection(String title) {
		this(title, null);
	}

	public MenuSection(String title, List<AbstractAction> actions) {
		this.title = title;
		this.actions = actions;
   }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public List<AbstractAction> getActions() {
		return actions;
	}

	public void setActions(List<AbstractAction> actions) {
		List<?> oldActions = this.actions; 
		this.actions = actions;
		pcs.firePropertyChange("actions", oldActions, actions);
	}

	public void addAction(AbstractAction action) {
		this.actions.add(action);
		pcs.firePropertyChange("action", null, action);
	}

	public void removeAction(AbstractAction action) {
		actions.remove(action);
		pcs.firePropertyChange("action", action, null);
	}

	public void removeActionByName(String actionName) {
		List<AbstractAction> oldActions = actions;
		// Works on a copy so the untouched old list can be sent as the event's old value. Only the
		// first action whose NAME equals actionName is removed, and the break ends the loop right
		// after that removal. If nothing matches, the copy equals the old list and
		// PropertyChangeSupport sends no event.
		List<AbstractAction> newActions = new ArrayList<AbstractAction>(oldActions);
		for(AbstractAction action:newActions) {
			if(action.getValue(AbstractAction.NAME).equals(actionName)) {
				newActions.remove(action);
				break;
			}
		}
		actions = newActions;
		pcs.firePropertyChange("actions", oldActions, newActions);
	}
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}
