/*
 * Builds and runs the application's main window: menu bar, toolbar, a desktop of internal frames,
 * a status bar and, after login, a side panel of grouped actions. Nested Action classes open
 * internal frames by name through activateFrame, open dialogs, or run SwingWorkers that lock the
 * window through the busy layer while they work. propertyChange is the central dispatcher: it
 * calls init or sweep when Main's session changes, checks reminders when the session is modified,
 * and finishes worker results. Open internal frames live in a name-keyed map that activateFrame
 * and openCase fill, internalFrameClosed empties and the Window menu mirrors.
 */
package eu.valvalin.r2.core.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.ApplicationException;
import eu.valvalin.r2.core.WavPlayer;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconSize;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Bookmark;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.InstitutionType;
import eu.valvalin.r2.core.model.Lock;
import eu.valvalin.r2.core.model.Model;
import eu.valvalin.r2.core.model.Post;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Reminder;
import eu.valvalin.r2.core.model.Session;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.operation.OperationEvent;
import eu.valvalin.r2.core.operation.OperationListener;
import eu.valvalin.r2.core.operation.OperationState;
import eu.valvalin.r2.core.operation.OperationType;
import eu.valvalin.r2.core.view.frame.BranchFrame;
import eu.valvalin.r2.core.view.frame.InstitutionTypeFrame;
import eu.valvalin.r2.core.view.sidepanel.MenuSection;
import eu.valvalin.r2.core.view.sidepanel.SidePanel;
import eu.valvalin.r2.core.watcher.WatcherWorker;
import eu.valvalin.r2.core.worker.BranchListWorker;
import eu.valvalin.r2.core.worker.InstitutionTypeListWorker;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.SwingWorker.StateValue;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Top-level window that listens to its own window and resize events, to each internal frame it
 * creates, and to property changes from Main, the session and workers. setLocked and isLocked,
 * both backed by busyUI, freeze and query input for the whole content area.
 */
