/*
 * Builds the Swing main window of a virtual media service and routes its user actions to the
 * VmediaService given at construction. The top panel has a drive drop-down, a map/unmap button and
 * a read-only checkbox; the lower panel has a transfer-rate field, a one-row statistics table and
 * a USB reset button. Package methods and accessors let callers set the button label, fill the
 * combo model, rewrite the table row and set the rate field. The map button's label doubles as its
 * state, so showUnmapButton switches between mapping and unmapping. showReconnectMessage swaps the
 * whole content pane between a "Reconnecting" screen and the two normal panels.
 */
package com.selnenia.usb_boot;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 *
 * VmediaService Main window for Vmedia  
 */
public  class JframeWindow extends JFrame  {
    /**
     * Top panel with the drive selector, map button and read-only checkbox; setPanel1Layout
     * replaces the GridBagLayout it is created with by a GroupLayout.
     */
    private JPanel jPanel1;
    /**
     * Lower "Virtual Media" panel with the transfer rate, statistics table and USB reset controls;
     * setPanel2Layout also replaces its GridBagLayout.
     */
    private JPanel jPanel2;
    private JLabel DrvImgHdrLabel;
    private JLabel ReconnectLbl;
    private JLabel trsfRtLabel;
    private JLabel trsfRtUtLabel;
    private JButton mapButton;
    private JButton UsbResetButton;
    /**
     * Raw-typed reference to a JComboBox<String> backed by comboModel, so its items are whatever
     * callers put into the model returned by getComboModel.
     */
    private JComboBox            dropDown;
    private JTextField           textField;
    /**
     * Row 0 is the table's only row; its columns 1 to 4 are rewritten by
     * updateStatisticsProperties and resetRDStatisticsProperties.
     */
    private JTable trsfRtTable;
    private DefaultTableModel model;
    private DefaultComboBoxModel<String> comboModel;
    private JLabel usbRstLabel;
    private JScrollPane jScrollPane1;
    /**
     * Container for the reconnect screen, created anew on each call to setReconnectLayout.
     */
    private  JPanel panel;
    private JCheckBox rwCheckbox;
    /**
     * Receiver of the user actions from this window; it is final and set before initComponents, so
     * the listeners find it assigned whenever they fire.
     */
    private final VmediaService vServ; 
	/**
	 * Instantiates a new JFrame window.
	 */
    public JframeWindow(VmediaService vServ){
    	
    	this.vServ = vServ;
    	initComponents();
    }
    
