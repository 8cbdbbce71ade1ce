/*
 * Shows one case in an internal frame with eight tabs. Setting a case fills the basic and referent
 * tabs at once, while the other lists are loaded from the model only when their tab is first
 * selected, each in a SwingWorker that locks the main frame while it runs. Editing is gated by a
 * case lock: the edit action inserts a lock when none exists and makes the panels editable, and
 * the close action deletes the lock and disposes the frame. The frame listens to its panels for
 * DIRTY changes, which mark the title and enable saving, and to the case for number and claim
 * changes. Saving sends the basic panel's values through Case.update in the background, clears the
 * dirty flags and notifies an optional update listener; when the close action asked for the save,
 * it closes afterwards.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Action;
import eu.valvalin.r2.core.model.BasicComparator;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Claim;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Lock;
import eu.valvalin.r2.core.model.Opponent;
import eu.valvalin.r2.core.model.Participant;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Referent;
import eu.valvalin.r2.core.model.Stage;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.caze.BasicPanel;
import eu.valvalin.r2.core.view.caze.ClaimPanel;
import eu.valvalin.r2.core.view.caze.CustomerPanel;
import eu.valvalin.r2.core.view.caze.DocumentPanel;
import eu.valvalin.r2.core.view.caze.OpponentPanel;
import eu.valvalin.r2.core.view.caze.ParticipantPanel;
import eu.valvalin.r2.core.view.caze.ReferentPanel;
import eu.valvalin.r2.core.view.caze.StagesPanel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHeader;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

/**
 * Acts as its own PropertyChangeListener for the panels, the case and workers, and propertyChange
 * tells them apart by property name and source type. Field initializers, including the action
 * fields declared after the inner classes, run before the constructor body, so saveAction and the
 * other actions already exist when initComponents builds the buttons.
 */
public class CaseFrame extends JInternalFrame implements PropertyChangeListener {
	
	// tab indexes
	public static final int TAB_BASIC = 0;
	/**
	 * Tab indexes must match the order in which initComponents adds the tabs, because
	 * setTabComponentAt and the tab change listener both use them; index 1 holds the referents
	 * tab.
	 */
	public static final int TAB_ASSISTANTS = 1;
	public static final int TAB_CUSTOMERS = 2;
	public static final int TAB_OPPONENTS = 3;
	public static final int TAB_PARTICIPANTS = 4;
	public static final int TAB_STAGES = 5;
	public static final int TAB_CLAIMS = 6;
	public static final int TAB_DOCUMENTS = 7;
	
	/**
	 * Action command of the event sent to the update listener after a successful save; that
	 * event's source is the updated case.
	 */
	public static final String UPDATE = "UPDATE";
	
	/**
	 * Returned by the save worker's toString, which gives that worker a fixed name.
	 */
	public static final String SAVE_WORKER = "caseSaveWorker";
	
	/**
	 * Property name fired by setDirty; it is lowercase, unlike the "DIRTY" name that
	 * propertyChange handles from the panels.
	 */
	public static final String DIRTY = "dirty";

	private static Log log = LogFactory.getLog(CaseFrame.class);

	/* Main frame. */
	private MainFrame owner = null;
	
	/* Case related with this (internal) frame. */
	private Case caze = null;
	
	/* Basic case attributes panel. */
	private BasicPanel basicPanel = new BasicPanel();
	
	/* Participants attributes panel. */
	private ParticipantPanel participantPanel = null;
	
	/* Referents attributes panel. */
	private ReferentPanel referentPanel = new ReferentPanel(this);
	
	/* Stages attributes panel. */
	private StagesPanel stagesPanel = new StagesPanel(this);
	
	/**
	 * Claims panel; propertyChange inserts and removes claim nodes in its tree model directly.
	 */
	private ClaimPanel claimPanel = new ClaimPanel(this);
	
	/**
	 * Documents panel; the constructor builds it before initComponents runs, because
	 * initComponents adds it to its tab wrapper and it needs both the owner and the case.
	 */
	private DocumentPanel documentPanel = null;
	
	/**
	 * The customer, opponent and participant panels are created inside initComponents, so
	 * setEditable, which uses them, works only after initComponents has run.
	 */
	private CustomerPanel customerPanel = null;
	
	private OpponentPanel opponentPanel = null;
	
	/* Action button i.e. save or edit. */
	private JButton actionButton = null;
	
	/* Indicates data modification. */
	private boolean dirty = false;
	
	/* Indicates if panel is editable. */
	private boolean editable = true;
	
	
	/* Employee currently logged in. */
	private Employee user = Main.getInstance().getSession().getEmployee();
		
	/* Tabbed pane with attributes panels. */
	private JTabbedPane tabbedPane = null;
	