public class MainFrame extends JXFrame implements WindowListener, PropertyChangeListener, 
		InternalFrameListener, ComponentListener, ILocable {
	/**
	 * Action command that LoginAction turns into the auto-login flag for LoginDialog; only the
	 * synthetic events sent when the window opens carry it.
	 */
	private static final String COMMAND_AUTOLOGIN = "AUTOLOGIN";
	private static final String COMMAND_SILENTLY = "SILENTLY";
	private static final String SETTINGS_WORKER = "settingsWorker";
	private static final String CASE_OPENER_WORKER = "caseOpenerWorker";
	/**
	 * These two names are returned by the bookmark workers' toString so that the shared
	 * propertyChange handler can tell them apart from other SwingWorkers.
	 */
	private static final String ADD_BOOKMARK_WORKER = "addBookmarkWorker";
	private static final String REMOVE_BOOKMARK_WORKER = "removeBookmarkWorker";
	private JMenuBar menuBar=null;
	private JMenuItem initItem = null;
	private JMenuItem passwdItem = null;
	private JMenu fileMenu=null;
	private JMenu toolsMenu=null;
	private JMenu windowMenu=null;
	private JMenu helpMenu=null;
	private JToolBar toolBar=null;
	private JXPanel mainPanel=null;
	/**
	 * Layer UI over the whole main panel; its locked state is what setLocked and isLocked read and
	 * write, and it shows a wait cursor while locked.
	 */
	private BusyPainterUI busyUI=null;
	private JXTaskPaneContainer taskPaneContainer=null;
	private JScrollPane taskPaneScroll = null;

	private JXTaskPane bookmarkPane=null;
	private JXTaskPane casePane=null;
	private JXTaskPane filePane=null;
	private JXTaskPane userPane=null;
	private JXTaskPane adminPane=null;
	private MDIDesktopPane desktop=null;
	private JScrollPane scrollPane=null;
	private StatusPanel statusPanel=null;
	private JLabel employeeLabel=null;
	private LoginDialog loginDialog=null;
	private ActionListener bookmarkListener=null;
	/**
	 * Holds only the remove action; bookmarkMouseListener shows it on a right-click over a
	 * bookmark button, and RemoveBookmarkAction finds that button again through the popup's
	 * invoker.
	 */
	private JPopupMenu bookmarkPopup = new JPopupMenu();
	private MouseAdapter bookmarkMouseListener=null;
	private JXHyperlink actionLink=null;
	private JXHyperlink fileWatcherLink=null;
	private JXPanel alarmPanel=null;
	private JXHyperlink alarmLink=null;
	/**
	 * Open internal frames keyed by name, e.g. "BranchFrame" or "case#42". Synchronized because
	 * openCase reads it from a worker thread while frames are added and removed on the event
	 * thread.
	 */
	private Map<String, JInternalFrame> frames = Collections.synchronizedMap(new HashMap<String, JInternalFrame>());
	private Log log = LogFactory.getLog(MainFrame.class);
	private JLayeredPane layeredPane=null;
	private WatcherWorker fileWatcher=null;
	/**
	 * Created anew for each login in propertyChange; sweep and the alarm and reminder actions call
	 * it directly, so they need a session to have started at least once.
	 */
	AlarmDialog alarmDialog = null;
	SidePanel sidePanel = null;
	/**
	 * Declared before the action fields because field initializers run in textual order and the
	 * FlatSVGIcon constructors below read these values; width and height give fixed 16-pixel
	 * icons, while the scale variant scales the SVG by a factor.
	 */
	private int iconWidth=16;
	private int iconHeight=16;
	private float iconScale=0.03F;
	MenuSection bookmarkSection = null;

	/**
	 * Window-menu entry for one internal frame, labelled with the frame's title and icon as they
	 * are when the entry is created; internalFrameClosed matches entries to frames through
	 * getFrame.
	 */
	class SwitchFrameAction extends AbstractAction {
		private JInternalFrame frame=null;
		
		public JInternalFrame getFrame() {
			return frame;
		}
		
		public SwitchFrameAction(JInternalFrame frame) {
			super(frame.getTitle(), frame.getFrameIcon());
			this.frame=frame;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Restores a minimized frame before selecting it; if a vetoable listener rejects
			// either change, the remaining step is skipped and the frame stays as it is.
			try {
				if(frame.isIcon()) {
					frame.setIcon(false);
				}
				frame.setSelected(true);
			} catch (PropertyVetoException e1) {
				// Operation is rejected from the property change listener
			}
		}
	}
	
	/**
	 * Pattern shared by most actions below: the constructor stores tooltip, mnemonic and
	 * accelerator as Action properties, and actionPerformed either opens a dialog or passes a
	 * frame's simple class name to activateFrame.
	 */
	class CaseListAction extends AbstractAction {
		public CaseListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Reuses the open case-list frame if the map holds one; otherwise activateFrame builds
			// it from the frame subpackage.
			activateFrame("CaseListFrame2");
		}
	}

	class CaseAddAction extends AbstractAction {
		public CaseAddAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AddCaseDialog acd=new AddCaseDialog(MainFrame.this);
			acd.setVisible(true);
		}
	}

	class TypeListAction extends AbstractAction {
		public TypeListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens the frame registered as "BranchFrame", the same frame that BranchListWorker
			// results are delivered to in propertyChange.
			activateFrame("BranchFrame");
		}
	}

	class LogAction extends AbstractAction {
		public LogAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
		}
	}

	/**
	 * Opens a new LoginDialog, replacing the one stored in loginDialog; it is also fired
	 * programmatically when the window opens and a login setting is present.
	 */
	class LoginAction extends AbstractAction {
		public LoginAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Auto-login only when the event's command equals COMMAND_AUTOLOGIN; a menu or toolbar
			// click carries the button's own command, and a null command counts as false instead
			// of failing.
			loginDialog=new LoginDialog(MainFrame.this, e.getActionCommand()!=null?e.getActionCommand().equals(COMMAND_AUTOLOGIN):false);
			loginDialog.setVisible(true);
		}
	}

	/**
	 * Logs out by closing the session on a worker thread.
	 */
	class LogoutAction extends AbstractAction {
		public LogoutAction(String text, ImageIcon icon, String desc,
				Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			// Closing the session off the event thread keeps the window painting; the listener
			// below locks the window from start to finish and reports any failure from
			// closeSession.
			SwingWorker<Void,Void> worker=new SwingWorker<Void,Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					Main.getInstance().closeSession();
					return null;
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Any state other than STARTED unlocks here; worker.get rethrows a failure of
					// doInBackground wrapped in ExecutionException, which is passed to
					// showException.
					if(evt.getPropertyName().equals("state")) {
						if(evt.getNewValue().equals(StateValue.STARTED)) {
							setLocked(true);
						}
						else {
							setLocked(false);

							try {
								worker.get();
							}
							catch(InterruptedException ex) {
								System.err.println("Logout action interrupted");
							}
							catch(ExecutionException ex) {
								Main.getInstance().showException(MainFrame.this, ex);
							}
						}
					}
				}
			});
			
			worker.execute();
		}
	}

	/**
	 * Quits the application after a yes/no confirmation, closing an open session first.
	 */
	class TerminateAction extends AbstractAction {
		public TerminateAction(String text, ImageIcon icon, String desc,
				Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			// Does nothing at all while the busy layer is locked, so shutdown cannot start while a
			// worker holds the lock.
			if(!isLocked()) {
				String yes = Main.getInstance().translate("YES");
				String no = Main.getInstance().translate("NO");
				int result=JOptionPane.showOptionDialog(MainFrame.this, Main.getInstance().translate("TERMINATE_QUESTION"), Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{yes,no}, no);
				// The options array is {yes, no} with no as default, so index 1 is the "no"
				// answer; only that value returns, and any other result goes on to shut down.
				if(result==1) {
					return;
				}
				else {
					// With a session open it is closed on a worker first; the finally block below
					// calls terminate whether closing succeeded or not, so a failing close only
					// prints its message.
					if(Main.getInstance().getSession()!=null) {
						final SwingWorker<Void, Void> worker=new SwingWorker<Void, Void>() {
							@Override
							protected Void doInBackground() throws Exception {
								Main.getInstance().closeSession();
								return null;
							}
						};
						worker.addPropertyChangeListener(new PropertyChangeListener() {
							
							@Override
							public void propertyChange(PropertyChangeEvent evt) {
								if(evt.getPropertyName().equals("state")) {
									if(evt.getNewValue().equals(StateValue.STARTED)) {
										setLocked(true);
									}
									else {
										setLocked(false);
										try {
											worker.get();
										}
										catch(Exception ex) {
											System.err.println(ex.getMessage());
										}
										finally {
											Main.getInstance().terminate();
										}
									}
								}
							}
						});
						worker.execute();
					}
					else {
						Main.getInstance().terminate();
					}
				}
			}
		}
	}
	
	/**
	 * Removes the bookmark whose button the popup was opened on: the menu item's parent is
	 * bookmarkPopup, its invoker is the button right-clicked in bookmarkMouseListener, and that
	 * button's action carries the bookmark.
	 */
	private class RemoveBookmarkAction extends MnemonicAction {
		public RemoveBookmarkAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu=(JPopupMenu) ((Component)e.getSource()).getParent();
			JButton button=(JButton) menu.getInvoker();
			BookmarkAction action=(BookmarkAction) button.getAction();
			// The stored bookmark is removed on a worker while the entry leaves the side panel at
			// once, without waiting for the worker's outcome; a failure is only reported by
			// propertyChange.
			MainFrame.this.removeBookmark(action.getBookmark());
			bookmarkSection.removeAction(action);
		}
	}

	class HelpAction extends MnemonicAction {
		public HelpAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Relative path, so the manual is looked up in the process working directory; when
				// it is missing or not a regular file the action does nothing.
				File file = new File("r2-podrecznik.pdf");
				if (file.exists() && file.isFile()) {
					try {
						Desktop.getDesktop().open(file);
					} catch (UnsupportedOperationException ex) {
						// Desktop.open throws UnsupportedOperationException where opening files is
						// not supported; wrapping it gives showException a translatable key, and
						// every other exception reaches the same handler unchanged.
						throw new ApplicationException("DESKTOP_OPEN_MSG", ex);
					}
				}
			} catch (Exception ex) {
				Main.getInstance().showException(MainFrame.this, ex);
			}
		}
	}

	class AboutAction extends MnemonicAction {
		public AboutAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AboutDialog aboutDialog=new AboutDialog(MainFrame.this);
			aboutDialog.setVisible(true);
		}
	}

	class InitAction extends MnemonicAction {
		public InitAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Its menu item is visible only while nobody is logged in: init hides it and sweep
			// shows it again.
			InitDialog id = new InitDialog(MainFrame.this);
			id.setVisible(true);
		}
	}

	/**
	 * Actions are built as field initializers, so Main.getInstance() must be ready with its
	 * translations before a MainFrame is constructed. Ctrl+X exits, Ctrl+L logs in, Ctrl+O logs
	 * out.
	 */
	private TerminateAction terminateAction = new TerminateAction(Main.getInstance().translate("EXIT"), 
			IconBundle.getSmallIcon(IconType.EXIT), 
			Main.getInstance().translate("EXIT_DESC"), 0, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
	private LoginAction loginAction = new LoginAction(Main.getInstance().translate("LOGIN"), 
			IconBundle.getSmallIcon(IconType.LOGIN), 
			Main.getInstance().translate("LOGIN_DESC"), 0, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
	private LogoutAction logoutAction = new LogoutAction(Main.getInstance().translate("LOGOUT"), 
			IconBundle.getSmallIcon(IconType.LOGOUT), 
			Main.getInstance().translate("LOGOUT_DESC"), 0, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
	/**
	 * No accelerator; this action is reached only through bookmarkPopup.
	 */
	private RemoveBookmarkAction removeBookmarkAction = new RemoveBookmarkAction(
			Main.getInstance().translate("BOOKMARK_DELETE"), IconBundle.getSmallIcon(IconType.BOOKMARK_DEL), 
			Main.getInstance().translate("BOOKMARK_DELETE_DESC"), null);
	private CaseListAction caseListAction=new CaseListAction(Main.getInstance().translate("CASE_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/case.svg", iconScale),
			Main.getInstance().translate("CASE_LIST_DESC"), 0, null);
	
	private CaseAddAction caseAddAction=new CaseAddAction(Main.getInstance().translate("CASE_ADD"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/add.svg", iconScale),
			Main.getInstance().translate("CASE_ADD_DESC"), 0, null);
	
	private LogAction logAction=new LogAction(Main.getInstance().translate("LOG"), 
			IconBundle.getSmallIcon(IconType.LOG), 
			Main.getInstance().translate("LOG_DESC"), 0, null);
	
	private TypeListAction typeListAction=new TypeListAction(Main.getInstance().translate("TYPE_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/type.svg", iconScale),
			Main.getInstance().translate("TYPE_LIST_DESC"), 0, null);

	/**
	 * Ctrl+U opens settings; F12 shows the about dialog and F1 opens the help file.
	 */
	private SettingsAction settingsAction=new SettingsAction(Main.getInstance().translate("SETTINGS"), 
			IconBundle.getSmallIcon(IconType.SETTINGS), 
			Main.getInstance().translate("SETTINGS_DESC"), KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));

	private AboutAction aboutAction=new AboutAction(Main.getInstance().translate("INFO"),
			IconBundle.getSmallIcon(IconType.INFO), Main.getInstance().translate("INFO_DESC"), 
			KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));

	private InitAction initAction = new InitAction(Main.getInstance().translate("INIT"),
			IconBundle.getSmallIcon(IconType.DB), Main.getInstance().translate("INIT_DESC"), null);

	private HelpAction helpAction=new HelpAction(Main.getInstance().translate("HELP"),
			IconBundle.getSmallIcon(IconType.HELP), Main.getInstance().translate("HELP_DESC"), 
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

	class BookmarkAddAction extends AbstractAction {
		public BookmarkAddAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			log.debug("LoginAction");
		}
	}

	class BookmarkDeleteAction extends AbstractAction {
		public BookmarkDeleteAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			log.debug("LoginAction");
		}
	}
	
	class InstitutionListAction extends AbstractAction {
		public InstitutionListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("InstitutionFrame");
		}
	}
	
	class InstitutionAddAction extends AbstractAction {
		public InstitutionAddAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			InstitutionDialog id = new InstitutionDialog(MainFrame.this, null, true);
			id.setVisible(true);
		}
	}
	class InstitutionTypeListAction extends AbstractAction {
		public InstitutionTypeListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The list is loaded on a worker; propertyChange receives its state events and, on
			// DONE, opens InstitutionTypeFrame and hands it the result.
			InstitutionTypeListWorker itlw = new InstitutionTypeListWorker();
			itlw.addPropertyChangeListener(MainFrame.this);
			itlw.execute();
		}
	}
	
	private InstitutionListAction institutionListAction = new InstitutionListAction(
			Main.getInstance().translate("INSTITUTION_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/institution.svg", iconWidth, iconHeight),
			Main.getInstance().translate("INSTITUTION_LIST_DESC"), 0, null);
	
	private InstitutionAddAction institutionAddAction = new InstitutionAddAction(
			Main.getInstance().translate("INSTITUTION_ADD"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/add.svg", iconWidth, iconHeight),
			Main.getInstance().translate("INSTITUTION_ADD_DESC"), 0, null);
	
	private InstitutionTypeListAction institutionTypeListAction=new InstitutionTypeListAction(
			Main.getInstance().translate("INSTITUTION_TYPE_LIST"), 
			IconBundle.getSmallIcon(IconType.INSTITUTION_TYPE), 
			Main.getInstance().translate("INSTITUTION_TYPE_LIST_DESC"), 0, null);
	
	class PersonListAction extends AbstractAction {
		public PersonListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("PersonFrame");
		}
	}
	
	class PersonAddAction extends AbstractAction {
		public PersonAddAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PersonDialog personDialog=new PersonDialog(MainFrame.this); 
			personDialog.setVisible(true);
		}
	}
	
	private PersonListAction personListAction = new PersonListAction(
			Main.getInstance().translate("PERSON_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/person.svg", iconScale),
			Main.getInstance().translate("PERSON_LIST_DESC"), 0, null);
	
	private PersonAddAction personAddAction = new PersonAddAction(
			Main.getInstance().translate("PERSON_ADD"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/add.svg", iconScale),
			Main.getInstance().translate("PERSON_ADD_DESC"), 0, null);
	
	class RoleListAction extends AbstractAction {
		public RoleListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("RoleFrame");
		}
	}
	
	public RoleListAction roleListAction = new RoleListAction(
			Main.getInstance().translate("ROLE_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/role.svg", iconScale),
			Main.getInstance().translate("ROLE_LIST_DESC"), 0, null);
	
	class EmployeeListAction extends AbstractAction {
		public EmployeeListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("EmployeeFrame");
		}
	}
	
	class PasswordAction extends MnemonicAction {
		public PasswordAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// Reads the session's employee, so it needs an open session; its menu item is visible
			// only between init and sweep.
			PasswordDialog pd = new PasswordDialog(MainFrame.this, Main.getInstance().getSession().getEmployee());
			pd.setVisible(true);
		}
	}
	private EmployeeListAction employeeListAction = new EmployeeListAction(
			Main.getInstance().translate("EMPLOYEE_LIST"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/employee.svg", iconScale),
			Main.getInstance().translate("EMPLOYEE_LIST_DESC"), 0, null);
	
	private PasswordAction passwordAction = new PasswordAction(Main.getInstance().translate("EMPLOYEE_PASSWD"),
			IconBundle.getSmallIcon(IconType.PASSWD), Main.getInstance().translate("EMPLOYEE_PASSWD_DESC"), null);
	
	class TemplatesAction extends AbstractAction {
		public TemplatesAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("TemplateFrame");
		}
	}
	
	public TemplatesAction templatesAction = new TemplatesAction(
			Main.getInstance().translate("ACTION_TEMPLATES"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/template.svg", iconScale),
			Main.getInstance().translate("ACTION_TEMPLATES_DESC"), 0, null);
	
	class SettingsAction extends MnemonicAction {
		public SettingsAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Builds the settings dialog on a worker and shows it when done; the listener locks
			// the window meanwhile and turns a failure into a translated error message.
			final SwingWorker settingsWorker=new SwingWorker<SettingsDialog, Void>() {
				@Override
				protected SettingsDialog doInBackground() throws Exception {
					final SettingsDialog settingsDialog=new SettingsDialog(MainFrame.this); 
					return settingsDialog;
				}
			};
			settingsWorker.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// On DONE the listener removes itself in finally, so it handles this worker
					// exactly once.
					if(evt.getPropertyName().equals("state")) {
						final SwingWorker worker=(SwingWorker) evt.getSource();
						if(evt.getNewValue().equals(StateValue.STARTED)) {
							setLocked(true);
						}
						else if(evt.getNewValue().equals(StateValue.DONE)) {
							setLocked(false);
							
							try {
								SettingsDialog dialog=(SettingsDialog)worker.get();
								dialog.pack();
								dialog.setVisible(true);
							}
							catch(Exception ex) {
								ex.printStackTrace();
								String msg=null;
								// get wraps what doInBackground threw in an ExecutionException, so
								// getCause is the original exception. A ModelException carries a
								// message key: "UNKNOWN_MSG" is shown with its own cause's text
								// appended, any other key is translated alone; anything else shows
								// the generic text followed by the exception message.
								if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
									ModelException me=(ModelException) ex.getCause();
									if(me.getMessage().equals("UNKNOWN_MSG")) {
										msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
									}
									else {
										msg=Main.getInstance().translate(me.getMessage());
									}
								}
								else {
									msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
								}
								
								JOptionPane.showMessageDialog(MainFrame.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							}
							finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			settingsWorker.execute();
		}
	}
	
	class ActionListAction extends AbstractAction {
		public ActionListAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			activateFrame("ActionFrame");
		}
	}
	
	class ActionAddAction extends AbstractAction {
		public ActionAddAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same worker pattern as SettingsAction: an ActionDialog3 is constructed on the worker
			// from null arguments and shown on DONE, with the same error translation.
			final SwingWorker worker = new SwingWorker<ActionDialog3, Void>() {
				@Override
				protected ActionDialog3 doInBackground() throws Exception {
					final ActionDialog3 ad3 = new ActionDialog3(MainFrame.this, null, null, null, null, true);
					return ad3;
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if(evt.getPropertyName().equals("state")) {
						final SwingWorker worker=(SwingWorker) evt.getSource();
						if(evt.getNewValue().equals(StateValue.STARTED)) {
							setLocked(true);
						}
						else if(evt.getNewValue().equals(StateValue.DONE)) {
							setLocked(false);
							
							try {
								ActionDialog3 ad3 = (ActionDialog3)worker.get();
								ad3.setVisible(true);
							}
							catch(Exception ex) {
								ex.printStackTrace();
								String msg=null;
								if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
									ModelException me=(ModelException) ex.getCause();
									if(me.getMessage().equals("UNKNOWN_MSG")) {
										msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
									}
									else {
										msg=Main.getInstance().translate(me.getMessage());
									}
								}
								else {
									msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
								}
								
								JOptionPane.showMessageDialog(MainFrame.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							}
							finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});
			worker.execute();
		}
	}
	private ActionListAction actionListAction = new ActionListAction(Main.getInstance().translate("ACTION_LIST"),
												new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/action.svg", iconScale),
												Main.getInstance().translate("ACTION_LIST_DESC"), 0, null);
	
	private ActionAddAction actionAddAction = new ActionAddAction(Main.getInstance().translate("ACTION_ADD"),
												new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/add.svg", iconScale),
												Main.getInstance().translate("ACTION_ADD_DESC"), 0, null);
	
	private class TimetableAction extends MnemonicAction {
		public TimetableAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			activateFrame("TimetableFrame");
		}
	}
	TimetableAction timetableAction = new TimetableAction(Main.getInstance().translate("TIMETABLE"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/timetable.svg", iconScale), 
			Main.getInstance().translate("TIMETABLE_DESC"), null);
	
	class BookAction extends MnemonicAction {
		public BookAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			activateFrame("PostFrame");
		}
	}
	
	class BookAddAction extends MnemonicAction {
		public BookAddAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		public void actionPerformed(ActionEvent e) {
			try {
				PostDialog pd = new PostDialog(MainFrame.this, null);
				// The listener reacts only to an operation that reports both state DONE and type
				// INSERT.
				pd.addOperationListener(new OperationListener() {

					@Override
					public void operationExecuted(OperationEvent evt) {
						if(evt.getState().equals(OperationState.DONE)
								&& evt.getType().equals(OperationType.INSERT)) {
							Post result=(Post) evt.getResult();
						}
						
					}
				});
				pd.setVisible(true);
			}
			catch(Exception ex) {
				Main.getInstance().showException(MainFrame.this, ex);
			}
		}
	}
	private BookAction bookAction = new BookAction(Main.getInstance().translate("BOOK"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/book.svg", iconScale), Main.getInstance().translate("BOOK_DESC"), null);
	
	private BookAddAction bookAddAction = new BookAddAction(Main.getInstance().translate("POST_INSERT_ACTION"), 
			new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/add.svg", iconScale), 
			Main.getInstance().translate("POST_INSERT_ACTION_DESC"), null);
	
	private class AlarmAction extends MnemonicAction {
		public AlarmAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the reminder dialog if hidden and always hides the floating alarm panel, since
			// the reminders it announces are then on screen.
			if(!alarmDialog.isVisible()) {
				alarmDialog.setVisible(true);
			}
			alarmPanel.setVisible(false);
		}
	}

	private class AlarmHideAction extends MnemonicAction {
		public AlarmHideAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Dismisses only the alarm panel; the reminders stay in alarmDialog.
			alarmPanel.setVisible(false);
		}
	}
	class ReminderAction extends AbstractAction {
		public ReminderAction(String text, ImageIcon icon, String desc, Integer mnemonic, KeyStroke keyStroke) {
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, desc);
			putValue(Action.MNEMONIC_KEY, mnemonic); 
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Unlike AlarmAction, leaves the alarm panel as it is.
			if(!alarmDialog.isVisible()) {
				alarmDialog.setVisible(true);
			}
		}
	}
	/**
	 * Empty text because propertyChange sets the link's text to the reminder-count sentence; until
	 * then only the extra-large icon shows.
	 */
	AlarmAction alarmAction = new AlarmAction("", IconBundle.getIcon(IconType.ALARM, IconSize.XLARGE), Main.getInstance().translate("ALARM_DESC"), null);
	AlarmHideAction alarmHideAction = new AlarmHideAction(Main.getInstance().translate("ALARM_HIDE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("ALARM_HIDE_DESC"), null);
	private ReminderAction reminderAction = new ReminderAction(Main.getInstance().translate("REMINDERS"), 
				new FlatSVGIcon("eu/valvalin/r2/core/icon/svg/menu/reminder.svg", iconScale), 
				Main.getInstance().translate("REMINDER_DESC"), 0, null);

	/**
	 * Builds the fixed window content once, from the constructor. Everything tied to a user (side
	 * panel, password item, logout) starts hidden or disabled and is switched on by init after
	 * login.
	 */
	public void initComponents() {
		menuBar=new JMenuBar();
		
		fileMenu=createMenu(Main.getInstance().translate("MENU_FILE"));
		
		JMenuItem loginItem=new JMenuItem(loginAction);
		fileMenu.add(loginItem);
		
		JMenuItem logoutItem=new JMenuItem(logoutAction);
		fileMenu.add(logoutItem);
		
		fileMenu.addSeparator();
		JMenuItem terminateItem=new JMenuItem(terminateAction);
		fileMenu.add(terminateItem);

		menuBar.add(fileMenu);
		
		windowMenu=createMenu(Main.getInstance().translate("MENU_WINDOW"));
		// Hidden until internalFrameOpened adds the first frame entry.
		windowMenu.setVisible(false);
		menuBar.add(windowMenu);
		
		toolsMenu=createMenu(Main.getInstance().translate("MENU_TOOLS"));
		toolsMenu.add(settingsAction);
		passwdItem=new JMenuItem(passwordAction);
		// Password change needs a logged-in employee, so init shows this item and sweep hides it
		// again, always opposite to initItem.
		passwdItem.setVisible(false);
		toolsMenu.add(passwdItem);
		
		initItem=new JMenuItem(initAction);
		toolsMenu.add(initItem);
		
		menuBar.add(toolsMenu);

		// The property is present only under Java Web Start; there the whole tools menu is hidden.
		if(System.getProperty("javawebstart.version", null)!=null) {
			toolsMenu.setVisible(false);
		}
		
		helpMenu=createMenu(Main.getInstance().translate("HELP"));
		helpMenu.add(helpAction);
		helpMenu.add(aboutAction);
		menuBar.add(helpMenu);
		
		setJMenuBar(menuBar);
		
		mainPanel=new JXPanel(new BorderLayout());
		
		toolBar=new JToolBar();
		toolBar.setFloatable(false);
		// JToolBar.add returns the created button, so the medium icon replaces the action's small
		// icon on the toolbar only.
		toolBar.add(loginAction).setIcon(IconBundle.getMediumIcon(IconType.LOGIN));
		toolBar.add(logoutAction).setIcon(IconBundle.getMediumIcon(IconType.LOGOUT));
		toolBar.add(terminateAction).setIcon(IconBundle.getMediumIcon(IconType.EXIT));
		toolBar.addSeparator();
		
		mainPanel.add(toolBar, BorderLayout.NORTH);
		
		scrollPane = new JScrollPane();
		// Transparent desktop inside a scroll pane; activateFrame and openCase size new frames
		// from its size and call checkDesktopSize after each addition.
		desktop=new MDIDesktopPane();
		desktop.setOpaque(false);
		scrollPane.getViewport().add(desktop);
		
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		
		statusPanel=new StatusPanel();
		
		employeeLabel=new JLabel(Main.getInstance().translate("UNLOGGED"), IconBundle.getSmallIcon(IconType.USER), JLabel.LEFT);
		employeeLabel.setVerticalAlignment(JLabel.CENTER);
		statusPanel.add(employeeLabel);
		statusPanel.addSeparator();
		statusPanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(statusPanel, BorderLayout.SOUTH);
		
		busyUI=new BusyPainterUI();
		// Wraps the main panel, which becomes the frame's content, so the menu bar set through
		// setJMenuBar lies outside the busy layer.
		JXLayer<JComponent> layer=new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);
		
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
		
		// Stays disabled until init enables it; sweep disables it again.
		logoutAction.setEnabled(false);
		
		// Handler for BookmarkLink components added by refreshBookmarks; only bookmarks whose
		// model is a Case do anything, opening that case for editing.
		bookmarkListener=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Bookmark b=((BookmarkLink)e.getSource()).getBookmark();
				if(b.getModel() instanceof Case) {
					openCase(b.getModel().getId(), true);
				}
			}
		};
		
		// Also handed to SidePanel in init, so bookmark buttons there get the same right-click
		// popup.
		bookmarkMouseListener=new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				JButton button=(JButton) evt.getSource();
				Action action=button.getAction();
				if(action instanceof BookmarkAction) {
					// The popup gesture (or, where it comes with the press as on X11, the right
					// button) is checked on mouse release, only on buttons with a BookmarkAction.
					if(evt.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(evt)) {
						bookmarkPopup.show(evt.getComponent(), evt.getX(), evt.getY());
					}
				}
			}
		};
		
		// Column widths 10, fill, 10 and row heights 10, fill, 5, preferred, 10 give 10-pixel
		// margins, the link centred in cell "1,1" and the hide button centred below it in "1,3".
		alarmPanel = new JXPanel(new TableLayout(new double[][]{{10,TableLayout.FILL,10},{10,TableLayout.FILL,5,TableLayout.PREFERRED,10}}));
		alarmLink = new JXHyperlink(alarmAction);
		alarmLink.setForeground(Color.BLACK);
		alarmLink.setClickedColor(Color.BLACK);
		alarmLink.setOpaque(false);
		alarmLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		alarmPanel.add(alarmLink, "1,1,c,c");
		alarmPanel.add(new JButton(alarmHideAction), "1,3,c,c");
		alarmPanel.setBackground(new Color(184, 207, 229));
		alarmPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		alarmPanel.setOpaque(true);
		alarmPanel.setVisible(false);
		
		// POPUP_LAYER puts the panel above the window content; a layered pane does not lay out its
		// children, so componentResized sets the panel's bounds explicitly.
		getLayeredPane().add(alarmPanel, JLayeredPane.POPUP_LAYER);
		
		bookmarkPopup.add(removeBookmarkAction);
		
		taskPaneScroll = new JScrollPane();
		taskPaneScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		taskPaneScroll.getVerticalScrollBar().setUnitIncrement(16);
		taskPaneScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(taskPaneScroll, BorderLayout.WEST);
		// The side-panel area stays hidden until init fills it.
		taskPaneScroll.setVisible(false);
	}

	/**
	 * Created in initComponents, so null only before the constructor has finished.
	 */
	public StatusPanel getStatusPanel() {
		return statusPanel;
	}
	
	public MainFrame() {
		// Closing goes through the WindowAdapter below, which hands it to terminateAction, so the
		// user is asked before exit and a locked window ignores the request.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		GraphicsEnvironment graphicsEnvironment=GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle maximumWindowBounds=graphicsEnvironment.getMaximumWindowBounds();
		Dimension desktopDim=maximumWindowBounds.getSize();
		
		// 90% of the usable screen area, centred in it. With maximum window bounds at (0,0) sized
		// 1920x1040 the window is 1728x936 at (96,52).
		Dimension dim=new Dimension((int)(desktopDim.getWidth()*0.9), (int)(desktopDim.getHeight()*0.9));
		setPreferredSize(dim);
		setLocation(
				maximumWindowBounds.x+((desktopDim.width-dim.width)/2), 
				maximumWindowBounds.y+((desktopDim.height-dim.height)/2));
		
		setTitle(Main.getInstance().getTitle());
		setIconImage(IconBundle.getSmallIcon(IconType.R2).getImage());
		setIconImage(IconBundle.getAppIcon().getImage());
		// Must run before addComponentListener, because componentResized reads alarmPanel.
		initComponents();
		
		addComponentListener(this);
		
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// A non-empty "db.user" setting triggers LoginAction with the auto-login command
				// as soon as the window opens.
				String login=Main.getInstance().getSetting("db.user", "");
				if(!login.isEmpty()) {
					loginAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, COMMAND_AUTOLOGIN));
				}
			}
			public void windowClosing(WindowEvent e) {
				// A null command carries no auto-login meaning; TerminateAction asks before
				// quitting and ignores the request while locked.
				terminateAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,null));
			}
		});
	}

	/**
	 * Builds a menu from a label in which '&' marks the mnemonic: "&File" becomes text "File" with
	 * mnemonic KeyEvent.VK_F, found by reflection under "VK_" plus the character after '&'.
	 * Without '&' the label is used unchanged.
	 */
	private JMenu createMenu(String text) {
		int index=text.indexOf('&');
		JMenu result=new JMenu();
		if(index>-1) {
			result.setText(text.substring(0, index)+text.substring(index+1));
			String key="VK_".concat(text.substring(index+1, index+2));
			try {
				// The field name is case-sensitive: "&file" looks up "VK_f", which does not exist,
				// so the menu gets its text but no mnemonic.
				Field field=KeyEvent.class.getDeclaredField(key);
				result.setMnemonic(((Number)field.get(null)).intValue());
			}
			catch(Exception ex) {
				// Character is not valid for a mnemonic
				log.debug(ex);
			}
		}
		else {
			result.setText(text);
		}
		return result;
	}
	
	/**
	 * Checks the current session's employee and, on failure, also tells the user which privilege
	 * is missing, so callers only branch on the result. Needs an open session.
	 */
	public boolean hasPrivilege(Privilege privilege) {
		if(!Main.getInstance().getSession().getEmployee().hasPrivilege(privilege)) {
			// The privilege name in the message comes from the key "PRIVILEGE_" followed by the
			// privilege's string form.
			String msg=Main.getInstance().translate("PRIVILEGE_MSG")+": \""
					+Main.getInstance().translate("PRIVILEGE_"+privilege)+"\"";
			JOptionPane.showMessageDialog(MainFrame.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Adds one BookmarkLink per bookmark, wired to the right-click popup and to opening its case,
	 * and shows bookmarkPane only when it holds at least one component.
	 */
	public void refreshBookmarks() {
		Session session = Main.getInstance().getSession();
		if(session.getEmployee().getBookmarks() != null) {
			for(Bookmark b : session.getEmployee().getBookmarks()) {
				BookmarkLink bl = new BookmarkLink(b);
				bl.addMouseListener(bookmarkMouseListener);
				bl.addActionListener(bookmarkListener);
				bookmarkPane.add(bl);
			}
		}
		bookmarkPane.setVisible(bookmarkPane.getContentPane().getComponentCount() > 0);
	}
	
	/**
	 * Called from propertyChange when a session starts: swaps login and logout, fills the status
	 * label and builds the side panel from the employee's bookmarks and privileges.
	 */
	public void init(Session session) {
		loginAction.setEnabled(false);
		logoutAction.setEnabled(true);
		
		// Root gets the admin icon and a fixed root label; other employees show first name, last
		// name and role name in brackets.
		if(session.getEmployee().isRoot()) {
			employeeLabel.setIcon(IconBundle.getSmallIcon(IconType.ADMIN));
			employeeLabel.setText(Main.getInstance().translate("LOGGED")+": "+Main.getInstance().translate("ROOT"));
		}
		else {
			employeeLabel.setIcon(IconBundle.getSmallIcon(IconType.USER));
			employeeLabel.setText(Main.getInstance().translate("LOGGED")+": "+session.getEmployee().getFirstName()+" "+session.getEmployee().getLastName()+" ["+session.getEmployee().getRole().getName()+"]");
		}
		
		List<MenuSection> sections = new ArrayList<MenuSection>();
		
		List<AbstractAction> bookmarkActions = new ArrayList<AbstractAction>();
		
		if(session.getEmployee().getBookmarks() != null) {
			for(final Bookmark b : session.getEmployee().getBookmarks()) {
				// Each bookmark becomes an action that opens its case for editing; bookmarks on
				// other model types do nothing when clicked.
				bookmarkActions.add(new BookmarkAction(b) {
					@Override
					public void actionPerformed(ActionEvent e) {
						if(getBookmark().getModel() instanceof Case) {
							openCase(b.getModel().getId(), true);
						}
					}
				});
			}
		}
		
		bookmarkSection = new MenuSection(Main.getInstance().translate("PANE_BOOKMARK"), bookmarkActions);
		// The section is created even when empty so that bookmarks added later through addBookmark
		// have a section to join; it is only hidden.
		bookmarkSection.setVisible(!bookmarkActions.isEmpty());
		sections.add(bookmarkSection);
		
		List<AbstractAction> caseActions = new ArrayList<AbstractAction>();
		caseActions.add(caseListAction);
		// Adding cases is offered to holders of any of the three case privileges; the case list
		// and type list are offered to everyone.
		if(session.getEmployee().hasPrivilege(Privilege.CASE_LEAD)
			|| session.getEmployee().hasPrivilege(Privilege.CASE_MANAGE)
			|| session.getEmployee().hasPrivilege(Privilege.CASE_PLENIPOTENTIARY)) {
			caseActions.add(caseAddAction);
		}
		caseActions.add(typeListAction);
		
		sections.add(new MenuSection(Main.getInstance().translate("PANE_CASE"), caseActions));
		sections.add(new MenuSection(Main.getInstance().translate("PANE_FILE"), Arrays.asList(new AbstractAction[] { personListAction, personAddAction, institutionListAction, institutionAddAction, templatesAction })));
		sections.add(new MenuSection(Main.getInstance().translate("PANE_USER"), Arrays.asList(new AbstractAction[] { actionListAction, actionAddAction, timetableAction, reminderAction, bookAction, bookAddAction })));
		// The admin section with employees and roles is added only with EMPLOYEE_SELECT.
		if(Main.getInstance().getSession().getEmployee().hasPrivilege(Privilege.EMPLOYEE_SELECT)) {
			sections.add(new MenuSection(Main.getInstance().translate("PANE_ADMIN"), Arrays.asList(new AbstractAction[] { employeeListAction, roleListAction})));
		}
		
		sidePanel = new SidePanel(sections, bookmarkMouseListener);
		taskPaneScroll.setViewportView(sidePanel);
		
		taskPaneScroll.setVisible(true);
		
		// Needed because the scroll pane became visible and got a new view after the panel was
		// laid out.
		mainPanel.revalidate();
		
		initItem.setVisible(false);
		passwdItem.setVisible(true);
	}
	
	/**
	 * Reverse of init on logout: hides the side panel and alarm UI, resets the status label, swaps
	 * the menu items back and disposes every internal frame. Needs alarmDialog, which each login
	 * creates.
	 */
	public void sweep() {
		taskPaneScroll.setVisible(false);
		loginAction.setEnabled(true);
		logoutAction.setEnabled(false);
		employeeLabel.setIcon(IconBundle.getSmallIcon(IconType.USER));
		employeeLabel.setText(Main.getInstance().translate("UNLOGGED"));
		alarmPanel.setVisible(false);
		alarmDialog.setVisible(false);
		
		initItem.setVisible(true);
		passwdItem.setVisible(false);
		
		closeAllFrames();
	}
	
	/**
	 * Returns the internal frame registered under name, creating it on first use, then restores
	 * and selects it; returns null if the class cannot be found or built, or selection is vetoed.
	 */
	public JInternalFrame activateFrame(String name) {
		String className=name;
		// A bare name resolves into this package's frame subpackage, so "BranchFrame" becomes
		// eu.valvalin.r2.core.view.frame.BranchFrame. A name containing a dot is taken as the
		// full class name. The class needs a public constructor that takes a MainFrame.
		if(!name.contains(".")) {
			className=this.getClass().getPackage().getName()+".frame."+name;
		}
		try {
			// Lookup uses the name as given, so a bare name and its fully qualified form would be
			// separate map entries.
			JInternalFrame frame=frames.get(name);
			if(frame==null) {
				Class frameClass = Class.forName(className);
				Constructor constructor=frameClass.getConstructor(MainFrame.class);
				frame=(JInternalFrame) constructor.newInstance(this);
				// The name set here is the map key that internalFrameClosed uses to drop the
				// entry.
				frame.setName(name);
				frame.addInternalFrameListener(this);
				desktop.add(frame);
				Dimension desktopSize=desktop.getSize();
				// Frames are maximized on a desktop of at least 800x590; otherwise each side is
				// raised to at least that minimum, so a 1000x500 desktop gives a 1000x590 frame.
				if(desktopSize.width>=800 && desktopSize.height>=590) {
					frame.setMaximum(true);
				}
				else {
					int width=(desktopSize.width>=800)?desktopSize.width:800;
					int height=(desktopSize.height>=590)?desktopSize.height:590;
					frame.setSize(width, height);
				}
				
				frames.put(name, frame);
				desktop.checkDesktopSize();
			}
			// Runs for new and existing frames alike, so reactivating a minimized frame restores
			// it.
			if(frame.isIcon()) {
				frame.setIcon(false);
			}
			frame.setSelected(true);
			return frame;
		}
		catch(Exception ex) {
			// A constructor exception arrives wrapped in InvocationTargetException, hence the
			// cause is printed first; every failure ends with null.
			if(ex.getCause()!=null) {
				ex.getCause().printStackTrace();
			}
			ex.printStackTrace();
			log.debug(ex);
		}
		return null;
	}
	
	/**
	 * Opens case caseId in its own internal frame, loading it on a worker. The frame name, e.g.
	 * "case#42", keys the frame map, so a case already open is reused without a new load or lock.
	 * updateListener is passed to a newly built CaseFrame only.
	 */
	public void openCase(final int caseId, final boolean editMode, final ActionListener updateListener){
		final SwingWorker<JInternalFrame, Void> caseOpener = new SwingWorker<JInternalFrame, Void>() {
			@Override
			protected JInternalFrame doInBackground() throws Exception {
				String name="case#"+String.valueOf(caseId);

				CaseFrame frame=(CaseFrame) frames.get(name);
				if(frame==null) {
					Date requestStart=new Date();
					Case caze=Case.selectById(caseId);
					Date requestEnd=new Date();
					frame=new CaseFrame(MainFrame.this, caze, updateListener!=null?updateListener:null);
					frame.setName(name);
					
					frame.addInternalFrameListener(MainFrame.this);
					
					// In edit mode the case becomes editable only if this session inserts a lock:
					// an existing lock or a ModelException while locking shows an info message and
					// leaves the frame read-only.
					if(editMode) {
						boolean locked = false;
						try {
							if(!Lock.exists(caze)) {
								Lock.insert(Main.getInstance().getSession(), caze);
								locked = true;
							}
							else {
								locked = false;
							}
						}
						catch(ModelException ex) {
							locked = false;
						}
						finally {
							if(!locked) {
								JOptionPane.showMessageDialog(MainFrame.this.getOwner(), 
										Main.getInstance().translate("CASE_LOCKED_DESC"),
										Main.getInstance().translate("INFO_TITLE"),
										JOptionPane.INFORMATION_MESSAGE);
							}
							frame.setEditable(locked);
						}
					}
					else {
						frame.setEditable(false);
					}
					
					// The frame joins the desktop and the frame map on the event thread, where frames
					// are also closed and removed from the map.
					final CaseFrame newFrame=frame;
					FutureTask<Void> show=new FutureTask<Void>(new Callable<Void>() {
						public Void call() throws Exception {
							Dimension desktopSize=desktop.getSize();
					
							desktop.add(newFrame);
							if(desktopSize.width>=800 && desktopSize.height>=590) {
								newFrame.setMaximum(true);
							}
							else {
								int width=(desktopSize.width>=800)?desktopSize.width:800;
								int height=(desktopSize.height>=590)?desktopSize.height:590;
								newFrame.setSize(width, height);
							}
					
							frames.put(name, newFrame);
							desktop.checkDesktopSize();
							return null;
						}
					});
					// invokeAndWait waits until the frame is on the desktop; FutureTask keeps any
					// exception from call, and show.get rethrows it so the worker fails instead of
					// returning a frame that was never added.
					SwingUtilities.invokeAndWait(show);
					show.get();
				}
				// Applies to new and reused frames, so a minimized case frame is restored.
				if(frame.isIcon()) {
					frame.setIcon(false);
				}
				return frame;
			}
			// Marks the worker by name; it is handled by its own listener below, not by the shared
			// propertyChange.
			public String toString() {
				return CASE_OPENER_WORKER;
			}
		};
		
		caseOpener.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("state")) {
					final SwingWorker worker=(SwingWorker) evt.getSource();
					if(evt.getNewValue().equals(StateValue.STARTED)) {
						setLocked(true);
					}
					else if(evt.getNewValue().equals(StateValue.DONE)) {
						// Selection happens here on the event thread once the frame is returned;
						// the lock is released before selecting, and on failure before the error
						// dialog appears.
						try {
							JInternalFrame frame=(JInternalFrame) worker.get();
							setLocked(false);
							frame.setSelected(true);
						}
						catch(Exception ex) {
							ex.printStackTrace();
							setLocked(false);
							String msg=null;
							
							if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
								ModelException me=(ModelException) ex.getCause();
								if(me.getMessage().equals("UNKNOWN_MSG")) {
									msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
								}
								else {
									msg=Main.getInstance().translate(me.getMessage());
								}
							}
							else {
								msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
							}
							
							JOptionPane.showMessageDialog(MainFrame.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
						}
						finally {
							worker.removePropertyChangeListener(this);
						}
					}
				}
			}
		});
		caseOpener.execute();
	}
	/**
	 * Same as above with no update listener.
	 */
	public void openCase(final int caseId, final boolean editMode){
		openCase(caseId, editMode, null);
	}
	/**
	 * Keys are copied first because dispose fires internalFrameClosed, which removes the entry
	 * from frames; iterating the live key set while it shrinks would throw
	 * ConcurrentModificationException.
	 */
	public void closeAllFrames() {
		Object[] names=frames.keySet().toArray();
		for(Object name : names) {
			log.debug(name);
			JInternalFrame frame=frames.get(name);
			frame.dispose();
		}
	}
	
	/**
	 * Returns null when no frame with that name is open.
	 */
	public JInternalFrame getFrame(String name) {
		return frames.get(name);
	}
	
	/**
	 * Adds a bookmark for model on a worker; propertyChange recognises the worker by its toString
	 * name, locks the window meanwhile and on success adds an entry to the side panel's bookmark
	 * section.
	 */
	public void addBookmark(final Model model) {
		SwingWorker sw=new SwingWorker<Bookmark, Void>() {

			@Override
			protected Bookmark doInBackground() throws Exception {
				return Main.getInstance().getSession().getEmployee().addBookmark(model);
			}
			public String toString() {
				return ADD_BOOKMARK_WORKER;
			}
			
		};
		sw.addPropertyChangeListener(this);
		sw.execute();
	}
	
	/**
	 * Same flow for removal; on success only the lock is released, since RemoveBookmarkAction
	 * already removed the panel entry.
	 */
	public void removeBookmark(final Bookmark bookmark) {
		SwingWorker sw=new SwingWorker<Bookmark, Void>() {

			@Override
			protected Bookmark doInBackground() throws Exception {
				return Main.getInstance().getSession().getEmployee().removeBookmark(bookmark);
			}
			public String toString() {
				return REMOVE_BOOKMARK_WORKER;
			}
			
		};
		sw.addPropertyChangeListener(this);
		sw.execute();
	}
	
	/**
	 * Starts time tracking for action and shows a status-bar link with the action's name and
	 * elapsed time, refreshed on every tick of the timer returned by the model; clicking the link
	 * opens the current action in ActionDialog3.
	 */
	public void startTracking(eu.valvalin.r2.core.model.Action action, String description) throws ModelException {
		Timer timer = eu.valvalin.r2.core.model.Action.startTracking(action, description);
		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Date start = eu.valvalin.r2.core.model.Action.getPhase().getFrom();
				Date now = new Date();
				// Whole minutes since the phase start, truncated: 125,000 ms gives 2. The number
				// is then formatted by the application's time-amount format.
				long minutes = (now.getTime() - start.getTime()) / (1000*60);
				eu.valvalin.r2.core.model.Action action = eu.valvalin.r2.core.model.Action.getCurrent();
				// Names under 21 characters are shown whole; longer ones are cut to their first 20
				// characters plus " ...".
				String text = (action.getName() != null && action.getName().length() < 21) ? action.getName() : action.getName().substring(0, 20) + " ...";
				text = text + " " + Main.getInstance().getTimeAmountFormat().format(minutes);
				actionLink.setText(text);
			}
		});
		// The initial text uses the model's current action, while the tooltip below uses the name
		// of the action passed in.
		eu.valvalin.r2.core.model.Action a = eu.valvalin.r2.core.model.Action.getCurrent();
		actionLink = new JXHyperlink();
		actionLink.setIcon(IconBundle.getSmallIcon(IconType.TRACK));
		actionLink.setForeground(Color.BLACK);
		actionLink.setClickedColor(Color.BLACK);
		String text = (a.getName() != null && a.getName().length() < 21) ? a.getName() : a.getName().substring(0, 20) + " ...";
		// Starts at "00:00" until the first timer tick replaces the text.
		text = text + " 00:00";
		actionLink.setToolTipText(action.getName());
		actionLink.setText(text);
		actionLink.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SwingWorker<ActionDialog3, Void> opener = new SwingWorker<ActionDialog3, Void>() {
					@Override
					protected ActionDialog3 doInBackground() throws Exception {
						ActionDialog3 ad = new ActionDialog3(MainFrame.this, eu.valvalin.r2.core.model.Action.getCurrent(), null, null, null, true);
						return ad;
					}
				};
				opener.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						final SwingWorker worker=(SwingWorker) evt.getSource();
						// Events other than "state", such as "progress", carry values that match
						// neither StateValue, so they fall through.
						if(evt.getNewValue().equals(StateValue.STARTED)) {
							setLocked(true);
						}
						else if(evt.getNewValue().equals(StateValue.DONE)) {
							setLocked(false);
							try {
								ActionDialog3 ad = (ActionDialog3) worker.get();
								ad.setVisible(true);
							} catch(Exception ex) {
								String msg = null;
								if(ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException)ex.getCause();
									if(me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + me.getCause().getMessage();
									}
									else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								}
								else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ex.getMessage();
								}
								
								JOptionPane.showMessageDialog(MainFrame.this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				});
				opener.execute();
			}
		});
		// validate lays out the new link in the status bar at once.
		statusPanel.add(actionLink);
		statusPanel.validate();
	}
	
	/**
	 * Removes the link only when the model returns a non-null result from stopTracking; otherwise
	 * the link is left as it is.
	 */
	public void stopTracking() throws ModelException {
		if(eu.valvalin.r2.core.model.Action.stopTracking() != null) {
			actionLink.setVisible(false);
			statusPanel.remove(actionLink);
			statusPanel.validate();
			actionLink = null;
		}
	}

	/**
	 * Dispatches by event source: the session's "modifiedAt", Main's "session", the two list
	 * workers, and other SwingWorkers told apart by their toString names.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getSource() instanceof Session) {
			Session session=(Session) evt.getSource();
			// Each session modification re-reads reminders; when there are any, they are added to
			// alarmDialog, the panel text is rebuilt and the panel shown, with an optional sound.
			if(evt.getPropertyName().equals("modifiedAt")) {
				// Check reminders
				try {
					List<Reminder> reminders = Reminder.selectByEmployee(session.getEmployee(), 0);
					if(reminders.size() > 0) {
						alarmDialog.addReminders(reminders);
						int count = reminders.size();
						StringBuffer sb = new StringBuffer();
						sb.append(Main.getInstance().translate("ALARM_YOU_HAVE"));
						sb.append(' ');
						sb.append(count);
						sb.append(' ');
						// Pick the grammatical plural form for the count
						if(count == 1) {
							sb.append(Main.getInstance().translate("ALARM_REMINDER_E"));
						}
						else if(count >= 10 && count <= 20 || count % 10 < 2 || count % 10 > 4) {
							sb.append(Main.getInstance().translate("ALARM_REMINDER_N"));
						}
						else {
							sb.append(Main.getInstance().translate("ALARM_REMINDER_A"));
						}
						alarmLink.setText(sb.toString());
						alarmPanel.validate();
						Properties properties = Main.getInstance().getSession().getEmployee().getProperties();
						// Boolean.valueOf is case-insensitive and false for anything but "true",
						// so sound plays only when the setting is explicitly true; the sound file
						// name is read only then.
						boolean soundPlay = Boolean.valueOf(properties.getProperty("app.setting.user.reminder.sound.play", "false"));
						if(soundPlay) {
							String fileName = properties.getProperty("app.setting.user.reminder.sound.file");
							WavPlayer player = new WavPlayer(fileName);
							player.start();
						}
						alarmPanel.setVisible(true);
					}
				}
				catch(ModelException ex) {
					System.err.println(ex.getMessage());
				}
			}
		} else if(evt.getSource()==Main.getInstance()) {
			// A null new session means logout: stop listening to the old session and reset the
			// window. A new session means login: listen for its modifications, build the user UI,
			// create a fresh AlarmDialog and show reminders already due.
			if(evt.getPropertyName().equals("session")) {
				Session newValue=(Session) evt.getNewValue();
				if(newValue==null) {
					if(evt.getOldValue()!=null) {
						((Session)evt.getOldValue()).removePropertyChangeListener(this);
					}
					sweep();
				}
				else {
					newValue.addPropertyChangeListener(this);
					init(newValue);
					// Created after init and before the reminder query below, which fills it.
					alarmDialog = new AlarmDialog(MainFrame.this);
					try {
						List<Reminder> reminders = Reminder.selectByEmployee(newValue.getEmployee(), 0);
						if(reminders.size() > 0) {
							alarmDialog.addReminders(reminders);
							int count = reminders.size();
							StringBuffer sb = new StringBuffer();
							sb.append(Main.getInstance().translate("ALARM_YOU_HAVE"));
							sb.append(' ');
							sb.append(count);
							sb.append(' ');
							// Pick the grammatical plural form for the count
							if(count == 1) {
								sb.append(Main.getInstance().translate("ALARM_REMINDER_E"));
							}
							else if(count >= 10 && count <= 20 || count % 10 < 2 || count % 10 > 4) {
								sb.append(Main.getInstance().translate("ALARM_REMINDER_N"));
							}
							else {
								sb.append(Main.getInstance().translate("ALARM_REMINDER_A"));
							}
							alarmLink.setText(sb.toString());
							alarmPanel.validate();
							Properties properties = Main.getInstance().getSession().getEmployee().getProperties();
							boolean soundPlay = Boolean.valueOf(properties.getProperty("app.setting.user.reminder.sound.play", "false"));
							if(soundPlay) {
								String fileName = properties.getProperty("app.setting.user.reminder.sound.file");
								WavPlayer player = new WavPlayer(fileName);
								player.start();
							}
							alarmPanel.setVisible(true);
						}
					} catch(ModelException ex) {
						System.err.println(ex.getMessage());
					}
				}
				// The title is refreshed on both login and logout.
				setTitle(Main.getInstance().getTitle());
			}
		} else if(evt.getSource() instanceof BranchListWorker) {
			if(evt.getPropertyName().equals("state")) {
				BranchListWorker blw=(BranchListWorker) evt.getSource();
				// Locks busyUI directly, the same state setLocked changes.
				if(evt.getNewValue().equals(StateValue.STARTED)) {
					busyUI.setLocked(true);
				}
				else if(evt.getNewValue().equals(StateValue.DONE)) {
					// activateFrame opens or reuses BranchFrame, which then receives the loaded
					// list.
					try {
						((BranchFrame)activateFrame("BranchFrame")).setBranches((List) blw.get());
						busyUI.setLocked(false);
					}
					catch(Exception ex) {
						busyUI.setLocked(false);
						String msg=null;
						
						if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
							ModelException me=(ModelException) ex.getCause();
							if(me.getMessage().equals("UNKNOWN_MSG")) {
								msg=Main.getInstance().translate("UNKNOWN_MSG")+me.getCause().getMessage();
							}
							else {
								msg=Main.getInstance().translate(me.getMessage());
							}
						}
						else {
							msg=Main.getInstance().translate("UNKNOWN_MSG")+ex.getMessage();
						}
						
						JOptionPane.showMessageDialog(this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} else if(evt.getSource() instanceof InstitutionTypeListWorker) {
			InstitutionTypeListWorker itlw = (InstitutionTypeListWorker) evt.getSource();
			if(evt.getPropertyName().equals("state")) {
				if(evt.getNewValue().equals(StateValue.STARTED)) {
					busyUI.setLocked(true);
				} else if(evt.getNewValue().equals(StateValue.DONE)) {
					try {
						List<InstitutionType> result = itlw.get();
						// The frame is opened or reused and receives the loaded types; the lock is
						// released only after that.
						InstitutionTypeFrame itf = ((InstitutionTypeFrame)activateFrame("InstitutionTypeFrame"));
						itf.setInstitutionTypes(result);
						busyUI.setLocked(false);
					} catch(Exception ex) {
						ex.printStackTrace();
						busyUI.setLocked(false);
						String msg=null;
						if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
							ModelException me=(ModelException) ex.getCause();
							if(me.getMessage().equals("UNKNOWN_MSG")) {
								msg=Main.getInstance().translate("UNKNOWN_MSG")+me.getCause().getMessage();
							}
							else {
								msg=Main.getInstance().translate(me.getMessage());
							}
						}
						else {
							msg=Main.getInstance().translate("UNKNOWN_MSG")+ex.getMessage();
						}
						JOptionPane.showMessageDialog(this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
					// Removed after DONE whether or not loading succeeded, since
					// InstitutionTypeListAction registers this frame on each new worker.
					itlw.removePropertyChangeListener(this);
				}
			}
		} else if(evt.getSource() instanceof SwingWorker) {
			SwingWorker worker=(SwingWorker) evt.getSource();
			// Workers are told apart by toString, which the anonymous classes in addBookmark and
			// removeBookmark override with these constants.
			if(worker.toString().equals(ADD_BOOKMARK_WORKER)) {
				if(evt.getPropertyName().equals("state")) {
					if(evt.getNewValue().equals(StateValue.STARTED)) {
						setLocked(true);
					}
					else if(evt.getNewValue().equals(StateValue.DONE)) {
						try {
							final Bookmark bookmark=(Bookmark) worker.get();
							// The new bookmark joins the side panel as an action that opens its
							// case for editing.
							bookmarkSection.addAction(new BookmarkAction(bookmark) {
								@Override
								public void actionPerformed(ActionEvent e) {
									if(getBookmark().getModel() instanceof Case) {
										openCase(bookmark.getModel().getId(), true);
									}
								}
							});
							busyUI.setLocked(false);
						}
						catch(Exception ex) {
							busyUI.setLocked(false);
							String msg=null;
							String title=Main.getInstance().translate("ERROR_TITLE");
							int type=JOptionPane.ERROR_MESSAGE;
							if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
								ModelException me=(ModelException) ex.getCause();
								if(me.getMessage().equals("UNKNOWN_MSG")) {
									msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
								}
								else if(me.getMessage().equals("BOOKMARK_ALREADY_EXISTS_MSG")) {
									// A duplicate bookmark is reported as information rather than
									// as an error.
									msg=Main.getInstance().translate(me.getMessage());
									title=Main.getInstance().translate("INFO_TITLE");
									type=JOptionPane.INFORMATION_MESSAGE;
								}
								else {
									msg=Main.getInstance().translate(me.getMessage());
								}
							}
							else {
								msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
							}
							
							JOptionPane.showMessageDialog(this, msg, title, type);
						}
						finally {
							worker.removePropertyChangeListener(this);
						}
					}
				}
			}
			else if(worker.toString().equals(REMOVE_BOOKMARK_WORKER)) {
				if(evt.getPropertyName().equals("state")) {
					if(evt.getNewValue().equals(StateValue.STARTED)) {
						setLocked(true);
					}
					else if(evt.getNewValue().equals(StateValue.DONE)) {
						// The removed bookmark is not needed here; the panel entry is already
						// gone.
						try {
							final Bookmark bookmark=(Bookmark) worker.get();
							busyUI.setLocked(false);
						}
						catch(Exception ex) {
							busyUI.setLocked(false);
							String msg=null;
							String title=Main.getInstance().translate("ERROR_TITLE");
							int type=JOptionPane.ERROR_MESSAGE;
							if(ex.getCause()!=null && ex.getCause() instanceof ModelException) {
								ModelException me=(ModelException) ex.getCause();
								if(me.getMessage().equals("UNKNOWN_MSG")) {
									msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+me.getCause().getMessage();
								}
								else {
									msg=Main.getInstance().translate(me.getMessage());
								}
							}
							else {
								msg=Main.getInstance().translate("UNKNOWN_MSG")+":\n"+ex.getMessage();
							}
							
							JOptionPane.showMessageDialog(this, msg, title, type);
						}
						finally {
							worker.removePropertyChangeListener(this);
						}
					}
				}
			} else if(worker.toString().equals("branchInsertWorker")) {
				// Events of the "branchInsertWorker" and "divisionInsertWorker" workers are
				// forwarded to BranchFrame, cast as a PropertyChangeListener, only on DONE and
				// only while that frame is open.
				if(evt.getNewValue().equals(StateValue.DONE)) {
					PropertyChangeListener listener=(PropertyChangeListener) getFrame("BranchFrame");
					if(listener!=null) {
						listener.propertyChange(evt);
					}
				}
			} else if(worker.toString().equals("divisionInsertWorker")) {
				if(evt.getNewValue().equals(StateValue.DONE)) {
					PropertyChangeListener listener=(PropertyChangeListener) getFrame("BranchFrame");
					if(listener!=null) {
						listener.propertyChange(evt);
					}
				}
			}
		}
	}

	@Override
	public void setLocked(boolean locked) {

		// Locks or unlocks input over the whole main panel through the busy layer.
		busyUI.setLocked(locked);
	}

	@Override
	public boolean isLocked() {
		return busyUI.isLocked();
	}

	@Override
	public void windowOpened(WindowEvent e) {
		// A non-empty "app.user" setting starts LoginAction with the auto-login command.
		String appUser = Main.getInstance().getSetting("app.user", "");
		if(!appUser.isEmpty()) {
			loginAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, COMMAND_AUTOLOGIN));
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		log.debug("windowClosing");
		// Acts only on this frame's own closing event, handing it to terminateAction for
		// confirmation.
		if(e.getSource()==this) {
			terminateAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,null));
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// Disposes every internal frame once the window has closed.
		closeAllFrames();
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {
		JInternalFrame frame=(JInternalFrame) e.getSource();
		// Each frame that registers this listener gets a Window-menu entry; the menu becomes
		// visible with the first one.
		windowMenu.add(new SwitchFrameAction(frame));
		windowMenu.setVisible(windowMenu.getItemCount()>0);
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		JInternalFrame frame=(JInternalFrame) e.getSource();
		// The name set in activateFrame or openCase is the map key, so the frame can be opened
		// again afterwards.
		frames.remove(frame.getName());
		boolean found=false;
		// Stops at the first entry whose action holds this frame; the cast relies on every
		// Window-menu item coming from a SwitchFrameAction.
		for(int i=0;!found && i<windowMenu.getItemCount();i++) {
			found=((SwitchFrameAction)windowMenu.getItem(i).getAction()).getFrame().equals(frame);
			if(found) {
				windowMenu.remove(i);
			}
		}
		windowMenu.setVisible(windowMenu.getItemCount()>0);
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		Dimension size=alarmPanel.getPreferredSize();
		Dimension d=getSize();
		// Keeps the 220x110 alarm panel at the bottom right: x = width − 233, y = height − 170, so
		// for a 1728x936 frame it sits at (1495, 766).
		alarmPanel.setBounds(d.width-220-13, d.height-110-60, 220, 110);
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
