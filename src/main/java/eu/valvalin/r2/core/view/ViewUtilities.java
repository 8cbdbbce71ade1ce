package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.LeftAbovePositioner;
import net.java.balloontip.utils.ToolTipUtils;

/**
 * The Class ViewUtilities.
 */
public class ViewUtilities
{
    /**
     * Create a help label for a given message id. The message id is also the name of the label.<br>
     * The translated message is used as a tool tip message.
     * 
     * @param messageId the id of the message.
     * @return configured "? help" label.
     */
    public static JLabel createHelpLabel(String messageId)
    {
        // The label shows only the help icon; the translated text appears only in the balloon.
        JLabel label = new JLabel(IconBundle.getSmallIcon(IconType.HELP));
        // The name doubles as the translation key read back below, so it must be a message id.
        label.setName(messageId);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        BalloonTip bt = new BalloonTip(label, Main.getInstance().translate(label.getName()));
        // Passing null removes the close button; the balloon is shown and hidden as a tool tip
        // instead.
        bt.setCloseButton(null);
        bt.getContents().setFont(bt.getContents().getFont().deriveFont(Font.PLAIN));
        bt.setPositioner(new LeftAbovePositioner(5, 5));
        // The balloon appears after 200 ms of hovering and stays up to 100000 ms (100 s).
        ToolTipUtils.balloonToToolTip(bt, 200, 100000);
        return label;
    }
    
    private static MouseAdapter helpLabelMouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            JLabel source = (JLabel)e.getSource();
            BalloonTip bt = new BalloonTip(source, Main.getInstance().translate(source.getName()));
            bt.getContents().setFont(bt.getContents().getFont().deriveFont(Font.PLAIN));
            bt.setPositioner(new LeftAbovePositioner(5, 5));
            ToolTipUtils.balloonToToolTip(bt, 10000, 10000);
           
        }
    };
}
