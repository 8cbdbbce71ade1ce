/*
 * Base for the dialog's actions: it turns a label containing an ampersand marker into a display
 * name plus a mnemonic, and stores the icon, tooltip and accelerator in the action.
 */
package eu.valvalin.r2.core.view;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public abstract class MnemonicAction extends AbstractAction {

	public MnemonicAction(String text, ImageIcon icon, String desc,
			KeyStroke keyStroke) {
		int mnemonic = 0;
		// The character after the first '&' names the key: "&Send" becomes the name "Send" with
		// the KeyEvent VK_S constant looked up by reflection. A label without '&', or a character
		// with no matching constant, leaves the mnemonic at 0.
		int index = text.indexOf('&');
		if (index > -1) {
			String key = "VK_"
					+ text.substring(index + 1, index + 2).toUpperCase();
			text = text.substring(0, index) + text.substring(index + 1);
			try {
				Field field = KeyEvent.class.getDeclaredField(key);
				putValue("MnemonicKey", mnemonic);
				mnemonic = ((Number) field.get(null)).intValue();
			} catch (Exception e) {
				// ignore, if the field can't be found
			}
		}
		putValue("MnemonicKey", mnemonic);
		putValue(Action.NAME, text);
		putValue(Action.SMALL_ICON, icon);
		putValue(Action.SHORT_DESCRIPTION, desc);
		putValue(Action.ACCELERATOR_KEY, keyStroke);
	}
}
