/*
 * Panel offering a rows-per-page choice, a range label and previous and next buttons for paging
 * through a result set. The owner sets page, limit, total and count and listens for bound property
 * changes. The buttons fire PROPERTY_PAGE when they move one page, and picking a new limit resets
 * the page to 1 and fires PROPERTY_LIMIT. The setters only store values and refresh the label,
 * firing nothing.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class Paginator extends JPanel {
    
    public static final int DEFAULT_LIMIT = 100;   
    
    public static final String PROPERTY_PAGE = "page";
    public static final String PROPERTY_LIMIT = "limit";
    private static final String PROPERTY_TOTAL = "total";
    
    private int page = 1;
    private int limit = DEFAULT_LIMIT;
    /**
     * total is the full row count across all pages; count is the number of rows on the current
     * page and is used only for the range label.
     */
    private int total = 0;
    private int count = 0;
    private DefaultComboBoxModel<Integer> limitComboModel = 
            new DefaultComboBoxModel<>(new Integer[] { 100, 500, 1000 });
    private JComboBox<Integer> limitCombo = new JComboBox<>(limitComboModel);
    private JLabel limitLabel = new JLabel("Wierszy na stronę:");
    private JLabel totalLabel = new JLabel();
    private JButton prevButton = new JButton("", IconBundle.getSmallIcon(IconType.PREV));
    private JButton nextButton  = new JButton("", IconBundle.getSmallIcon(IconType.NEXT));
    
    /**
     * Returns early when the selection equals the stored limit. setLimit stores the new limit
     * before selecting it in the model, so a programmatic change takes this path and neither
     * resets the page nor fires an event.
     */
    private ActionListener limitComboActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox source = (JComboBox) e.getSource();
            int oldLimit = limit;
            limit = (Integer) source.getSelectedItem();
            if (limit == oldLimit) {
                return;
            }
            page = 1;
            firePropertyChange(PROPERTY_LIMIT, oldLimit, limit);
        }
    };
    private ActionListener prevButtonActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Stops at page 1, so previous never goes below the first page.
            if (page > 1) {
                int oldPage = page;
                page -= 1;
                firePropertyChange(PROPERTY_PAGE, oldPage, page);
            }
        }
    };
    private ActionListener nextButtonActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Example: total 240 and limit 100 give ceil(2.4) = 3 pages, so page 3 does not
            // advance; a total of 0 gives 0 pages and the button does nothing.
            int totalPages = (int) Math.ceil((float) total / limit);
            if (page < totalPages) {
                int oldPage = page;
                page += 1;
                firePropertyChange(PROPERTY_PAGE, oldPage, page);
            }
        }
    };

    public Paginator(int limit) {
        super(new MigLayout("", "[]5[]5[]5[]5[]", ""));
        this.limit = limit;
        // Selected before the combo listener is attached in initComponents, so construction fires
        // no limit change.
        limitComboModel.setSelectedItem(limit);
        setBorder(new EmptyBorder(0, 0, 0, 0));
        initComponents();
    }
    
    public Paginator() {
        this(DEFAULT_LIMIT);
    }
    
    private void initComponents() {
        add(limitLabel);
        limitCombo.addActionListener(limitComboActionListener);
        add(limitCombo);
        totalLabel.setText(totalText());
        add(totalLabel);
        prevButton.addActionListener(prevButtonActionListener);
        add(prevButton);
        nextButton.addActionListener(nextButtonActionListener);
        add(nextButton);
    }
    
    public Paginator setPage(int page) {
        this.page = page;
        totalLabel.setText(totalText());
        return this;
    }
    
    public int getPage() {
        return page;
    }

    public Paginator setLimit(int limit) {
        this.limit = limit;
        limitComboModel.setSelectedItem(limit);
        totalLabel.setText(totalText());
        return this;
    }
    
    public int getLimit() {
        return limit;
    }
    
    public Paginator setTotal(int total) {
        this.total = total;
        totalLabel.setText(totalText());
        return this;
    }
    
    public int getTotal() {
        return total;
    }
    
    public Paginator setCount(int count) {
        this.count = count;
        totalLabel.setText(totalText());
        return this;
    }
    
    public int getCount() {
        return count; 
    }
    
    /**
     * Builds first, last and total for the current page; e.g. limit 100, page 3, count 40 and
     * total 240 give 201 - 240 z 240. With count 0 the last number is one below the first.
     */
    private String totalText() {
        StringBuilder sb = new StringBuilder();
        int offset = (limit * (page - 1) + 1);
        sb.append(offset);
        sb.append(" - ");
        sb.append(offset + count - 1);
        sb.append(" z ");
        sb.append(total);
        return sb.toString();
    }
    
}