	/* Update listener to perform action on update stated. */
	private ActionListener updateListener = null;
	
	/* Listener to handle tab changes. */
	private ChangeListener tabChangeListener = null;
	
	/**
	 * Saves the basic panel's values to the case off the event thread. An action command of
	 * "CLOSE" makes it run the close action once the save has succeeded.
	 */
	class SaveAction extends MnemonicAction {
		
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Case.update receives every basic field in a fixed order; the worker's result is the
			// case that update returns, and that case is what the update listener receives.
			final SwingWorker saveWorker = new SwingWorker<Case, Void>() {
				
				@Override
				protected Case doInBackground() throws Exception {
					/* Updates given case. */
					Case updated = caze.update(
							basicPanel.getPlenipotentiary(),
							basicPanel.getLeader(),
							basicPanel.getFormat(),
							basicPanel.getNumber(),
							basicPanel.getStatus(),
							basicPanel.getOpeningDate(),
							basicPanel.getClosingDate(),
							basicPanel.getSuitor(),
							basicPanel.getActiveDesc(),
							basicPanel.getPasiveDesc(),
							basicPanel.isAtNoCharge(),
							basicPanel.getBranch(),
							basicPanel.getDivision(),
							basicPanel.getBase());
					
					return updated;
				}
				
				@Override
				public String toString() {
					return SAVE_WORKER;
				}
			};

			// Runs on the event thread for each property change of the worker: it locks the main
			// frame when the worker starts and handles the result or the error once the worker is
			// done.
			saveWorker.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					SwingWorker worker = (SwingWorker) evt.getSource();
					
					if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
						owner.setLocked(true);
					}
					else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
						try {
							// get rethrows a failure from update wrapped in an ExecutionException,
							// which the catch below unwraps.
							Case updated = (Case) worker.get();
							
							// reset dirty flag
							basicPanel.setDirty(false);
							// Both panels that report DIRTY are reset so the frame's own flag
							// follows them; the update listener is told only after this succeeds.
							stagesPanel.setDirty(false);
							
							owner.setLocked(false);
							
							// perform listener's action
							if (updateListener != null) {
								updateListener.actionPerformed(new ActionEvent(updated, ActionEvent.ACTION_PERFORMED, UPDATE));
							}
							
							// perform close action, if necessary
							if (e.getActionCommand() != null && e.getActionCommand().equals("CLOSE")) {
								// Only the close action passes "CLOSE", after the user chose to
								// save. Closing is re-run here so that it follows a successful
								// save, and a failed save leaves the frame open with its changes.
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
							}
						
						} catch (Exception ex) {
							ex.printStackTrace();
							
							// The main frame is unlocked before the modal error dialog, which
							// waits for the user.
							owner.setLocked(false);
							
							String msg = null;
							// A ModelException as cause carries a translation key as its message;
							// the key "UNKNOWN_MSG" means the real reason is in its own cause,
							// whose message is appended after a colon and a line break.
							if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
								ModelException me = (ModelException) ex.getCause();
								
								if (me.getMessage().equals("UNKNOWN_MSG")) {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
								}
								else {
									msg = Main.getInstance().translate(me.getMessage());
								}
								
							} else {
								// Any other failure shows the generic translated message followed
								// by the exception's own message.
								msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
							}
							
