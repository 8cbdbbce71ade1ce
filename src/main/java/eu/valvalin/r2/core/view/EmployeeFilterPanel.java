/*
 * Declares an empty panel with a nested per-Employee panel; both have empty bodies and add no
 * components.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.core.model.Employee;

import javax.swing.JPanel;

public class EmployeeFilterPanel extends JPanel {
    
    private class EmployeePanel extends JPanel {
        
        public EmployeePanel(Employee employee) {
            
        }
    }
    
}
