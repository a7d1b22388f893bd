/*
 * Builds a Swing panel that monitors device error registers: an options strip, a status strip, a
 * button strip, and a table of device rows that can expand into one row per error register. Its
 * data comes from the shared GlobalErrorMonitorThread singleton. refreshForm asks the thread to
 * scan, then showData copies the thread's latest PLX and non-PLX error maps into plxErrors and
 * nonPlxErrors and rebuilds the table from them. handleAddRemoveRows records a device row's index
 * in addRegisterRowIndex before opening the add-register dialog, and handleUserSpecifiedErrors
 * later reads its row from that index. While the thread auto-polls, the select, clear and refresh
 * buttons stay disabled; Clear Error(s) writes registers of selected PLX rows through device
 * proxies.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.GlobalErrorMonitorThread.GlobalErrorData;
import pde.controls.editor.AddButtonTableCellEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.model.ErrorMonitorTableModel;
import pde.controls.renderer.ErrorMonitorTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

@SuppressWarnings("serial")
public class PecGlobalErrorsForm extends PecUserFormControl
{
	private JPanel topPanel = new JPanel();
	private JPanel optionsPanel = new JPanel();
	private JLabel devicesLabel = new JLabel("Devices:");
	/**
	 * Index 0 limits the table to PLX devices; any other selection also lists non-PLX devices, as
	 * decided in the combo's action listener.
	 */
	private JComboBox devicesCombo = new JComboBox(new String [] {"PLX Only  ", "All"});
	
	private JLabel pollIntervalLabel = new JLabel("Poll Interval (secs):");
	/**
	 * Poll interval in seconds: starts at 10, bounded to 1..3600, step 1; initOptionsPanel swaps
	 * in a model with the same bounds.
	 */
	private SpinnerNumberModel pollIntervalSpinnerModel = new SpinnerNumberModel(10, 1, 3600, 1);
	private JSpinner pollIntervalSpinner = new JSpinner(pollIntervalSpinnerModel);
	
	private JCheckBox disablePopupCheckBox = new JCheckBox("Check to disable error popups"); 
	
	private JPanel statusPanel = new JPanel();
	private JLabel lastRunLabel = new JLabel("Error Check Run@    ");
	/**
	 * Placeholder text that showData overwrites with the thread's latest run time.
	 */
	private JLabel timeLabel = new JLabel("HELLO WORLD");
	/**
	 * initStatusPanel makes both legend labels opaque so their PEACH_PUFF and SALMON backgrounds
	 * show.
	 */
	private JLabel criticalLegendLabel = new JLabel("Critical errors");
	private JLabel newErrorsLegendLabel = new JLabel("New Critical Errors");
	
	private JPanel buttonPanel = new JPanel();
	private JButton selectAllButton = new JButton("Select All");
	private JButton selectNoneButton = new JButton("Select None");
	private JButton clearErrorsButton = new JButton("Clear Error(s)");
	private JButton refreshButton = new JButton("Refresh Table");
	private JLabel errorMonLabel = new JLabel("Error Monitor:");
	private JButton runButton = new JButton("Run");
	private JButton stopButton = new JButton("Stop");
	
	
	private JScrollPane scrollPane = new JScrollPane();
	
	/**
	 * Holds device rows and the error sub rows inserted under them, so row indexes shift whenever
	 * sub rows are added or removed.
	 */
	private ErrorMonitorTableModel tableModel = new ErrorMonitorTableModel();
	
	/**
	 * Table subclass that paints a translucent hover box over the add/remove register cell (column
	 * 7) of PLX device rows.
	 */
	private JTable errorTable = new JTable(tableModel)
	{
		// Row whose column-7 cell was last handled; stays -1 until the pointer first reaches
		// column 7.
		private int highLightedRow = -1;
		// Cell rectangle last painted over; it is repainted on the next row change to erase the
		// hover box.
		private Rectangle dirtyRegion = null;
		
		// Highlight the add/remove register cell of the device row under the mouse.
		protected void processMouseMotionEvent(MouseEvent e) {
		    super.processMouseMotionEvent(e);
		    int row = rowAtPoint( e.getPoint() );
		    int col = columnAtPoint( e.getPoint() );
		    
		    // Draws straight onto the component's Graphics outside normal painting, so the box
		    // lasts only until the next repaint; the Graphics is disposed at the end.
		    Graphics g = getGraphics();
		    
		    // Acts only when the pointer is on a row other than the last highlighted one; moving
		    // within that row does nothing.
		    if ( highLightedRow != row)
		    {
			    if (null != dirtyRegion)
			    {
			    	// paintImmediately redraws the old cell synchronously, wiping the previous box
			    	// before a new one may be drawn.
			    	paintImmediately(dirtyRegion);
			    }
			    

				// The body acts only at j == row, so at most one cell is drawn per event.
				for (int j = 0; j < getRowCount(); j++) 
				{
			    	
					PecGlobalErrorRow errRowObj = ((ErrorMonitorTableModel)this.getModel()).getRow(row);

					// Column 7 is the one given AddButtonTableCellEditor in initErrorTable.
					if (row == j && col == 7)
					{
						dirtyRegion = getCellRect(row, col, false);
						// Light grey with alpha 100 of 255, so the cell content stays visible
						// under the box.
						g.setColor(new Color(211,211,211, 100));
						
						// Error sub rows and non-PLX rows still update dirtyRegion and
						// highLightedRow but get no box.
						if (true == errRowObj.isPlxDevice() && false == errRowObj.isErrorRow())
						{
							// Inset by 2 px on every side, for example a 100x22 cell gets a 96x18
							// box.
							g.fillRect( (int) dirtyRegion.getX() + 2, (int) dirtyRegion.getY() + 2, (int) dirtyRegion.getWidth() - 4, (int) dirtyRegion.getHeight() - 4);
						}
						
						highLightedRow = row;
						
					}
				}
		    }
		    g.dispose();
		}
	};
	
    /**
     * Shared singleton taken in the constructor; the form reads its error maps and drives its
     * polling, interval and popup settings.
     */
    GlobalErrorMonitorThread thread;

	public PecGlobalErrorsForm()
	{
		// Components and listeners come first, so the combo selection changes below already run
		// through the listener.
		initComponents();
		addActionListeners();
		deviceOp = DeviceOperations.GlobalErrorMon;
		
        thread = GlobalErrorMonitorThread.getInstance(); // Get reference to the singleton instance of the thread
		
		// The combo's action listener is already attached, so each selection change here runs it:
		// -1 sets showAll true and 0 sets it back to false, each followed by showData.
		devicesCombo.setSelectedIndex(-1); 
		if ( devicesCombo.getItemCount() > 0)
		{
			devicesCombo.setSelectedIndex(0); 
		}
		// refreshForm then scans once and shows PLX devices only.
		showAll = false; 
		refreshForm();
		
		
		PecFormManager.getMgr().getStatusBar().showStatusIndicator(true);
		
		// If the thread is already auto-polling, manual table operations are disabled and Stop is
		// enabled, the same state a Run click leaves.
		boolean enableOperations = false;
		if (false == thread.isAutoPoll() )
		{
			enableOperations = true;
		}
		selectAllButton.setEnabled(enableOperations);
		selectNoneButton.setEnabled(enableOperations);
		clearErrorsButton.setEnabled(enableOperations);
		refreshButton.setEnabled(enableOperations);
		stopButton.setEnabled(!enableOperations);
		
		
		
		// Nine fixed offsets published through DEFAULT_ERROR_OFFSETS_LIST; Arrays.asList gives a
		// fixed-size list backed by this array, so add or remove on it throws
		// UnsupportedOperationException.
		Long[] offsetArray = {0x04L, 0x1CL, 0x70L, 0xFB8L, 0xFC4L,0x10L, 0x8L,0x1e8L, 0x1ECL};
		DEFAULT_ERROR_OFFSETS_LIST = Arrays.asList(offsetArray);
		
	}

	/**
	 * Each init method fills one strip or the table first; the three strips are then stacked in
	 * topPanel, one per GridBag row.
	 */
	private void initComponents()
	{
		initOptionsPanel();
		initStatusPanel();
		initButtonPanel();
		initErrorTable();
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		topPanel.setLayout(gridbag);
		
		// BOTH with weightx 1 lets each strip stretch across the form; REMAINDER ends the row, so
		// the next strip goes below.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(optionsPanel, gbc);
		topPanel.add(optionsPanel);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(statusPanel, gbc);
		topPanel.add(statusPanel);
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(buttonPanel, gbc);
		topPanel.add(buttonPanel);
		

		// The strips sit at the top and the scrollable table takes the remaining space.
		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Applies the shared font and white background, then lays the device selector, poll spinner
	 * and popup checkbox in a three-column grid, one row here.
	 */
	private void initOptionsPanel()
	{
		Font font = UIConstants.GLOBAL_ERRORS_FONT;
		devicesLabel.setFont(font);
		devicesCombo.setFont(font);
		pollIntervalLabel.setFont(font);
		pollIntervalSpinner.setFont(font);
		disablePopupCheckBox.setFont(font);
		disablePopupCheckBox.setForeground(Color.BLUE);
		disablePopupCheckBox.setBackground(Color.WHITE);
		
		optionsPanel.setBackground(Color.WHITE);
		
		pollIntervalSpinnerModel = new SpinnerNumberModel(10, 1, 3600, 1);
		pollIntervalSpinner.setModel(pollIntervalSpinnerModel);
		// The #### pattern shows whole numbers without grouping separators, and 5 columns fit
		// values up to 3600.
		pollIntervalSpinner.setEditor(new JSpinner.NumberEditor(pollIntervalSpinner,"####"));
		((JSpinner.NumberEditor)pollIntervalSpinner.getEditor()).getTextField().setColumns(5);

		optionsPanel
				.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Options", 0, 0, font, Color.BLUE));
		optionsPanel.setLayout(new GridLayout(0, 3));
		
		JPanel devicesPanel = new JPanel();
		((FlowLayout)devicesPanel.getLayout()).setAlignment(FlowLayout.LEADING);
		devicesPanel.add(devicesLabel);
		devicesPanel.add(devicesCombo);
        devicesPanel.setBackground(Color.WHITE);
		JPanel pollIntervalPanel = new JPanel();
		((FlowLayout)pollIntervalPanel.getLayout()).setAlignment(FlowLayout.LEADING);
		pollIntervalPanel.add(pollIntervalLabel);
		pollIntervalPanel.add(pollIntervalSpinner);
        pollIntervalPanel.setBackground(Color.WHITE);
		optionsPanel.add(devicesPanel);
		optionsPanel.add(pollIntervalPanel);
		optionsPanel.add(disablePopupCheckBox);
		
	}

	private void initStatusPanel()
	{
        lastRunLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        timeLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        criticalLegendLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        newErrorsLegendLabel.setFont(UIConstants.TABLE_HEADER_FONT);

        lastRunLabel.setForeground(Color.BLUE);
        criticalLegendLabel.setBackground(UIConstants.PEACH_PUFF);
        newErrorsLegendLabel.setBackground(UIConstants.SALMON);
        criticalLegendLabel.setOpaque(true);
        newErrorsLegendLabel.setOpaque(true);

        
        statusPanel.setBackground(Color.red);
        
		// The last-run time fills the centre and the legend is pinned to the right.
		statusPanel.setLayout(new BorderLayout());
		
		JPanel lastRunPanel = new JPanel();
		((FlowLayout)lastRunPanel.getLayout()).setAlignment(FlowLayout.LEADING);
		lastRunPanel.add(lastRunLabel);
		lastRunPanel.add(timeLabel);
		lastRunPanel.setBackground(Color.WHITE);
		
		JPanel legendPanel = new JPanel();
		((FlowLayout)legendPanel.getLayout()).setAlignment(FlowLayout.TRAILING);
		legendPanel.add(criticalLegendLabel);
		legendPanel.add(newErrorsLegendLabel);
		legendPanel.setBackground(Color.WHITE);
		
		statusPanel.add(lastRunPanel, BorderLayout.CENTER);
		statusPanel.add(legendPanel, BorderLayout.EAST);
		
	}

	private void initButtonPanel()
	{
        selectAllButton.setFont(UIConstants.TABLE_HEADER_FONT);
        selectNoneButton.setFont(UIConstants.TABLE_HEADER_FONT);
        clearErrorsButton.setFont(UIConstants.TABLE_HEADER_FONT);
        refreshButton.setFont(UIConstants.TABLE_HEADER_FONT);
        errorMonLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        runButton.setFont(UIConstants.TABLE_HEADER_FONT);
        stopButton.setFont(UIConstants.TABLE_HEADER_FONT);
        
        errorMonLabel.setForeground(Color.WHITE);
        

		// Selection and clear buttons fill the centre; the Run/Stop group is pinned to the east.
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.setSize(200,300);
		
		JPanel selectionButtonsPanel = new JPanel();
		((FlowLayout)selectionButtonsPanel.getLayout()).setAlignment(FlowLayout.LEADING);
		
		selectionButtonsPanel.setBackground(UIConstants.DIM_GRAY);
		
		selectionButtonsPanel.add(selectAllButton);
		selectionButtonsPanel.add(selectNoneButton);
		selectionButtonsPanel.add(clearErrorsButton);
		selectionButtonsPanel.add(refreshButton);

		JPanel monitorButtonsPanel = new JPanel();
		((FlowLayout)monitorButtonsPanel.getLayout()).setAlignment(FlowLayout.LEADING);
		
		monitorButtonsPanel.setBackground(UIConstants.DIM_GRAY);
		
		monitorButtonsPanel.add(errorMonLabel);
		monitorButtonsPanel.add(runButton);
		monitorButtonsPanel.add(stopButton);
		
		buttonPanel.add(selectionButtonsPanel, BorderLayout.CENTER);
		buttonPanel.add(monitorButtonsPanel, BorderLayout.EAST);
	}

	private void initErrorTable()
	{
        scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setViewportView(errorTable);
		tableModel.setUserControl(this);
		errorTable.setRowHeight(22);
		
		TableColumn column = null;
		
		// Each column gets the model's preferred width and its own renderer; only column 0
		// (expand) and column 7 (add/remove) get editors.
		for (int col = 0; col < tableModel.getColumnCount(); col++) {
		    column = errorTable.getColumnModel().getColumn(col);
		    column.setPreferredWidth(tableModel.getPreferredWidth(col));
		    
		    switch (col)
		    {
		    	case 0:
		    	{
		    		column.setCellEditor(new ExpandButtonTableCellEditor());
		    		break;
		    	}
		    	case 7:
		    	{
		    		column.setCellEditor(new AddButtonTableCellEditor());
		    		break;
		    	}
		    }
		    
		    column.setCellRenderer(new ErrorMonitorTableCellRenderer());
		}
		
		// Cells are not selectable; rows are chosen through their own selected flag, which Select
		// All/None and Clear Error(s) read.
		errorTable.setCellSelectionEnabled(false);
		// This Swing client property ends an active cell edit when the table loses focus, so an
		// editor does not stay open.
		errorTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// With a fixed column order, view columns equal model columns, so the editors and the
		// hover code's column 7 stay aligned.
		errorTable.getTableHeader().setReorderingAllowed(false);
		
        errorTable.setGridColor(UIConstants.PALE_TURQUOISE);
        errorTable.setIntercellSpacing(new Dimension(1, 1));
        // The grid colour is set but the grid is hidden; the 1 px spacing still separates cells.
        errorTable.setShowGrid(false);
        
        errorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        errorTable.getTableHeader().setBackground(UIConstants.DIM_GRAY);
        errorTable.getTableHeader().setForeground(Color.WHITE);
        errorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
        errorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);

	}

	/**
	 * Attach action listeners to controls. 
	 */
	private void addActionListeners()
	{
		// Index 0 ("PLX Only") hides non-PLX devices; any other index, including -1, shows all.
		devicesCombo.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
														{
															showAll = (0 != devicesCombo.getSelectedIndex());
															showData(showAll);
														}
													});

		pollIntervalSpinner.addChangeListener(new ChangeListener()
													{
														public void stateChanged(ChangeEvent e)
														{
											                // The model was built from ints, so the value is an
											                // Integer count of seconds.
											                thread.setPollInterval(((Integer)pollIntervalSpinner.getValue()).intValue());
														}
													});
		
		// ChangeListener fires on any button-model change, such as rollover or press, not only on
		// toggling; each call just re-sends the current state.
		disablePopupCheckBox.addChangeListener(new ChangeListener()
													{
														public void stateChanged(ChangeEvent e)
														{
											                thread.setDisablePopup(disablePopupCheckBox.isSelected());
														}
													});
		
		refreshButton.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
														{
											                refreshForm();
														}
													});

		
		// Manual operations are disabled before the thread is checked, so they stay disabled even
		// when it is already polling; otherwise the thread is started and Run is greyed out.
		runButton.addActionListener(new ActionListener()
											{
												public void actionPerformed(ActionEvent e)
												{
													// Set state of buttons
													selectAllButton.setEnabled(false);
													selectNoneButton.setEnabled(false);
													clearErrorsButton.setEnabled(false);
													refreshButton.setEnabled(false);
													stopButton.setEnabled(true);
													
													// Start error mon thread if not already running!
													if (thread.isAutoPoll())
													{
														// An already polling thread is left alone and Run
														// stays enabled.
														PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI,"Error monitor is already running!");
														return;
													}

													PecFormManager.getMgr().getStatusBar().showStatusIndicator(true);
                            						thread.start();
                            						runButton.setEnabled(false);
												}
											});

	
		// Reverses Run: re-enables manual operations, hides the status indicator and stops the
		// thread while a "stopped" message box is shown.
		stopButton.addActionListener(new ActionListener()
											{
												public void actionPerformed(ActionEvent e)
												{
														PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by user");
                            							PecFormManager.getMgr().showStatusMessageBox(true, 1000);
                            							selectAllButton.setEnabled(true);
                            							selectNoneButton.setEnabled(true);
                            							clearErrorsButton.setEnabled(true);
                            							refreshButton.setEnabled(true);

                            							PecFormManager.getMgr().getStatusBar().showStatusIndicator(false);

            							                // The message box shown above is hidden right after
            							                // this call.
            							                thread.stop();
            							                
            											PecFormManager.getMgr().showStatusMessageBox(false);
            											
            											runButton.setEnabled(true);
                            							stopButton.setEnabled(false);
												}
											});

		selectNoneButton.addActionListener(new ActionListener()
											{
												public void actionPerformed(ActionEvent e)
												{
													// selectNone only changes row flags, so the table
													// must be told to repaint.
													selectNone();
													tableModel.fireTableDataChanged();
												}
											});


		selectAllButton.addActionListener(new ActionListener()
											{
												public void actionPerformed(ActionEvent e)
												{
													// Only PLX rows, device rows and their error sub
													// rows alike, are selected; non-PLX rows keep their
													// flag.
													for (int i = 0; i < tableModel.getRowCount(); i++)
													{
														PecGlobalErrorRow row = tableModel.getRow(i);
														if (true == row.isPlxDevice())
														{
															row.setRowSelected(true);
														}
													}

													tableModel.fireTableDataChanged();
												}
											});

		clearErrorsButton.addActionListener(new ActionListener()
											{
												// For each selected PLX row, writes its error
												// registers to clear them, then deselects all rows
												// and rescans without popups.
												public void actionPerformed(ActionEvent e)
												{
													// Reused for each row; it holds the two offsets that
													// this device family clears by writing 0.
													ArrayList<Long> clearByZeroRegisters = new ArrayList();
													
													for (int i = 0; i < tableModel.getRowCount(); i++)
													{
														
														PecGlobalErrorRow row = tableModel.getRow(i);
														
														// The proxy and clear-by-zero list are built for
														// every row, including rows skipped just below.
														PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDevice(row.getRowDevKey().getFullUserName());
														
														// Emptied first so the list holds only the current
														// row's family offsets.
														clearByZeroRegisters.clear();
														
														
														// A few registers need to be set to 0 to clear
														long dllpRegOffset = thread.getDllpErrReg(proxy.getKey().getDeviceFamily());
														long tlpRegOffset  = thread.getTlpErrReg(proxy.getKey().getDeviceFamily());
														
														clearByZeroRegisters.add(dllpRegOffset);
														clearByZeroRegisters.add(tlpRegOffset);
														
														// Only selected PLX rows are cleared
														if ((null != row.isRowSelected() && false == row.isRowSelected()) || false == row.isPlxDevice())
														{
															// isRowSelected returns a Boolean: a null flag
															// counts as selected, and only an explicit false
															// skips the row.
															continue;
														}
														
														// Is it an error row 
														if (true == row.isErrorRow())
														{
															// Non-PLX rows were skipped above, so this always
															// picks plxErrors.
															TreeMap<Long, GlobalErrorData> errors = (true == row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());
															
															if (null != errors)
															{
																// Get the particular error that needs to be cleared
																GlobalErrorData errData = errors.get(row.getErrorOffset());
																
																// The error row's own offset is the key into the
																// device's map, so only that one register is
																// written.
																clearErrors(proxy, errData, clearByZeroRegisters);
															}
														}
														else
														{
															// Row is a device row; when expanded its errors are cleared through its sub rows
															if (row.getRowExpansionState() != RowExpansionState.EXPANDED)
															{
																// Not expanded. So read the errors here
																TreeMap<Long, GlobalErrorData> errors = (true == row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());
																if (null != errors)
																{
																	// Each error of the collapsed device is cleared in
																	// ascending offset order, since TreeMap keys iterate
																	// sorted.
																	Iterator<Long> iter = errors.keySet().iterator();
																	while (iter.hasNext())
																	{
																		Long key = iter.next();
																		GlobalErrorData errData = errors.get(key);
																		
																		clearErrors(proxy, errData, clearByZeroRegisters);
																	}
																}
															}
														}
													}
													
													// After clicking clear errors - ensure no devices/rows are selected
													selectNone();
													
													// Set flag to disable popups for just one iteration
													boolean disablePopupStatus = thread.isDisablePopup();
													// The previous popup setting is saved and put back
													// after the rescan, so the checkbox choice survives.
													thread.setDisablePopup(true);
													refreshForm();
													thread.setDisablePopup(disablePopupStatus);
												}
											});

	}
	

	/**
	 * Last combo choice; refreshForm passes it to showData so rescans keep the same filter.
	 */
	boolean showAll = false; 

	/**
	 * Snapshot from the thread mapping device key to (register offset to error data) for non-PLX
	 * devices; replaced on each showData.
	 */
	TreeMap <PdeDeviceKey, TreeMap<Long, GlobalErrorData>> nonPlxErrors;   
	/**
	 * The same snapshot for PLX devices; handleUserSpecifiedErrors also refreshes it after a
	 * single-device scan.
	 */
	TreeMap <PdeDeviceKey, TreeMap<Long, GlobalErrorData>> plxErrors;   

	/**
	 * Table index of the device row whose add/remove dialog was last opened;
	 * handleUserSpecifiedErrors fetches its device row from here.
	 */
	int addRegisterRowIndex = 0;
	
	/**
	 * Assigned in the constructor from the fixed offsets array.
	 */
	public List<Long> DEFAULT_ERROR_OFFSETS_LIST;
	
	
	/**
	 * Created on first use by handleAddRemoveRows and reused afterwards.
	 */
	PecErrorMonAddRegisterForm addRegisterForm;

	/**
	 * Handler for the callback from the add register form. 
	 * This will add the given registers to the list of user specified offsets and scan for errors .
	 */
    public void handleUserSpecifiedErrors(String fullusername, Object[] offsets) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Offsets arrive as hex strings; each is read once from the device and kept only if that
		// read succeeds.
		PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDevice(fullusername);
		
		ArrayList<Long> tmpOffsetsList = new ArrayList();
		
		for (int i = 0; i < offsets.length; i++)
		{
			// Parsed in base 16, for example "1F0" becomes 496; a non-hex string throws
			// NumberFormatException out of the method.
			long actualoffset = Long.parseLong((String)offsets[i], 16);
			
			try {
				// Read the register
				// if it fails dont add the offset
				proxy.readMmapRegisterDirect(actualoffset);
			}
			catch (Exception e) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : Failed to add offset 0x"+Long.toHexString(actualoffset).toUpperCase(), e);
				// A failed offset is logged and dropped, and the remaining offsets are still
				// tried.
				continue;
			}
			
			tmpOffsetsList.add(actualoffset);
		}
		
		
		// put replaces the device's previous entry, so offsets is the device's full new list, not
		// an addition to it.
		Long[] updatedOffsetsList = tmpOffsetsList.toArray(new Long[tmpOffsetsList.size()]);
		
		// Add to the list of user specified errors
		thread.getUserSpecifiedOffsets().put(fullusername, updatedOffsetsList);

		// Read the newly added offsets from the given device 
		thread.scanDevice(proxy);
		
		
		// Fresh snapshots taken after the single-device scan.
		plxErrors = thread.getLatestPlxErrors();
		nonPlxErrors = thread.getLatestNonPlxErrors();
		
		// The device row that opened the dialog; only the PLX map is consulted for it.
		PecGlobalErrorRow row = tableModel.getRow(addRegisterRowIndex);
		TreeMap<Long, GlobalErrorData> errors = plxErrors.get(row.getRowDevKey()) ; 

		if (null == errors)
		{
			// A device with no PLX errors leaves the table and the saved settings unchanged.
			return;
		}

		// If already expanded add missing rows to fix up
		if (row.getRowExpansionState() == RowExpansionState.EXPANDED)
		{
			// Maps the offset of each kept sub row to its table index, so values can be updated in
			// place below.
			TreeMap <Long, Integer> rowIndexOffsetMap = new TreeMap();
			
			int i = addRegisterRowIndex + 1;
			// The bound is recomputed on each pass because every removal lowers getNumSubRows.
			while (i < addRegisterRowIndex + 1 + row.getNumSubRows())
			{
				PecGlobalErrorRow tmpRow = tableModel.getRow(i);
				
				if (false == errors.containsKey(tmpRow.getErrorOffset()))
				{
					// After a removal the next row shifts into index i, so i is not advanced.
					tableModel.removeRow(i);
					// Reduce the row sub count
					row.setNumSubRows(row.getNumSubRows() - 1);
				}
				else
				{
					rowIndexOffsetMap.put(tmpRow.getErrorOffset(), i);
					i++;
				}
			}
			
			tableModel.fireTableDataChanged();

			// i have to insert sub rows 
			int lastIndex = addRegisterRowIndex + row.getNumSubRows() + 1;
			for (Long key : errors.keySet())
			{
				GlobalErrorData errData = errors.get(key);
				
				// If we have it already update else insert
				if (rowIndexOffsetMap.containsKey(errData.getErrorRegister()))
				{
					int rIndex = rowIndexOffsetMap.get(errData.getErrorRegister());
					PecGlobalErrorRow tmpRow = tableModel.getRow(rIndex);
					// The value is shown as 8 lowercase hex digits, for example 0x1F becomes
					// 0000001f.
					tmpRow.setErrorRegValue(String.format("%08x", errData.getErrorData()));
				}
				else
				{
					// New rows are error rows of the device's type and inherit the device row's
					// selection.
					PecGlobalErrorRow insertRow = new PecGlobalErrorRow(true, row.isPlxDevice());
					insertRow.setRowDevKey(row.getRowDevKey());
					insertRow.createErrorCells(errData, row.isRowSelected());
					tableModel.addRow(lastIndex++, insertRow);
					Constants.LOGGER.info("--------------------> ADDING ROW "+row + "  at " +lastIndex);
				}
			}
			
			tableModel.fireTableDataChanged();
		}

		// Add to the number of element in the row
		row.setNumSubRows(errors.size());
		// Save the offsets in the application settings
		PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.UserSpecifiedErrors, thread.getUserSpecifiedOffsets());
		
	}

    /**
     * Remove the specified register from the user specified list. 
     * If expanded it will be deleted on next refresh.
     */
	public void removeUserSpecifiedRegister (String fullusername, long offset)
	{
		// Copies the stored array into a resizable list, since the list from Arrays.asList is
		// fixed-size.
		List<Long> offsetList = Arrays.asList(thread.getUserSpecifiedOffsets().get(fullusername));
		// Remove if already exists else nothing
		
		List<Long> newOffsetList = new ArrayList();
		newOffsetList.addAll(offsetList);
		
		if (newOffsetList.contains(offset))
		{
			// The Long cast selects remove(Object); without it, remove(int) would treat the offset
			// as an index, for example offset 5 would remove the sixth entry.
			newOffsetList.remove((Long)offset);
		}
		
		// The shortened list replaces the device's entry and is saved to application settings;
		// refreshForm then rebuilds the table without the removed register.
		thread.getUserSpecifiedOffsets().put(fullusername, newOffsetList.toArray(new Long[0]));
		PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.UserSpecifiedErrors, thread.getUserSpecifiedOffsets());
		
		refreshForm();
	}

	/**
	 * Clears the flag on every row; callers fire the table change themselves.
	 */
	private void selectNone() {
		
		for (int i = 0; i < tableModel.getRowCount(); i++)
		{
			tableModel.getRow(i);
		    tableModel.getRow(i).setRowSelected(false);
		}
	}
	
    /**
     * Scan for errors and refresh the table. 
     */
    public void refreshForm()
    {
        // Status-bar notifications are marked viewed before the scan starts.
        PecFormManager.getMgr().getStatusBar().markAsViewed();

        // This needs to be called only once - so call here 
        try
        {
        	Constants.LOGGER.info("STARTING SCAN FOR ERRORS.....................");
            // Full system scan; an IOException is logged and the table is still rebuilt from the
            // results the thread holds.
            thread.scanSystemForErrors();
        }
        catch (IOException ioe)
        {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Scan for errors failed...", ioe);
        }

        // Uses the stored filter, so a refresh keeps the combo's choice.
        showData(showAll);
    }

	/**
	 * Insert the rows that show the errors under a device row here. 
	 * @param row This represents a device row
	 */
	public void showErrorRows(PecGlobalErrorRow row)
	{
		// Returns when the device has no entry in either map.
		if (!plxErrors.containsKey(row.getRowDevKey()) && !nonPlxErrors.containsKey(row.getRowDevKey())) 
		{
			return;
		}

		TreeMap<Long, GlobalErrorData> errors = (true == row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());

		if (null == errors)
		{
			return;
		}

		// Records how many sub rows follow, so handleUserSpecifiedErrors can later walk exactly
		// that range.
		row.setNumSubRows(errors.size());

		// Rows go directly below the device row in ascending offset order, for example a device at
		// index 3 with two errors gets rows at 4 and 5.
		int index = 1;
		int insertionIndex = tableModel.getRowIndex(row);
		
		for (Long key : errors.keySet())
		{
			GlobalErrorData errData = errors.get(key);
			
			PecGlobalErrorRow insertRow = new PecGlobalErrorRow(true, row.isPlxDevice());
			insertRow.setRowDevKey(row.getRowDevKey());
			
			// A null selection on the device row counts as unselected here.
			boolean select = (null != row.isRowSelected()) ? row.isRowSelected() : false;
			insertRow.createErrorCells(errData, select);
			
			tableModel.addRow(insertionIndex+(index++), insertRow);
			
		}
	}

    /**
     * Show contents from hashmap to the table. 
     */
    public void showData(boolean showAll)
    {
    	// Nothing is shown before the thread reference is set.
    	if (null == thread) return;

    	while (thread.writingData) { /* Busy wait until the scan is done and results coped */ };

    	// Once the thread's writingData flag drops, the current maps and run time are taken, and
    	// the thread is told its errors were viewed and has no new fatal ones.
    	nonPlxErrors = thread.getLatestNonPlxErrors();
    	plxErrors = thread.getLatestPlxErrors();
    	timeLabel.setText(thread.getLatestRunTime());
        thread.setHasNewFatalErrors(false);
        thread.setErrorViewed(true);
        
        // Rebuilt from scratch with device rows only, so error sub rows inserted earlier
        // disappear.
        tableModel.clearRows();

        boolean isErrorRow = false;
        boolean isPlxDevice = true;

        Iterator i;
        // PLX devices come first in key order; non-PLX devices follow only when showAll is set.
        i = plxErrors.keySet().iterator();

        while (i.hasNext() == true ) 
        {   
            PdeDeviceKey key = (PdeDeviceKey) i.next();
            PecGlobalErrorRow row = new PecGlobalErrorRow(isErrorRow, isPlxDevice);
            row.setRowDevKey(key);
            row.createDeviceCells();
    		tableModel.addRow(row);
        }
        
        if (showAll)
        {
            isPlxDevice = false;
        	i = nonPlxErrors.keySet().iterator();

            while (i.hasNext() == true ) 
            {   
                PdeDeviceKey key = (PdeDeviceKey) i.next();
                PecGlobalErrorRow row = new PecGlobalErrorRow(isErrorRow, isPlxDevice);
                row.setRowDevKey(key);
                row.createDeviceCells();
        		tableModel.addRow(row);
            }
        	
        }
    }

	/**
	 * Opens a new add/remove register dailog for the given row in the table. 
	 */
	public void handleAddRemoveRows(PecGlobalErrorRow row)
	{
		
		// Recorded for the dialog's later callback to handleUserSpecifiedErrors.
		addRegisterRowIndex = tableModel.getRowIndex(row);
		
		// show the form again with the updated data
		String fullusername = row.getRowDevKey().getFullUserName();
		// Devices without user offsets get an empty array.
		Long[] errorOffsets = new Long[0];
		if ( thread.getUserSpecifiedOffsets().containsKey(fullusername))
		{
			errorOffsets = thread.getUserSpecifiedOffsets().get(fullusername);
		}
		
		// One dialog is created and reused; each call reloads it with this device's name and
		// offsets.
		if (null == addRegisterForm)
		{
			addRegisterForm = new PecErrorMonAddRegisterForm(this);
		}

		addRegisterForm.setDeviceProperties(fullusername, errorOffsets);

		addRegisterForm.setVisible(true);
		
		// Rescans and rebuilds the table after the dialog is shown.
		refreshForm();
	}

    /**
     * Clears one error by writing its register, either with 0 or with the error value read.
     */
    private void clearErrors(PdeDeviceProxy proxy, GlobalErrorData errData, ArrayList<Long> clearByZeroRegisters) {
		
        // if it is one of the register that needs to be set to 0 then do so
        Long regOffset = errData.getErrorRegister() & 0xFFFL;
        
		try
		{
			// The mask keeps the low 12 bits, for example 0x1A0F8 gives 0x0F8, and that value is
			// compared with the family's two offsets: a match is cleared by writing 0, any other
			// register by writing back the error value that was read.
			if (clearByZeroRegisters.contains(regOffset))
			{
				proxy.writeMmapRegister(errData.getErrorRegister(), 0L);
			}
			else
			{
				proxy.writeMmapRegister(errData.getErrorRegister(), errData.getErrorData());
			}
		}
		catch (RemoteException re)
		{
			// Failures are only logged, so Clear Error(s) goes on with the remaining errors.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, re);
		}
		catch (DeviceProxyException dpe)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
		}
	}
}