							JOptionPane.showMessageDialog(
									owner,
									msg,
									Main.getInstance().translate("ERROR_TITLE"),
									JOptionPane.ERROR_MESSAGE);
						} finally {
							// The listener removes itself once the worker is done, whether the
							// save succeeded or failed.
							worker.removePropertyChangeListener(this);
						}
					}
				}
			});
			
			// execute only schedules the worker, so this method returns at once and the main frame
			// stays locked until the DONE state arrives.
			saveWorker.execute();
		}
	}
	
	private class ReportAction extends MnemonicAction {
		
		public ReportAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Tabs and stage panels load their lists only while null: drop the lists the report loaded, or they stay empty.
			Case c = getCase();
			// Positions 0 to 5 stand for referents, customers, opponents, participants, stages and
			// claims; true means that list was null before the report ran.
			boolean[] unloaded = {c.getReferents() == null, c.getCustomers() == null, c.getOpponents() == null,
					c.getParticipants() == null, c.getStages() == null, c.getClaims() == null};
			List<Stage> bare = new java.util.ArrayList<Stage>();
			// Loaded stages whose actions are still null are recorded, so only actions the report
			// loads are dropped again. When the stage list itself was null, this list stays empty
			// and the whole stage list is reset below instead.
			if (!unloaded[4]) for (Stage s : c.getStages()) if (s.getActions() == null) bare.add(s);
			CaseReportDialog crd = new CaseReportDialog(getOwner(), getCase());
			crd.setVisible(true);
			// These resets run after setVisible returns and put each list back to the null state
			// it had before the report opened.
			for (Stage s : bare) s.setActions(null);
			if (unloaded[0]) c.setReferents(null);
			if (unloaded[1]) c.setCustomers(null);
			if (unloaded[2]) c.setOpponents(null);
			if (unloaded[3]) c.setParticipants(null);
			if (unloaded[4]) c.setStages(null);
			if (unloaded[5]) c.setClaims(null);
		}
	}
	
	/**
	 * Closes the frame, first offering to save pending changes; the internal frame's closing event
	 * is also routed here.
	 */
	class CloseAction extends MnemonicAction {
		
		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// before closing perform save operation or unlock case, if necessary
			if (getDirty()) {
				String yes = Main.getInstance().translate("YES");
				String no = Main.getInstance().translate("NO");
				
				// Choosing yes hands over to the save action with the command "CLOSE" and returns,
				// so the lock is deleted only when the save's completion calls this action again.
				// Choosing no, or dismissing the dialog, falls through and drops the changes.
				if (JOptionPane.showOptionDialog(
						CaseFrame.this,
					    Main.getInstance().translate("CASE_SAVE_QUESTION"),
					    Main.getInstance().translate("QUESTION_TITLE"),
					    JOptionPane.YES_NO_OPTION,
					    JOptionPane.QUESTION_MESSAGE,
					    null,
					    new Object[] {yes, no},
					    yes) == JOptionPane.YES_OPTION) {
					
					saveAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CLOSE"));
					
					return;
				}
			}
			
			// Deletes this session's lock on the case in the background before the frame goes
			// away.
			SwingWorker worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					Lock.delete(Main.getInstance().getSession(), caze);
					
					return null;
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only the "state" property is handled here; any other worker property is
					// ignored.
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							
							try {
								// Rethrows a failed delete, which is shown to the user and leaves
								// the frame open.
								worker.get();
								
								// stop listening to the case before disposing the frame
								caze.removePropertyChangeListener(CaseFrame.this);
								
								// dispose fires internalFrameClosed, whose handler clears the
								// frame's case through setCase(null).
								dispose();
								
							} catch (Exception ex) {
								Main.getInstance().showException(getOwner(), ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/**
	 * Switches the frame to editing when no lock exists on the case, inserting one for this
	 * session.
	 */
	class EditAction extends MnemonicAction {
		
		public EditAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker<Boolean, Void>() {
				
				// The check and the insert happen in one background call; the result is true only
				// when this call inserted the lock.
				@Override
				protected Boolean doInBackground() throws Exception {
					// lock case if it is not locked
					if (!Lock.exists(caze)) {
						Lock.insert(Main.getInstance().getSession(), caze);
						
						return true;
					}
					
					return false;
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						SwingWorker worker = (SwingWorker) evt.getSource();
						
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
							
							try {
								boolean result = (Boolean) worker.get();
								
								// On success the panels become editable and the action button
								// switches to the save action; otherwise the user is told the case
								// is locked and the frame stays read-only.
								if (result) {
									setEditable(true);
								}
								
								if (!result) {
									JOptionPane.showMessageDialog(
											getOwner(),
											Main.getInstance().translate("CASE_LOCKED_DESC"),
											Main.getInstance().translate("INFO_TITLE"),
											JOptionPane.INFORMATION_MESSAGE);
								}
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								// Interruption is ignored; a failed check or insert is shown
								// through showException.
								Main.getInstance().showException(getOwner(), ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/**
	 * Adds this frame's case to the main frame's bookmarks.
	 */
	private class AddBookmarkAction extends MnemonicAction {
		
		public AddBookmarkAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			owner.addBookmark(CaseFrame.this.getCase());
		}
	}
	
	/* Root case menu actions. */
	private SaveAction saveAction = new SaveAction(
			Main.getInstance().translate("SAVE"),
			IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"),
			null);
	
	/**
	 * The report, close, edit and bookmark actions are built like the save action: translated
	 * text, small icon, translated description and no key stroke.
	 */
	private ReportAction reportAction = new ReportAction(
			Main.getInstance().translate("REPORT"),
			IconBundle.getSmallIcon(IconType.REPORT),
			Main.getInstance().translate("REPORT_DESC"),
			null);
	
	private CloseAction closeAction = new CloseAction(
			Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE),
			Main.getInstance().translate("CLOSE_DESC"),
			null);

	private EditAction editAction = new EditAction(
			Main.getInstance().translate("EDIT"),
			IconBundle.getSmallIcon(IconType.EDIT),
			Main.getInstance().translate("EDIT_DESC"),
			null);
	
	private AddBookmarkAction addBookmarkAction = new AddBookmarkAction(
			Main.getInstance().translate("BOOKMARK_ADD"),
			IconBundle.getSmallIcon(IconType.BOOKMARK_ADD),
			Main.getInstance().translate("BOOKMARK_ADD_DESC"),
			null);

	/* Initializes GUI components. */
	private void initComponents() {
		/* Translated tab titles and descriptions. */
		String basicTitle = Main.getInstance().translate("FRAME_CASE_BASIC");
		String basicDesc = Main.getInstance().translate("FRAME_CASE_BASIC_DESC");
		
		String customersTitle = Main.getInstance().translate("CUSTOMERS");
		String customersDesc = Main.getInstance().translate("CUSTOMERS_DESC");
		
		String opponentsTitle = Main.getInstance().translate("OPPONENTS");
		String opponentsDesc = Main.getInstance().translate("OPPONENTS_DESC");

		String participantsTitle = Main.getInstance().translate("PARTICIPANTS");
		String participantsDesc = Main.getInstance().translate("PARTICIPANTS_DESC");
		
		String stagesTitle = Main.getInstance().translate("FRAME_CASE_STAGES");
		String stagesDesc = Main.getInstance().translate("FRAME_CASE_STAGES_DESC");
		
		String claimsTitle = Main.getInstance().translate("FRAME_CASE_CLAIMS");
		String claimsDesc = Main.getInstance().translate("FRAME_CASE_CLAIMS_DESC");
		
		String documentsTitle = Main.getInstance().translate("FRAME_CASE_DOCUMENTS");
		String documentsDesc = Main.getInstance().translate("FRAME_CASE_DOCUMENTS_DESC");

		String referentsTitle = Main.getInstance().translate("FRAME_CASE_REFERENTS");
		String referentsDesc = Main.getInstance().translate("FRAME_CASE_REFERENTS_DESC");
		
		// Each tab below repeats one layout: a TableLayout with 5-pixel margins, a header spanning
		// columns 0 to 2 in row 0, and the panel filling cell 1,2.
		JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		/* Init tabbed pane. */
		tabbedPane = new JTabbedPane();
		
		/* Init basic panel. */
		{
			JPanel basicPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader basicPanelHeader = new JXHeader(basicTitle, basicDesc, IconBundle.getLargeIcon(IconType.CASE));
			basicPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			basicPanelWrapper.add(basicPanelHeader, "0,0,2,0");
			
			// listen for changes
			basicPanel.addPropertyChangeListener("DIRTY", this);
			
			// Only "DIRTY" changes of the basic panel reach propertyChange, whereas the stages
			// panel further down is registered for all of its properties.
			basicPanelWrapper.add(basicPanel, "1,2,f,f");
			
			tabbedPane.addTab(basicTitle, IconBundle.getSmallIcon(IconType.CASE), basicPanelWrapper, basicDesc);
			// The tab component is set at the index this tab has just taken, so these calls must
			// keep pace with the order of addTab.
			tabbedPane.setTabComponentAt(TAB_BASIC, new TabComponent(tabbedPane));
		}
		
		/* Init referents panel. */
		{
			JPanel referentPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader referentPanelHeader = new JXHeader(referentsTitle, referentsDesc, IconBundle.getLargeIcon(IconType.EMPLOYEE));
			referentPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			referentPanelWrapper.add(referentPanelHeader, "0,0,2,0");
			
			referentPanelWrapper.add(referentPanel, "1,2,f,f");
			
			tabbedPane.addTab(referentsTitle, IconBundle.getSmallIcon(IconType.EMPLOYEE), referentPanelWrapper, referentsDesc);
			tabbedPane.setTabComponentAt(TAB_ASSISTANTS, new TabComponent(tabbedPane));
		}
		
		/* Init customer panel. */
		{
			JPanel customerPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader customerPanelHeader = new JXHeader(customersTitle, customersDesc, IconBundle.getLargeIcon(IconType.PERSON));
			customerPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			customerPanelWrapper.add(customerPanelHeader, "0,0,2,0");
			
			customerPanel = new CustomerPanel(this);
			customerPanelWrapper.add(customerPanel, "1,2,f,f");
			
			tabbedPane.addTab(customersTitle, IconBundle.getSmallIcon(IconType.PERSON), customerPanelWrapper, customersDesc);
			tabbedPane.setTabComponentAt(TAB_CUSTOMERS, new TabComponent(tabbedPane));
		}
		
		/* Init opponent panel. */
		{
			JPanel opponentPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader opponentPanelHeader = new JXHeader(opponentsTitle, opponentsDesc, IconBundle.getLargeIcon(IconType.PERSON));
			opponentPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			opponentPanelWrapper.add(opponentPanelHeader, "0,0,2,0");
			
			opponentPanel = new OpponentPanel(this);
			opponentPanelWrapper.add(opponentPanel, "1,2,f,f");
			
			tabbedPane.addTab(opponentsTitle, IconBundle.getSmallIcon(IconType.PERSON), opponentPanelWrapper, opponentsDesc);
			tabbedPane.setTabComponentAt(TAB_OPPONENTS, new TabComponent(tabbedPane));
		}
		
		/* Init participant panel. */
		{
			JPanel participantPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader participantPanelHeader = new JXHeader(participantsTitle, participantsDesc, IconBundle.getLargeIcon(IconType.PERSON));
			participantPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			participantPanelWrapper.add(participantPanelHeader, "0,0,2,0");
			
			participantPanel = new ParticipantPanel(this);
			participantPanelWrapper.add(participantPanel, "1,2,f,f");
			
			tabbedPane.addTab(participantsTitle, IconBundle.getSmallIcon(IconType.PERSON), participantPanelWrapper, participantsDesc);
			tabbedPane.setTabComponentAt(TAB_PARTICIPANTS, new TabComponent(tabbedPane));
		}
		
		/* Init stages panel. */
		{
			JPanel stagePanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader stagePanelHeader = new JXHeader(stagesTitle, stagesDesc, IconBundle.getLargeIcon(IconType.CHECKED));
			stagePanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			stagePanelWrapper.add(stagePanelHeader, "0,0,2,0");
			
			// listen for changes
			stagesPanel.addPropertyChangeListener(this);
			
			stagePanelWrapper.add(stagesPanel, "1,2,f,f");
			
			tabbedPane.addTab(stagesTitle, IconBundle.getSmallIcon(IconType.CHECKED), stagePanelWrapper, stagesDesc);
			tabbedPane.setTabComponentAt(TAB_STAGES, new TabComponent(tabbedPane));
		}
		
		/* Init claims panel. */
		{
			JPanel claimPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader claimPanelHeader = new JXHeader(claimsTitle, claimsDesc, IconBundle.getLargeIcon(IconType.CLAIM));
			claimPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			claimPanelWrapper.add(claimPanelHeader, "0,0,2,0");
			
			claimPanelWrapper.add(claimPanel, "1,2,f,f");
			
			tabbedPane.addTab(claimsTitle, IconBundle.getSmallIcon(IconType.CLAIM), claimPanelWrapper, claimsDesc);
			tabbedPane.setTabComponentAt(TAB_CLAIMS, new TabComponent(tabbedPane));
		}
		
		/* Init documents panel. */
		{
			JPanel documentPanelWrapper = new JPanel(new TableLayout(new double[][] {
					{5, TableLayout.FILL, 5}, {TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
			
			JXHeader documentPanelHeader = new JXHeader(documentsTitle, documentsDesc, IconBundle.getLargeIcon(IconType.DOCUMENTS));
			documentPanelHeader.setIconPosition(JXHeader.IconPosition.LEFT);
			
			documentPanelWrapper.add(documentPanelHeader, "0,0,2,0");
			
			// documentPanel was built in the constructor before initComponents ran.
			documentPanelWrapper.add(documentPanel, "1,2,f,f");
			
			tabbedPane.addTab(documentsTitle, IconBundle.getSmallIcon(IconType.DOCUMENTS), documentPanelWrapper, documentsDesc);
			tabbedPane.setTabComponentAt(TAB_DOCUMENTS, new TabComponent(tabbedPane));
		}
		
		// Selecting a tab starts that tab's lazy load; the basic and documents tabs fall to
		// default because their data is set elsewhere. Each load method does nothing while its
		// list is not null, so revisiting a tab makes no further query.
		tabChangeListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				switch (tabbedPane.getSelectedIndex()) {
					case TAB_ASSISTANTS:
						loadAssistants();
						break;
					case TAB_CUSTOMERS :
						loadCustomers();
						break;
					case TAB_OPPONENTS :
						loadOpponents();
						break;
					case TAB_PARTICIPANTS :
						loadParticipants();
						break;
					case TAB_STAGES :
						loadStages();
						break;
					case TAB_CLAIMS :
						loadClaims();
						break;
					default :
						break;
				}
			}
		};
		
		tabbedPane.addChangeListener(tabChangeListener);
		
		// add tabbed pane to frame
		contentPanel.add(tabbedPane, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		/* Action button e.g. saveButton or edit button */
		actionButton = new JButton(saveAction);
		// Starts with the save action; setEditable later swaps this same button between the save
		// and the edit action.
		buttonPanel.add(actionButton);
		
		buttonPanel.add(Box.createHorizontalStrut(5));
		
		/* Add to bookmark button */
		JButton addBookmarkButton = new JButton(addBookmarkAction);
		buttonPanel.add(addBookmarkButton);
		
		// The glue pushes the report and close buttons to the right end, leaving the action and
		// bookmark buttons on the left.
		buttonPanel.add(Box.createHorizontalGlue());
		
		/* Report button */
		JButton reportButton = new JButton(reportAction);
		buttonPanel.add(reportButton);
		
		buttonPanel.add(Box.createHorizontalStrut(5));

		/* Close button */
		JButton closeButton = new JButton(closeAction);
		buttonPanel.add(closeButton);

		contentPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Sets case to (internal) frame and distributes data to attributes panels.
	 * 
	 * @param caze case
	 */
	public void setCase(Case caze) {
		// remove existing listeners
		if (this.caze != null) {
			// Detaching first keeps the previous case from updating this frame after it is
			// replaced; a null case only detaches.
			this.caze.removePropertyChangeListener(this);
		}
		
		this.caze = caze;
		
		if (caze != null) {
			// add listener
			this.caze.addPropertyChangeListener(this);
			
			/* Sets frame's title with number. */
			setTitle(Main.getInstance().translate("CASE") + " #" + this.caze.getNumber());
			
			basicPanel.setPlenipotentiary(this.caze.getPlenipotentiary());
			basicPanel.setLeader(this.caze.getLeader());
			basicPanel.setFormat(this.caze.getFormat());
			basicPanel.setNumber(this.caze.getNumber());
			basicPanel.setStatus(this.caze.getStatus());
			basicPanel.setOpeningDate(this.caze.getOpeningDate());
			basicPanel.setClosingDate(this.caze.getClosingDate());
			basicPanel.setSuitor(this.caze.getSuitor());
			basicPanel.setActiveDesc(this.caze.getActiveDesc());
			basicPanel.setPasiveDesc(this.caze.getPasiveDesc());
			basicPanel.setAtNoCharge(this.caze.isAtNoCharge());
			basicPanel.setBranch(this.caze.getBranch());
			basicPanel.setDivision(this.caze.getDivision());
			basicPanel.setBase(this.caze.getBase());
			
			// Referents are handed over as the case holds them; the referents tab loads them later
			// if this list was null.
			referentPanel.setReferents(this.caze.getReferents());
		}
	}
	
	/** Returns case currently associated with frame. */
	public Case getCase() {
		return caze;
	}
	
	/** Change dirty flag. */
	public void setDirty(boolean dirty) {
		// The old value is kept so that the DIRTY event fires only when the flag actually changes.
		boolean old = this.dirty;
		
		this.dirty = dirty;
		
		// change title
		if (dirty) {
			// Each call with true appends a star to the current title and enables the save action.
			setTitle(getTitle() + "*");
			saveAction.setEnabled(true);
		}
		else {
			// Cuts the title from the last star onward; for example "Case #12*" has its star at
			// index 8, leaving "Case #12". An index of 0 or -1 leaves the title unchanged.
			int index = getTitle().lastIndexOf("*");
			if (index > 0) {
				setTitle(getTitle().substring(0, index));
			}
			saveAction.setEnabled(false);
		}
		
		// propagate dirty attribute
		firePropertyChange(DIRTY, old, this.dirty);
	}
	
	/** Returns dirty flag. */
	public boolean getDirty() {
		return dirty;
	}
	
	/** Sets panels to be editable/uneditable. */
	public void setEditable(boolean editable) {
		// The action button is shown to the root user, the case's plenipotentiary or leader, any
		// user with CASE_MANAGE and users in the case's referent list, and hidden from everyone
		// else. The referent list is read here, so it must be set when this runs.
		this.editable = editable;
		
		// hide action button if user is not root, current plenipotentiary, leader,
		// assistant and does not have case manage privilege
		if (user.isRoot() || user.equals(caze.getPlenipotentiary()) || user.equals(caze.getLeader()) ||
				user.hasPrivilege(Privilege.CASE_MANAGE) || caze.getReferents().contains(user)) {
			actionButton.setVisible(true);
		}
		else {
			actionButton.setVisible(false);
		}
		
		// Editable frames offer saving; read-only frames offer the edit action, which takes the
		// lock first.
		actionButton.setAction(editable ? saveAction : editAction);
		
		// Every tab panel follows the same flag, including those created in initComponents.
		basicPanel.setEditable(editable);
		referentPanel.setEditable(editable);
		participantPanel.setEditable(editable);
		stagesPanel.setEditable(editable);
		claimPanel.setEditable(editable);
		documentPanel.setEditable(editable);
		customerPanel.setEditable(editable);
		opponentPanel.setEditable(editable);
	}
	
	public boolean isEditable() {
		return this.editable;
	}
	
	public MainFrame getOwner() {
		return this.owner;
	}

	/**
	 * Creates new <code>CaseFrame</code>.
	 * 
	 * @param owner main frame
	 * @param caze pointer to model
	 */
	public CaseFrame(MainFrame owner, Case caze) {
		// The owner is stored before the documents panel is built from it, and that panel before
		// initComponents adds it.
		this.owner = owner;
		this.documentPanel = new DocumentPanel(this.owner, caze);
		
		// The frame's own close button does nothing by itself; internalFrameClosing below routes
		// it through the close action, so unsaved changes and the lock are handled.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
		setResizable(true);
		
		setFrameIcon(IconBundle.getSmallIcon(IconType.CASE));
		
		// init GUI components
		initComponents();
		
		// distribute data
		setCase(caze);
		
		// Clears the basic panel's dirty flag after setCase filled it, so the frame opens without
		// pending changes.
		basicPanel.setDirty(false);
		
		// add listener
		addInternalFrameListener(new InternalFrameAdapter() {
			
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				// Detaches the frame from the case once the frame is closed.
				setCase(null);
			}
			
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				closeAction.actionPerformed(new ActionEvent(CaseFrame.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		
		// if user does not have manage privilege then disable leader combo
		if (!user.hasPrivilege(Privilege.CASE_MANAGE)) {
			// Only users with CASE_MANAGE may change the leader; for others the combo is disabled
			// here.
			basicPanel.getLeaderCombo().setEnabled(false);
		}
	}

	/**
	 * Creates <code>CaseFrame</code> with update listener.
	 * 
	 * @param owner main frame
	 * @param caze pointer to model
	 * @param updateListener update listener
	 */
	public CaseFrame(MainFrame owner, Case caze, ActionListener updateListener) {
		this(owner, caze);
		// Set after the base constructor finishes; the save action reads it only when a save
		// completes.
		this.updateListener = updateListener;
	}
	
	/* Used to defer assistants loading. */
	public void loadAssistants() {
		// Loads referents in a worker, sets them on the case there and on the panel in done. A
		// failed query is shown via showException and leaves the list null, so the next
		// visit queries again.
		if (getCase().getReferents() == null) {
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					// The query and the assignment to the case run on the worker thread; done then
					// reads the list back on the event thread.
					List<Referent> referents = Referent.selectByCaseId(getCase().getId());
					
					getCase().setReferents(referents);
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getReferents() != null) {
						referentPanel.setReferents(getCase().getReferents());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/* Used to defer customers loading. */
	public void loadCustomers() {
		// Same pattern as loadAssistants: query by case id in the background, store the list on
		// the case, push it to the panel in done; a null list means not yet loaded.
		if (getCase().getCustomers() == null) {
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					List<Customer> customers = Customer.selectByCaseId(getCase().getId());
					
					getCase().setCustomers(customers);
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getCustomers() != null) {
						customerPanel.setCustomers(getCase().getCustomers());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/* Used to defer opponents loading. */
	public void loadOpponents() {
		// Same lazy pattern for opponents; nothing happens once the case holds a list, even an
		// empty one.
		if (getCase().getOpponents() == null) {
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					List<Opponent> opponents = Opponent.selectByCaseId(getCase().getId());
					
					getCase().setOpponents(opponents);
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getOpponents() != null) {
						opponentPanel.setOpponents(getCase().getOpponents());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/* Used to defer participants loading. */
	public void loadParticipants() {
		// Same lazy pattern for participants, filling the participant panel in done.
		if (getCase().getParticipants() == null) {
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					List<Participant> participants = Participant.selectByCaseId(getCase().getId());
					
					getCase().setParticipants(participants);
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getParticipants() != null) {
						participantPanel.setParticipants(getCase().getParticipants());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/* Used to defer stages loading. */
	public void loadStages() {
		// Stages follow the same lazy pattern with an extra step for the last stage.
		if (getCase().getStages() == null) {
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					List<Stage> stages = Stage.selectByCaseId(getCase().getId());
					
					// load numbers and actions of the last stage only
					if (!stages.isEmpty()) {
						// With three stages the last one is at index 2; an empty list skips this
						// step and is still stored, so the tab is not queried again.
						Stage lastStage = stages.get(stages.size() - 1);
						List<eu.valvalin.r2.core.model.Number> numbers = eu.valvalin.r2.core.model.Number.selectByStageId(lastStage.getId());
						lastStage.setNumbers(numbers);
						List<Action> actions = Action.selectByStageId(lastStage.getId());
						lastStage.setActions(actions);
					}
					
					// The list is stored only after the nested queries succeed; if either fails,
					// the case keeps a null stage list and the next visit queries everything
					// again.
					getCase().setStages(stages);
					
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getStages() != null) {
						stagesPanel.setStages(getCase().getStages());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/* Used to defer claims loading. */
	public void loadClaims() {
		// Same lazy pattern for claims, filling the claim panel in done.
		if (getCase().getClaims() == null) {
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				
				@Override
				protected Void doInBackground() throws Exception {
					List<Claim> claims = Claim.selectByCaseId(getCase().getId());
					
					getCase().setClaims(claims);
					
					return null;
				}
				
				@Override
				protected void done() {
					if (getCase().getClaims() != null) {
						claimPanel.setClaims(getCase().getClaims());
					}
				}
			};
			
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							owner.setLocked(true);
						}
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							owner.setLocked(false);
						
							try {
								worker.get();
								
							} catch (InterruptedException ignore) {
								
							} catch(ExecutionException ex) {
								Main.getInstance().showException(CaseFrame.this.owner, ex);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}
	
	/**
	 * Dispatches by property name and source: "DIRTY" from the panels, "number" and "claims" from
	 * the case, and worker state changes from workers that register this frame.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		// dirty flag
		if (evt.getPropertyName().equals("DIRTY")) {
			// The panels send a Boolean; setDirty then brings the frame flag, the title star and
			// the save action in line.
			boolean d = (Boolean) evt.getNewValue();
			
			setDirty(d);
		}
		
		// case number change
		else if (evt.getSource() instanceof Case) {
			Case c = (Case) evt.getSource();
			
			if (evt.getPropertyName().equals("number")) {
				// Keeps the basic panel's number and the frame title in line with a number changed
				// on the case.
				basicPanel.setNumber(evt.getNewValue().toString());
				setTitle(Main.getInstance().translate("CASE") + " #" + c.getNumber());
			}
			
			// case claims change
			else if (evt.getPropertyName().equals("claims")) {
				
				// indexed change: a claim was added (new value set) or removed (new value null)
				if (evt instanceof IndexedPropertyChangeEvent) {
					int index = 0;
					Claim claim = null;
					
					if (evt.getNewValue() != null) {
						claim = (Claim) evt.getNewValue();
					
						DefaultMutableTreeTableNode root = claimPanel.getClaimRoot();
						
						// using binary search insert at the appropriate position
						ClaimTreeTableNode node = new ClaimTreeTableNode(claim);
						// The root's children must already be sorted by BasicComparator. A miss
						// returns minus the insertion point minus one; with children [A, C] and a
						// new B the search returns -2, and -(-2) - 1 gives 1, so B goes between
						// them. A match inserts at the found index, before the equal node.
						index = Collections.binarySearch(Collections.list(root.children()),
								node, new BasicComparator());
						index = index >= 0 ? index : -index - 1;
						
						// Inserting through the panel's model rather than on the root node lets
						// the model report the new node.
						claimPanel.getClaimModel().insertNodeInto(node, root, index);
					}
					else {
						// A null new value marks a removal, and the removed claim arrives as the
						// old value.
						claimPanel.removeClaim((Claim)evt.getOldValue());
					}
					
				}
				else if (evt instanceof PropertyChangeEvent) {
				}
			}
		}
		
		// swing worker property change
		else if (evt.getSource() instanceof SwingWorker) {
			// Handles a worker's state like the save action's listener does: lock on start, then
			// reset the dirty flags and unlock, or unlock and show the translated error. Unlike
			// that listener, nothing is sent to the update listener and no close follows.
			SwingWorker worker = (SwingWorker) evt.getSource();
			
			if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
				owner.setLocked(true);
			}
			else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
				try {
					Case updated = (Case) worker.get();
					
					// reset dirty flag
					basicPanel.setDirty(false);
					stagesPanel.setDirty(false);
					
					owner.setLocked(false);
				
				} catch (Exception ex) {
					owner.setLocked(false);
					
					String msg = null;
					// Unwraps the cause the same way as the save action: a ModelException's
					// message is a translation key, and "UNKNOWN_MSG" adds its nested cause's
					// message.
					if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
						ModelException me = (ModelException) ex.getCause();
						
						if (me.getMessage().equals("UNKNOWN_MSG")) {
							msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
						}
						else {
							msg = Main.getInstance().translate(me.getMessage());
						}
						
					} else {
						msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
					}
					
					JOptionPane.showMessageDialog(
							owner,
							msg,
							Main.getInstance().translate("ERROR_TITLE"),
							JOptionPane.ERROR_MESSAGE);
				} finally {
					// This frame stops listening to the worker once it has finished, either way.
					worker.removePropertyChangeListener(this);
				}
			}
		}
	}
}