    /**
     * Initialize components.
     */
    private void initComponents(){
    	jPanel1 = new JPanel(new GridBagLayout());
        jPanel2 = new JPanel(new GridBagLayout());
        DrvImgHdrLabel = new JLabel();
        trsfRtLabel = new JLabel();
        trsfRtUtLabel = new JLabel();
        usbRstLabel = new JLabel();
        ReconnectLbl = new JLabel();
        mapButton = new JButton();
        UsbResetButton = new JButton();
        textField = new JTextField();
        rwCheckbox = new JCheckBox();
        comboModel =   new DefaultComboBoxModel<String>();       
        dropDown   = new JComboBox<String>(comboModel);
  		 		
        // Only logs the selection. ItemListener is called for both the deselected and the newly
        // selected item, so one change can print twice, and the item-count check skips events
        // while the model is empty.
        final ItemListener dropDownListener = new ItemListener() { 
            @Override
          public void itemStateChanged(final ItemEvent e) { 
            if(dropDown.getItemCount()!=0){
              System.out.println("Selected USB drive is " + dropDown.getSelectedItem());
            }
          } 
        }; 
        
        dropDown.addItemListener(dropDownListener);
    
        model = new DefaultTableModel(
        		new String[][] { { "Removable Disk", "", "" ,"","" } },
                new String[] { "Target Drive", "Mapped To", "Read-Only","Duration","Read/Write Bytes"});
        // Returning false from editCellAt stops the user from editing any cell, while setValueAt
        // on the model still changes the contents.
        trsfRtTable = new JTable(model) {
            public boolean editCellAt(int i, int i1, EventObject eo) {
                return false;
            }
        };        
        
        // Closing the window ends the JVM, and the frame stays at the preferred 680 by 350 size
        // because it cannot be resized.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(680, 350));
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Map Removable Disk"));

        DrvImgHdrLabel.setText("Select Drive");

        mapButton.setText("Map Device");
        mapButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(final ActionEvent evt) {
            		// The button label is the state: "Map Device" starts a map request and "Unmap"
            		// opens the unmap dialog, so these strings must match those set in
            		// showUnmapButton.
            		if(("Map Device").equals(mapButton.getText())){
            			if(dropDown.getItemCount()!=0){
                    		// Disabled before the request so further clicks cannot send a second
                    		// one; showUnmapButton or enableMapBtn(true) makes it clickable again.
                    		enableMapBtn(false);
                    		vServ.sendMapRequest();
            	            

                		}
                		else{
                			// With no drive listed, no request is sent and an error popup is shown
                			// instead.
                			vServ.showMessagePopUp("Error","Please insert the Removable Device",JOptionPane.ERROR_MESSAGE);
                		}
            		

				
            	
            		
            		}
            		else if ("Unmap".equals(mapButton.getText())){
            		
            			vServ.showUnMapDialog();
            		}
                
            }
        });

        rwCheckbox.setSelected(false);
        rwCheckbox.setEnabled(true);
        rwCheckbox.setText(" Read-Only");
        // Passes the checkbox state to the service on each user click; setSelected called from
        // code does not fire ActionListener, so it does not reach the service.
        rwCheckbox.addActionListener(new ActionListener() { 
        	  @Override
			public void actionPerformed(ActionEvent e) { 
        	        
        	    if(rwCheckbox.isSelected()){      	        
        	        vServ.readonlySelected(true);
        	      }
        	    else {
        	    	
        	    	vServ.readonlySelected(false);
        	    }
        	  } 
        	}); 
        //Layout panel1
         setPanel1Layout();
        //Layout panel2
        jPanel2.setBorder(BorderFactory.createTitledBorder("Virtual Media"));
        
        trsfRtLabel.setText("Transfer Rate");

        // Read-only display whose value is set through getTextField or reset to a formatted zero
        // by resetRDStatisticsProperties.
        textField.setText("");
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.RIGHT);
        trsfRtUtLabel.setText("Kb/Sec");
        // The model and table built here replace those created above and are the ones kept in the
        // fields, shown in jScrollPane1 and updated by the statistics methods.
        model = new DefaultTableModel(
        		new String[][] { { "Removable Disk", "", "" ,"","" } },
                new String[] { "Target Drive", "Mapped To", "Read-Only","Duration","Read/Write Bytes"});
        trsfRtTable = new JTable(model) {
            public boolean editCellAt(int i, int i1, EventObject eo) {
                return false;
            }
        };
        // Centres the Read-Only and Duration columns, indexes 2 and 3; the other columns keep the
        // table's default renderer.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment( JLabel.CENTER );
        trsfRtTable.getColumnModel().getColumn(2).setCellRenderer( centerRenderer );
        trsfRtTable.getColumnModel().getColumn(3).setCellRenderer( centerRenderer );
        jScrollPane1 = new JScrollPane(trsfRtTable);
        
        usbRstLabel.setText("Resets the USB State for redetection");
        
        
        UsbResetButton.setText("Reset USB");
        UsbResetButton.addActionListener(new ActionListener() {
            @Override
    		public void actionPerformed(final ActionEvent evt) {
				
            		// Delegates to the service whatever the current map state or button label.
            		vServ.showUSBResetDialog();
            	
            }
        });
        // layout for panel2
         setPanel2Layout();
        // addPanelToFrame puts both panels on the content pane, then pack sizes the frame from the
        // preferred size set above.
        addPanelToFrame();
        pack();
    }
    
    /**
     * GroupLayout.addComponent also adds jPanel1 and jPanel2 to the content pane when they are not
     * already children, which lets showReconnectMessage(false) rebuild the screen after removeAll.
     * The inner parallel group is not resizable, so jPanel1 is stretched to the 645 pixels fixed
     * for jPanel2; vertically the panels are 18 pixels apart and jPanel2 takes the remaining
     * height.
     */
    void addPanelToFrame(){
    	GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 645, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    	
    }
    /**
     * Puts the label, then a 190-pixel drop-down and the map button 30 pixels apart on one
     * baseline-aligned row, with the 22-pixel-high read-only checkbox below, left-aligned with the
     * drop-down.
     */
    void setPanel1Layout(){
    	 GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
         jPanel1.setLayout(jPanel1Layout);
         jPanel1Layout.setHorizontalGroup(
                 jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                 .addGroup(jPanel1Layout.createSequentialGroup()
                     .addGap(24, 24, 24)
                     .addComponent(DrvImgHdrLabel, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                     .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    		 .addComponent(rwCheckbox)
                    		 .addGroup(jPanel1Layout.createSequentialGroup()
                    		 .addComponent(dropDown, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)              		
                             .addGap(30, 30, 30)
                             .addComponent(mapButton)))                               
                     .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
             );
             jPanel1Layout.setVerticalGroup(
                 jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                 .addGroup(jPanel1Layout.createSequentialGroup()
                     .addContainerGap()
                     .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                         .addComponent(DrvImgHdrLabel)
                         .addComponent(dropDown, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                         .addComponent(mapButton))
                     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                     .addComponent(rwCheckbox, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                     .addContainerGap())
             );
    }
    
    /**
     * Lays out three rows: the transfer-rate label, field and unit; the statistics table at a
     * fixed 39-pixel height; then the reset description and a 100-pixel reset button.
     */
    void setPanel2Layout(){
    	 GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
         jPanel2.setLayout(jPanel2Layout);
         jPanel2Layout.setHorizontalGroup(
                 jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                 .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                     .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 603, GroupLayout.PREFERRED_SIZE)
                     .addGap(356, 356, 356))
                 .addGroup(jPanel2Layout.createSequentialGroup()
                     .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                         .addGroup(jPanel2Layout.createSequentialGroup()
                             .addGap(123, 123, 123)
                             .addComponent(trsfRtLabel, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                             .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                             .addComponent(textField, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
                             .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                             .addComponent(trsfRtUtLabel))
                         .addGroup(jPanel2Layout.createSequentialGroup()
                             .addContainerGap()
                             .addComponent(usbRstLabel, GroupLayout.PREFERRED_SIZE, 286, GroupLayout.PREFERRED_SIZE)
                             .addGap(85, 85, 85)  
                             .addComponent(UsbResetButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                     .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
             );
             jPanel2Layout.setVerticalGroup(
                 jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                 .addGroup(jPanel2Layout.createSequentialGroup()
                     .addContainerGap()
                     .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                         .addComponent(trsfRtLabel)
                         .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                         .addComponent(trsfRtUtLabel))
                     .addGap(18, 18, 18)
                     .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                     .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                         .addComponent(usbRstLabel)
                         .addComponent(UsbResetButton))
                     .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
             );
    }
    
    
    
    /**
     * Builds a fresh panel holding only a bold 20-point "Reconnecting" label, placed 242 pixels
     * from the left and 140 pixels above the bottom, and installs a new GroupLayout on the content
     * pane that contains just that panel. The caller must clear the content pane first, as
     * showReconnectMessage(true) does.
     */
    void setReconnectLayout(){
    	panel = new JPanel();
        GroupLayout jPanel2Layout = new GroupLayout(panel);
        panel.setLayout(jPanel2Layout);
        ReconnectLbl = new JLabel();
        ReconnectLbl.setFont(new Font("Dialog", Font.BOLD, 20));
        ReconnectLbl.setText("Reconnecting");
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                		.addGap(242, 242, 242)
                		.addComponent(ReconnectLbl)                   		
                    .addContainerGap(279, Short.MAX_VALUE))
            );
            jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                    .addContainerGap(152, Short.MAX_VALUE)
                    .addComponent(ReconnectLbl)
                    .addGap(140,140,140))
            );
            
            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(panel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
                    .addContainerGap())
            );
            
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(panel,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
                    .addContainerGap())
            );
    }
    
    /**
     * Re-enables the button disabled by the map click and sets its label, which decides what the
     * next click does: true gives "Unmap" and false gives "Map Device".
     */
    void showUnmapButton(boolean enableUnmap){
    	enableMapBtn(true);
    	if(enableUnmap){
    		mapButton.setText("Unmap");
    	}else{
    		mapButton.setText("Map Device");
    	}
    }
    
    /**
     * Copies the combo items in order into a new array, printing each; an empty model yields an
     * empty array.
     */
    String [] getComboModelList() {
    	
      String[] comboList = new String[comboModel.getSize()];
  	for (int i = 0; i < comboModel.getSize(); i++) {
  		
  		comboList[i] = comboModel.getElementAt(i);
  		System.out.println(comboList[i]);			
  		}
  	return comboList;
    }
    
    /**
     * Returns the live model, so items added or removed here appear in dropDown straight away.
     */
    public DefaultComboBoxModel<String> getComboModel() {
		return comboModel;
	}

	DefaultTableModel getModel() {
		return model;
	}
	
	JCheckBox getReadOnlyCheckbox(){
		return rwCheckbox;
	}
	
	
	 /**
	  * Fills row 0 of the table: column 1 with the drive selected in dropDown, column 2 with
	  * readOnly, column 3 with a zero duration "00:00:00" and column 4 with readWriteBytes, each
	  * followed by an explicit cell-update event. The drop-down is then disabled, and
	  * resetRDStatisticsProperties does not enable it again.
	  */
	 public void updateStatisticsProperties(String readWriteBytes,String readOnly){
	    	model.setValueAt(dropDown.getSelectedItem(), 0, 1); 
	    	model.fireTableCellUpdated(0, 1);
	    	model.setValueAt(readOnly, 0, 2); 
	    	model.fireTableCellUpdated(0, 2);
	    	model.setValueAt("00:00:00", 0, 3); 
	    	model.fireTableCellUpdated(0, 3);
	    	model.setValueAt(readWriteBytes, 0, 4); 
	    	model.fireTableCellUpdated(0, 4);
	    	dropDown.setEnabled(false);
	   }
	 
	 /**
	  * Blanks columns 1 to 4 of row 0, leaving "Removable Disk" in column 0, and sets the transfer
	  * rate to 0 in the default locale's number format.
	  */
	 public void resetRDStatisticsProperties() {
		 	textField.setText(NumberFormat.getNumberInstance().format(0L));
		 	model.setValueAt("", 0, 1); 
	    	model.fireTableCellUpdated(0, 1);
	    	model.setValueAt("", 0, 2); 
	    	model.fireTableCellUpdated(0, 2);
	    	model.setValueAt("", 0, 3); 
	    	model.fireTableCellUpdated(0, 3);
	    	model.setValueAt("", 0, 4); 
	    	model.fireTableCellUpdated(0, 4);
	    }

	
	 /**
	  * Used by the map click to disable the button and by showUnmapButton to enable it again.
	  */
	 public void enableMapBtn(boolean enableBtn ){
	    	mapButton.setEnabled(enableBtn);		
		}


	/**
	 * Gives callers the drop-down itself, for example to enable it again after
	 * updateStatisticsProperties has disabled it.
	 */
	JComboBox getDropDown() {
		return dropDown;
	}

	/**
	 * Gives callers the transfer-rate field so they can write the current Kb/Sec value.
	 */
	JTextField getTextField() {
		return textField;
	}

	

	/**
	 * true replaces the whole window content with the reconnect screen; false discards that screen
	 * and re-adds the two original panels, whose controls keep their state because the same
	 * component objects are reused. revalidate and repaint follow because the component tree
	 * changed, and without them the old layout can stay on screen.
	 */
	void showReconnectMessage(boolean showLabel) {
		if(showLabel){
			getContentPane().removeAll();
			setReconnectLayout();		
		  }else{
			  getContentPane().removeAll();
			  this.revalidate();
			  
			  addPanelToFrame();
			
		}
		revalidate();
        repaint();
	
			
	}

}
