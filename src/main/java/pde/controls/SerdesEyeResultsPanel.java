/*
 * A Swing panel that shows a SerDes eye-pattern run: a run-parameter table and a lane-result table
 * stacked on the left of a split pane, and a JFreeChart line chart on the right. Selecting a lane
 * row reads that lane's number and eye width, rebuilds the parent's shared XYSeries as a
 * diamond-shaped mask and passes it to drawGraph. drawGraph replaces the chart's series and
 * annotation, and at link speed 1 it also draws fixed marker lines. Saving, the link speed and the
 * shared series all come from the parent, and they only take effect when the parent is one of two
 * eye-pattern control types.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.LaneResultTableModel;
import pde.controls.model.RunParamsTableModel;
import pde.controls.model.XTableColumnModel;

public class SerdesEyeResultsPanel extends JPanel {
	
	long XUpperBound = 128, YUpperBound = 256;
	
	private JButton saveButton = new JButton("Save waveform");
	private JPanel buttonPanel = new JPanel();
	
	private JPanel resultsPanel = new JPanel(); // Left hand side panel in pattern panel
	private JPanel graphPanel = new JPanel();
	private RunParamsTableModel runParamsTableModel = new RunParamsTableModel();
	private JTable runParamsTable = new JTable(runParamsTableModel);
	private JScrollPane runParamsScrollPane = new JScrollPane();
	private LaneResultTableModel laneResultTableModel = new LaneResultTableModel();
	/**
	 * Installed on laneResultTable by initializeLaneResultTable; setLaneResultColumnVisible casts
	 * the table's column model back to this type, so that install must stay.
	 */
	private XTableColumnModel laneResultColumnModel = new XTableColumnModel();
	private JTable laneResultTable = new JTable(laneResultTableModel);
	private JScrollPane laneResultScrollPane = new JScrollPane();
	/**
	 * Every lane column, in model order, kept so a column can still be found by index for renaming
	 * or showing again after it has been hidden.
	 */
	private ArrayList<TableColumn> laneResultColumns = new ArrayList<TableColumn>();
	
	private ChartPanel serdesPanel;
	private JFreeChart serdesChart;
	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	
	/**
	 * Owner of this panel; the save action, link speed and plotted series are read from it only
	 * when it is PecSerDesEyePatternControl or PecSiriusSerDesEyePatternControl.
	 */
	private PecUserFormControl parent;
	
	/**
	 * Bound to the chart in initializeGraph; drawGraph and resetGraph change its series in place
	 * and the chart redraws from it.
	 */
	private XYSeriesCollection dataset = new XYSeriesCollection();
	
	public SerdesEyeResultsPanel(PecUserFormControl parentControl) {
		parent = parentControl;
		
        // Initialize components and layout components
        initComponents();
        
        // Add action listeners to components
        addActionListeners();
        
        // Assemble graph button panel
        buttonPanel.add(saveButton);
        
        // Assemble graph panel
		graphPanel.setLayout(new BorderLayout());
		// serdesPanel is created inside initComponents, so that call must come before this line or
		// a null component would be added.
		graphPanel.add(serdesPanel, BorderLayout.CENTER);
		graphPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Assemble serdes eye pattern results panel
        this.setLayout(new BorderLayout());
        // Zero rows and one column lets any number of rows stack vertically, so the two table
        // scroll panes share the left side's height equally.
        resultsPanel.setLayout(new GridLayout(0, 1));
        resultsPanel.add(runParamsScrollPane);
        resultsPanel.add(laneResultScrollPane);
        
    	// Results on the left, graph on the right
		splitPane.add(resultsPanel, "left");
		// The strings "left" and "right" are the values of JSplitPane.LEFT and JSplitPane.RIGHT,
		// which pick each side of the split.
		splitPane.add(graphPanel, "right");
        
        this.add(splitPane, BorderLayout.CENTER);
	}
	
	private void addActionListeners() {
		this.saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any other parent type makes the button do nothing.
				if (parent instanceof PecSerDesEyePatternControl) {
					((PecSerDesEyePatternControl) parent).saveWaveForm();
				} else if (parent instanceof PecSiriusSerDesEyePatternControl) {
					((PecSiriusSerDesEyePatternControl) parent).saveWaveForm();
				}
			}
		});
		
		// Add a selection listener to laneResultTable
        // Selecting a row on Lane Result table plots the eye
        // for the corresponding lane in the graph
		ListSelectionModel lsm = laneResultTable.getSelectionModel();

		lsm.addListSelectionListener(new ListSelectionListener() {
	        public void valueChanged(ListSelectionEvent e) {
	            // Skips the interim events fired while a selection is still changing, so the graph
	            // is redrawn once per settled selection.
	            if (e.getValueIsAdjusting()) {
	                return;
	            }

	            ListSelectionModel rowSM = (ListSelectionModel) e.getSource();
	            // Single selection mode is set on this table, so the minimum index is the one
	            // selected row, or -1 when the selection is cleared.
	            int selectedIndex = rowSM.getMinSelectionIndex();
	            
	        	if (selectedIndex >= 0) {
	        		// Converts the view row to a model row so the right lane is read even when the
	        		// view order differs from the model.
	        		selectedIndex = laneResultTable.convertRowIndexToModel(selectedIndex);
	        		
	                // Column 1 holds the eye width as a String; text that is not numeric makes
	                // parseDouble throw, and then no graph is drawn.
	                double eyeWidth = Double.parseDouble((String) laneResultTableModel.getValueAt(selectedIndex, 1));
	                String laneNo = (String) laneResultTableModel.getValueAt(selectedIndex, 0);
	                
	                // The series belongs to the parent, so rebuilding it here also replaces the
	                // parent's data.
	                XYSeries dataList = getDataList();
	                // create/recreate a mask for every value selected from the laneResultsTable
            		
            		dataList.clear();
                    // Five points, with the first repeated at the end, outline a diamond of height
                    // 2 centred on the origin; an eye width of 200 gives (-100,0), (0,1), (100,0),
                    // (0,-1), (-100,0).
                    dataList.add(-eyeWidth/2, 0);
                    dataList.add(0, 1);
                    dataList.add(eyeWidth/2, 0);
                    dataList.add(0, -1);
                    dataList.add(-eyeWidth/2, 0);
                    
            		// The cast to long drops the fraction, so a width of 123.9 is shown as 123.
            		drawGraph(dataList, ("Lane= " + laneNo + ", Eye width(picosecs)= " + (long) eyeWidth));
	        	}
	        }
		});		
	}
	
	/** Invoked from the constructor to initialize components 
	 */
	private void initComponents() {
		// Save button
		this.saveButton.setBackground(UIConstants.AZURE);
		
		this.buttonPanel.setBackground(Color.WHITE);
		this.buttonPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		// Run params table
		this.initializeRunParamsTable();
		
		// Lane results table
		this.initializeLaneResultTable();
		
		// SerDes Eye Waveform
		this.initializeGraph();
		// initializeGraph has just set serdesChart, which the ChartPanel wraps; the two calls must
		// stay in this order.
		this.serdesPanel = new ChartPanel(this.serdesChart);

		// Assemble the left and right panels for the split
		this.splitPane.setDividerSize(2);
		// Gives the tables on the left an initial width of 350 pixels.
		this.splitPane.setDividerLocation(350);
		Border border = BorderFactory.createLineBorder(Color.GRAY);
		this.splitPane.setBorder(BorderFactory.createTitledBorder(border, "Run Result", 
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, UIConstants.TABLE_HEADER_FONT)); 
	}
	
	/** initialize the run parameters table
	 */
	private void initializeRunParamsTable() {
		this.runParamsScrollPane.getViewport().setBackground(Color.WHITE);
		this.runParamsScrollPane.setViewportView(this.runParamsTable);
		this.runParamsTable.setRowHeight(20);
		this.runParamsTable.getTableHeader().setBackground(UIConstants.IVORY);
		this.runParamsTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		// The run-parameter table is for display only, so rows cannot be selected.
		this.runParamsTable.setRowSelectionAllowed(false);
	     
		TableColumn column = null;
		for (int col=0; col<this.runParamsTableModel.getColumnCount(); col++) {
          column = this.runParamsTable.getColumnModel().getColumn(col);
          // Every cell gets a new opaque ivory label prefixed by a space, so the selection and
          // focus flags are ignored and each row looks the same; a null cell value would throw at
          // toString.
          column.setCellRenderer(new TableCellRenderer() {
        	  public Component getTableCellRendererComponent(
        			  final JTable table, final Object value, final boolean isSelected,
        			  final boolean hasFocus, final int row, final int column)
        	  {
        		  final JLabel label = new JLabel(" " + value.toString());
        		  label.setBackground(UIConstants.IVORY);
        		  label.setOpaque(true);
        		  return label;
        	  }
          });
		}
		this.runParamsTable.setGridColor(UIConstants.LIGHT_BLUE);
	}
	
	/** Initialize the lane result table
	 */
	private void initializeLaneResultTable() {
		this.laneResultScrollPane.getViewport().setBackground(Color.WHITE);
		this.laneResultScrollPane.setViewportView(this.laneResultTable);
		// The column model is set first so that createDefaultColumnsFromModel fills the
		// XTableColumnModel rather than the table's default model.
		this.laneResultTable.setColumnModel(this.laneResultColumnModel);
		this.laneResultTable.createDefaultColumnsFromModel();
		this.laneResultTable.setRowHeight(20);
		this.laneResultTable.getTableHeader().setBackground(UIConstants.DIM_GRAY);
		this.laneResultTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		this.laneResultTable.getTableHeader().setForeground(Color.WHITE);
		
		TableColumn column = null;
		for (int col=0; col<this.laneResultTableModel.getColumnCount(); col++) {
			column = this.laneResultTable.getColumnModel().getColumn(col);
			// Add column to local arraylist to toggle visibility later
			this.laneResultColumns.add(column);
			
          // Preferred widths are 50 for column 0, 100 for column 1, 150 for column 2 and 50 for
          // every later column.
          switch (col) {
			case 0:	column.setPreferredWidth(50);
			break;
			case 1:	column.setPreferredWidth(100);
			break;
			case 2: column.setPreferredWidth(150);
			break;
			default: column.setPreferredWidth(50);
			break;
		}
		}
		
		// Change selection color for jtable
		this.laneResultTable.setSelectionBackground(new Color(255, 160, 122));
		
		// allow only one row on the table to be selected at a time
		this.laneResultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/**
	 * Builds a line chart bound to dataset, with a legend and no tooltips or URLs. It then
	 * restyles the title and axis labels, draws black zero baselines on both axes, so the eye mask
	 * is centred on a cross, and sets a white background.
	 */
	public void initializeGraph() {
		this.serdesChart = ChartFactory.createXYLineChart(
                "SerDes Eye Width", // chart title
                "Picoseconds", // x axis label
                "", // y axis label
                this.dataset, // data
                PlotOrientation.VERTICAL,
                true, // include legend
                false, // tooltips
                false // urls
            );
		
		// Replaces the plain title made by the factory so that the graph title font and blue paint
		// can be applied.
		TextTitle plotTitle = new TextTitle("SerDes Eye Width", UIConstants.GRAPH_TITLE_FONT);
		plotTitle.setPaint(Color.BLUE);
		this.serdesChart.setTitle(plotTitle);
		
		// Set graph axis label font
		Font axisLabelFont = UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT;
		
		ValueAxis rangeAxis = this.serdesChart.getXYPlot().getRangeAxis();
		rangeAxis.setLabelFont(axisLabelFont);
		rangeAxis.setLabelPaint(Color.RED);
		
        ValueAxis domainAxis = this.serdesChart.getXYPlot().getDomainAxis();
        domainAxis.setLabelFont(axisLabelFont);
        domainAxis.setLabelPaint(Color.RED);
        
        XYPlot plot = this.serdesChart.getXYPlot();
        plot.setDomainZeroBaselinePaint(Color.BLACK);
        plot.setDomainZeroBaselineVisible(true);
        plot.setRangeZeroBaselinePaint(Color.BLACK);
        plot.setRangeZeroBaselineVisible(true);
        plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
        plot.setRangeGridlinePaint(UIConstants.DIM_GRAY);
        plot.setBackgroundPaint(Color.WHITE);
	}
	
	public RunParamsTableModel getRunParamsTableModel() {
		return this.runParamsTableModel;
	}
	
	public LaneResultTableModel getLaneResultTableModel() {
		return this.laneResultTableModel;
	}
	
	public JTable getLaneResultTable() {
		return this.laneResultTable;
	}
	
	public void setPlotColor(Color color) {
		XYPlot plot = this.serdesChart.getXYPlot();
		plot.getRenderer().setPaint(color);
	}
	
	public void saveButtonEnabled(boolean enabled) {
		this.saveButton.setEnabled(enabled);
	}
	
	/**
	 * JPanel.setEnabled does not pass the flag down, so the chart and save button inside keep
	 * their own enabled state.
	 */
	public void graphPanelEnabled(boolean enabled) {
		graphPanel.setEnabled(enabled);
	}
	
	public void drawGraph(XYSeries data, String displayMsg) {
	    // Clears the previous lane's mask and marker before the new ones are added.
	    this.dataset.removeAllSeries();
	    // The third point of the eye mask is at half the eye width
	    double eyewidth = data.getDataItem(2).getXValue();
	    
	    // Removes the previous message so annotations do not pile up across selections.
	    this.serdesChart.getXYPlot().clearAnnotations();
	    
        TextTitle msgTitle = new TextTitle(displayMsg);
        
        // Add the message as a text annotation on the plot
        XYTextAnnotation text;
        // Annotation coordinates are in data units; an eye width of zero means no series is
        // plotted, so the text is placed at a different point.
        if (eyewidth != 0) {
	        text = new XYTextAnnotation(displayMsg, 0.5, 0.6);
        } else {
        	text = new XYTextAnnotation(displayMsg, 0.25, 0.4);
        }
        
        text.setFont(annotationFont);
        text.setPaint(Color.BLUE);
        // Painting the text background in the plot colour hides the grid lines behind the message.
        text.setBackgroundPaint(this.serdesChart.getXYPlot().getBackgroundPaint());
        this.serdesChart.getXYPlot().addAnnotation(text);
        
        if (eyewidth != 0) {
        	this.dataset.addSeries(data);
        	
        	// At link speed 1 a second series draws two vertical lines from y=1 to y=-1, at x=80
        	// and x=-80, for comparison with the eye.
        	if (getLinkSpeed() == 1) {
            	XYSeries gen1Marker = new XYSeries("GEN1 eye mask");
            	gen1Marker.add(80, 1);
            	gen1Marker.add(80, -1);
            	// A null y value breaks the line between the two mask bounds
        		gen1Marker.add(new XYDataItem(0, null));
            	gen1Marker.add(-80, 1);
        		gen1Marker.add(-80, -1);
            	
            	this.dataset.addSeries(gen1Marker);
            }
        } 
        
        Constants.LOGGER.fine("--> drawing graph....");
        
        // createXYLineChart supplies an XYLineAndShapeRenderer, which makes this cast hold; series
        // 0 is the lane mask and series 1 the GEN1 marker.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) this.serdesChart.getXYPlot().getRenderer();
        renderer.setSeriesPaint(0, Color.RED);
        
        // The plot holds two series only when the GEN1 marker was added above.
        if (this.serdesChart.getXYPlot().getSeriesCount() > 1) {
        	renderer.setSeriesPaint(1, UIConstants.DARK_KHAKI);
        }
        
        // The loop runs up to the renderer's pass count, which is 2 for XYLineAndShapeRenderer, so
        // series 0 and 1, the most this method adds, both get hollow shapes drawn at each point.
        for (int i = 0; i < renderer.getPassCount(); i++) {
        	renderer.setSeriesShapesFilled(i, false);
        	renderer.setSeriesShapesVisible(i, true);
        }
        
        // Only the second legend item, the GEN1 mask, is kept; the lane series never appears in
        // the legend, and with one series or none the legend is empty.
        LegendItemCollection lic = this.serdesChart.getXYPlot().getLegendItems();
        LegendItemCollection flic = new LegendItemCollection();
        
        if (lic.getItemCount() > 1) {
        	flic.add(lic.get(1));
        }
        
        this.serdesChart.getXYPlot().setFixedLegendItems(flic);
        // Forces the chart panel to repaint with the new series and annotation.
        this.serdesChart.fireChartChanged();
        Constants.LOGGER.fine("--> drawing graph done....");
	}
	
	public void resetGraph() {
		// Returns without changes if the chart, plot or annotation list is missing; otherwise
		// clears the message and every series, which leaves an empty chart.
		if (this.serdesChart == null ||
			this.serdesChart.getXYPlot() == null ||
			this.serdesChart.getXYPlot().getAnnotations() == null) {
			return;
		}
		
		this.serdesChart.getXYPlot().clearAnnotations();
		
		if (this.dataset != null) {
			this.dataset.removeAllSeries();
		}
		
		this.serdesChart.fireChartChanged();
	}
	
	private Font annotationFont = UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT;
	
	/**
	 * Returns -1 for any other parent type, and drawGraph then never adds the GEN1 marker.
	 */
	private int getLinkSpeed() {
		if (parent instanceof PecSerDesEyePatternControl) {
			return ((PecSerDesEyePatternControl) parent).linkSpeed;
		} else if (parent instanceof PecSiriusSerDesEyePatternControl) {
			return ((PecSiriusSerDesEyePatternControl) parent).linkSpeed;
		}
		
		return -1;
	}
	
	/**
	 * Hands back the parent's own series, so changes made here are seen by the parent; returns
	 * null for any other parent type.
	 */
	private XYSeries getDataList() {
		if (parent instanceof PecSerDesEyePatternControl) {
			return ((PecSerDesEyePatternControl) parent).dataList;
		} else if (parent instanceof PecSiriusSerDesEyePatternControl) {
			return ((PecSiriusSerDesEyePatternControl) parent).dataList;
		}
		
		return null;
	}
	
	/** Set the selected row on the laneResultTable */
	public void setSelectedRow(int selectedRow) {
		// Negative rows and an empty model are ignored. changeSelection without toggle or extend
		// clears the old selection and selects the row, which fires the listener that draws that
		// lane's graph.
		if ((selectedRow >= 0) && (this.laneResultTableModel.getRowCount() > 0)) {
			this.laneResultTable.changeSelection(selectedRow, 0, false, false);
			this.laneResultTable.addRowSelectionInterval(selectedRow, selectedRow);
		}
	}
	
	public void setLaneResultsHeaderString(int colNum, String colName) {
		// colNum is a model column index, because laneResultColumns was filled in model order;
		// this holds even for hidden columns.
		TableColumn column = this.laneResultColumns.get(colNum);
		column.setHeaderValue(colName);
	}
	
	public void setLaneResultColumnVisible(int colNum, boolean visible) {
		// The cast holds because initializeLaneResultTable installed laneResultColumnModel as this
		// table's column model.
		XTableColumnModel colModel = (XTableColumnModel) this.laneResultTable.getColumnModel();
		TableColumn column = this.laneResultColumns.get(colNum);
		colModel.setColumnVisible(column, visible);
	}
}
