/*
 * Displays a SerDes eye measurement in a JFreeChart panel, either as a scatter of points coloured
 * by their share of the largest error, or as a heat map of error gradients between neighbouring
 * grid cells. The owning eye form supplies the data, the link speed and the eye delays that scale
 * the x axis. It gets back the maximum error and which view is shown. initializeGraph builds the
 * chart and keeps its legend aside; each draw method installs its own renderer and dataset on the
 * same plot, and the toggle button empties the plot before drawing the other view. recreateChart
 * and resetGraph run their work on the Swing event thread and wait for it.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.StandardGradientPaintTransformer;

import pde.Constants;
import pde.UIConstants;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/**
 * Class to handle DRACO chart panel.
 *
 */
public class DracoChartPanel extends JPanel {
	/**
	 * YUpperBound is the vertical span of the scatter data. Half of it, 128 here, becomes the y
	 * value drawn at zero.
	 */
	long XUpperBound=128,YUpperBound = 256;

	private JButton saveButton = new JButton("Save waveform");
	private JButton plotTypeButton = new JButton("Toggle Plot Type");
	private JPanel buttonPanel = new JPanel();
	private JPanel resultsPanel = new JPanel();
	private JPanel graphPanel = new JPanel();
	/**
	 * Shows serdesChart; recreateChart replaces that chart object and hands the new one to this
	 * same panel.
	 */
	private ChartPanel serdesPanel;
	private JFreeChart serdesChart;
	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	/**
	 * State shared with the owning form: the draw methods read its data lists, link speed, eye
	 * delays and calibration flag, and write its maxError and isGradientPlot.
	 */
	private PecScoutSerdesEyeForm parent;

	/**
	 * Construct the Draco chart panel.
	 * 
	 * @param parentControl
	 *            the parent object
	 */
	public DracoChartPanel(PecUserFormControl parentControl) {
		// The cast throws ClassCastException for any other control type, so this panel works only
		// with a scout SerDes eye form.
		this.parent = (PecScoutSerdesEyeForm) parentControl;
		initComponents();
		addActionListeners();
		buttonPanel.add(this.saveButton);

		if (parent instanceof PecScoutSerdesEyeForm) {
			buttonPanel.add(this.plotTypeButton);
		}

		graphPanel.setLayout(new BorderLayout());
		// serdesPanel is created inside initComponents, so that call has to come first.
		graphPanel.add(this.serdesPanel, BorderLayout.CENTER);
		graphPanel.add(buttonPanel, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		resultsPanel.setLayout(new GridLayout(0, 1));
		add(graphPanel, BorderLayout.CENTER);

	}

	private void addActionListeners() {
		this.saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				parent.saveWaveForm();
			}
		});
		
			// Each draw method records its own view in isGradientPlot, so testing it here picks
			// the other view, and successive clicks alternate between scatter and heat map.
			this.plotTypeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The plot is emptied first so the renderer, dataset and dim gray background
					// of one view do not stay under the other.
					serdesChart.getXYPlot().setBackgroundPaint(Color.WHITE);
					serdesChart.getXYPlot().clearAnnotations();
					serdesChart.getXYPlot().setRenderer(null);
					serdesChart.getXYPlot().setDataset(null);
					// This also removes the legend or the heat-map scale bar; drawScoutGraph adds
					// the stored legend back and the gradient view adds a new scale.
					serdesChart.clearSubtitles();
					
					if(parent.isGradientPlot) {
						drawScoutGraph(parent.dataList, "");
					} else {
						drawScoutGradientGraph(parent.gradientDataList, "");
					}
				}
			});
			
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		this.saveButton.setBackground(UIConstants.AZURE);
		this.plotTypeButton.setBackground(UIConstants.AZURE);
		this.buttonPanel.setBackground(Color.WHITE);
		this.buttonPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		// initializeGraph has to run before the ChartPanel is built, because it creates
		// serdesChart.
		initializeGraph();
        serdesPanel = new ChartPanel(serdesChart);
		splitPane.setDividerSize(2);
		splitPane.setDividerLocation(300);
		Border border = BorderFactory.createLineBorder(Color.GRAY);
		splitPane.setBorder(BorderFactory.createTitledBorder(border,
				"Run Result", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				UIConstants.TABLE_HEADER_FONT));
	}
	private LegendTitle legendTitle = null;
	/**
	 * Builds a fresh chart with no dataset and a six-band legend. Calling it again, as
	 * recreateChart does, replaces both serdesChart and legendTitle, so the panel must then be
	 * given the new chart.
	 */
	public void initializeGraph() {
				
		// The legend flag is true so that a LegendTitle exists to be captured below.
		serdesChart = ChartFactory.createXYLineChart("SerDes Eye Width", "Picoseconds", "Voltage(mv)", null, PlotOrientation.VERTICAL, true, false, false);

		// changing the title text and its font
		TextTitle plotTitle = new TextTitle("SerDes Eye Width", UIConstants.GRAPH_TITLE_FONT);
		plotTitle.setPaint(Color.BLUE);
		serdesChart.setTitle(plotTitle);
		
		// Graphical setting of X and Y axes.
		final Font axisLabelFont = UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT;
		final ValueAxis rangeAxis = serdesChart.getXYPlot().getRangeAxis();
		rangeAxis.setLabelFont(axisLabelFont);
		rangeAxis.setLabelPaint(Color.RED);

		final ValueAxis domainAxis = serdesChart.getXYPlot().getDomainAxis();
		domainAxis.setLabelFont(axisLabelFont);
		domainAxis.setLabelPaint(Color.RED);

		final XYPlot plot = serdesChart.getXYPlot();
		//Creating Centeral X Axis
	    plot.setDomainZeroBaselinePaint(Color.black);
	    plot.setDomainZeroBaselineVisible(true);
	    //Creating Centeral Y Axis
	    plot.setRangeZeroBaselinePaint(Color.black);
	    plot.setRangeZeroBaselineVisible(true);

	    //Grid Color
	    plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
	    plot.setRangeGridlinePaint(UIConstants.DIM_GRAY);
		// Graph background color of chart.
	    plot.setBackgroundPaint(Color.WHITE);
	    
	    // Fixed legend items replace the per-series entries, so all six error bands are listed,
	    // with the colours drawScoutGraph gives series 0 to 5, even when a band has no points.
	    final LegendItemCollection legend = new LegendItemCollection();
	    
	    legend.add(new LegendItem("No Errors", Color.BLUE));
	    legend.add(new LegendItem("Upto 10% errors", UIConstants.SKY_BLUE));
	    legend.add(new LegendItem("10%-25% of errors", UIConstants.LIME_GREEN));
	    legend.add(new LegendItem("25%-50% errors", UIConstants.GOLD));
	    legend.add(new LegendItem("50%-75% errors", UIConstants.DARK_ORANGE));
	    legend.add(new LegendItem("Over 75% errors", Color.RED));
	    
	    serdesChart.getXYPlot().setFixedLegendItems(legend);
		// The legend object is kept before removal; only the scatter view attaches it again.
		legendTitle = serdesChart.getLegend();
	    serdesChart.removeLegend();
	}
	
	
	/**
	 * Enable or disable the save button.
	 * 
	 * @param enabled
	 *            enabled or disabled
	 */
	public void saveButtonEnabled(boolean enabled) {
		this.saveButton.setEnabled(enabled);
	}
	/**
	 * make the plotType button enabled or disabled
	 * @param enabled
	 */
	public void plotTypeButtonEnabled(boolean enabled) {
		this.plotTypeButton.setEnabled(enabled);
	}

	/**
	 * Enable or disable the graph panel.
	 * 
	 * @param enabled
	 *            enabled or disabled
	 */
	public void graphPanelEnabled(boolean enabled) {
		this.graphPanel.setEnabled(enabled);
	}

	/**
	 * Draw and display the DRACO graph with scout data.
	 * 
	 * @param data
	 *            data to graph
	 * @param msg
	 *            not used
	 */
	public void drawScoutGraph(List data, String msg) {
	 	// The scatter view is marked as shown before any early return, so the next toggle asks for
	 	// the heat map even when nothing was drawn.
	 	parent.isGradientPlot = false;
        final XYSeriesCollection dataset = new XYSeriesCollection( );
        PecScoutSerdesEyeForm parentForm = null;
    	if(this.parent instanceof PecScoutSerdesEyeForm) {
         	parentForm = this.parent;
        	// Null or empty data leaves the chart as it was; the message is not shown during
        	// auto-calibration.
        	if(data==null || data.size() == 0) {
    			if (!parent.isAutoCalibrating) {
    				PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : Serdes Eye", "There is no data to plot!");
    			}
    			return;
    		}
    		PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Drawing scout graph!");
   
            final XYSeries zeroErrorList = new XYSeries("No errors", false);
            final XYSeries lowErrorList1 = new XYSeries("Upto 10% errors", false);
            final XYSeries lowErrorList2 = new XYSeries("10%-25% of errors", false);
            final XYSeries midErrorList1 = new XYSeries("25%-50% errors", false);
            final XYSeries midErrorList2 = new XYSeries("50%-75% errors", false);
            final XYSeries maxErrorList = new XYSeries("Over 75% errors", false);
    		
    		// xFactor stretches the span between the two eye delays to 200 units at link speed 2
    		// and 125 at link speed 3; other speeds keep raw x units. For example, delays 100 and
    		// 300 give diff 200, so xFactor is 1.0 at speed 2 and 0.625 at speed 3.
    		double xFactor=1.0;
    		
            double diff=0.0;
            
            if(getLinkSpeed() == 2) {
            	diff = Math.abs((double)parentForm.eye_delay_270 - parentForm.eye_delay_90);
            	xFactor = 200.0/diff;
            }
            else if(getLinkSpeed() == 3) {

            	diff = Math.abs((double)parentForm.eye_delay_270 - parentForm.eye_delay_90);
            	xFactor = 125.0/diff;
            }

            
        	// The first pass finds the largest error, which each point's error is divided by
        	// below, and the x extent. minX and maxX start at 0, so the extent always includes 0.
        	parentForm.maxError = 0;
            double minX=0;
            double maxX=0;
            
            for(int i=0; i<data.size(); i++) {
            	SerdesPointPair p = (SerdesPointPair)data.get(i);
            	
            	if(parentForm.maxError<p.error) {
            		parentForm.maxError = p.error;
            	}
            	
            	if(minX>p.x) {
            		minX=p.x;
            	}
                
            	if(maxX<p.x) {
            		maxX=p.x;
            	}
            }
            
            // With every error at zero there is no maximum to divide by, so nothing is drawn.
            if(parentForm.maxError ==0) {
    			if (!parentForm.isAutoCalibrating) {
    				PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : Serdes Eye", "Unable to compute max error. \nThere is no data to plot!");
    			}
    			return;
            }
            
            // The middle of the x extent is moved to 0 to centre the eye. For example, x from 0 to
            // 100 gives 50, so a point at x 75 plots at 25 times xFactor.
            double xZeroPoint = (Math.abs(minX)+Math.abs(maxX))/2.0;
            double yZeroPoint = YUpperBound/2;

            for(int i=0; i<data.size(); i++) {
            	SerdesPointPair p = (SerdesPointPair)data.get(i);
             	// The error as a percentage of the maximum picks the band. For example, with
             	// maxError 40 an error of 6 gives 15 and goes into the 10% to 25% series, and the
             	// point holding the maximum gives 100 and goes into the over-75% series.
             	double errorRange = p.error/parentForm.maxError * 100.0;
            	if (errorRange == 0.0) {
                    zeroErrorList.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                } else if (errorRange >0 && errorRange<=10.0) {
                    lowErrorList1.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                } else if (errorRange >10.0 && errorRange<=25.0) {
                    lowErrorList2.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                } else if (errorRange >25.0 && errorRange<=50.0) {
                    midErrorList1.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                } else if (errorRange >50.0 && errorRange<=75.0) {
                    midErrorList2.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                } else if (errorRange >75.0) {
                    maxErrorList.add((p.x-xZeroPoint) * xFactor, p.y-yZeroPoint);
                }
            }
            
            //Adding series for different ranges. 
            dataset.addSeries(zeroErrorList);
            dataset.addSeries(lowErrorList1);
            dataset.addSeries(lowErrorList2);
            dataset.addSeries(midErrorList1);
            dataset.addSeries(midErrorList2);
            dataset.addSeries(maxErrorList);
            
                XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();                
                renderer.setSeriesPaint(0, Color.BLUE);
                renderer.setSeriesPaint(1, UIConstants.SKY_BLUE);
                renderer.setSeriesPaint(2, UIConstants.LIME_GREEN);
                renderer.setSeriesPaint(3, UIConstants.GOLD);
                renderer.setSeriesPaint(4, UIConstants.DARK_ORANGE);
                renderer.setSeriesPaint(5, Color.RED);
               
                // Each marker is a 5-pixel circle centred on its point.
                Ellipse2D.Double shape = new Ellipse2D.Double(-2.5D, -2.5D, 5.0D, 5.0D);
                GradientPaint p = new GradientPaint(0F, 0F, Color.RED, 1F,1F , Color.BLUE);
                StandardGradientPaintTransformer sgpt = new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL);
                GradientPaint gp = sgpt.transform(p, shape);
                // This overrides the blue just set for series 0. No-error points are painted with
                // a red-to-blue gradient that is fitted vertically to the marker shape.
                renderer.setSeriesPaint(0, gp);
               for (int i=0 ; i<dataset.getSeriesCount(); i++) {
				   renderer.setSeriesShapesFilled(i, true);
				   renderer.setSeriesShapesVisible(i,  true);
					renderer.setSeriesShape(i, shape);
					// Lines are turned off because the series hold points in data order, not a
					// path; only the markers are drawn.
					renderer.setSeriesLinesVisible(i,false);
               }
               serdesChart.getXYPlot().setRenderer(renderer);
               serdesChart.getXYPlot().setDataset(dataset);
               // The axis ranges are refitted to the data on every draw, so any earlier zoom is
               // dropped. The range bounds include intervals.
               final Range domainR = DatasetUtilities.findDomainBounds(dataset);
               final Range rangeR = DatasetUtilities.findRangeBounds(dataset,true) ;
               (serdesChart.getXYPlot()).getDomainAxis().setRange(domainR);
               (serdesChart.getXYPlot()).getRangeAxis().setRange(rangeR);
               serdesChart.getXYPlot().setBackgroundPaint(UIConstants.DIM_GRAY);
               
               // This re-attaches the legend that initializeGraph removed, or that the toggle
               // cleared with the subtitles.
               serdesChart.addLegend(legendTitle);
               serdesChart.fireChartChanged();

        }
	}	
	
	
	/**
	 * data maps each column key to a map from row key to an error count. For each present cell,
	 * the code compares the cell with its neighbours above, to the right, below and to the left.
	 * Each result is the absolute difference divided by the key distance, placed midway between
	 * the two cells. The gradients then feed a block heat map coloured by a 51-step paint scale.
	 */
	public void drawScoutGradientGraph(SortedMap<Integer, SortedMap<Integer, Integer>> data, String msg) {
		// Set before any early return, so the next toggle asks for the scatter view.
		parent.isGradientPlot = true;
        final DefaultXYZDataset scoutDataset = new DefaultXYZDataset();
    	if(!(this.parent instanceof PecScoutSerdesEyeForm)) {
			if (!parent.isAutoCalibrating) {
				PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : Serdes Eye", "Incompatible form type...");
			}
			return;
    	}

    	PecScoutSerdesEyeForm parentForm = this.parent;
    	
    	
    	if(data==null || data.size() == 0) {
			if (!parent.isAutoCalibrating) {
				PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : Serdes Eye", "There is no data to plot!");
			}
			return;
    	}
    	// maxError is reset here and ends as the largest gradient, which becomes the top of the
    	// paint scale.
    	parentForm.maxError = 0.0D;
    	ArrayList<SerdesPointPair> normErrorList = new ArrayList<SerdesPointPair>();
    	// Columns are keyed from the left bound of the sweep, as the scatter x is, so the zero point
    	// is the middle of the keys, as in the scatter view. For example, keys 0 and 99 give 49.5.
    	double xZeroPoint = (Math.abs(data.firstKey()) + Math.abs(data.lastKey()))/2.0;
    	// The y zero point is half of the form's own YUpperBound.
    	double yZeroPoint = Math.ceil(parentForm.YUpperBound)/2.0;
    	Constants.LOGGER.info("Total entries = " + data.keySet().size());
    	Integer[] cols = new ArrayList<Integer>(data.keySet()).toArray(new Integer[0]);
    	Arrays.sort(cols);
    	// Row keys come from the first column only. A cell whose column lacks one of these rows
    	// reads as null and gives no gradient.
    	Integer[] rows = new ArrayList<Integer>(data.get(data.firstKey()).keySet()).toArray(new Integer[0]);
    	Arrays.sort(rows);
    	for(int x=0; x<cols.length; x++) {
    		for(int y=0; y<rows.length; y++) {	
    			SortedMap<Integer, Integer> leftColumn=null, centerColumn=null, rightColumn=null;
    			int error=0;
    			double grad=0.0D, dx=0.0D, dy=0.0D;
    			// 3x3 neighbourhood around E (A B C / D E F / G H I)
    			Integer A=null, B=null, C=null, D=null, E=null, F=null, G=null, H=null, I=null;
    			try {
        			// These bounds checks leave the neighbour column null at the left and right
        			// edges, so the neighbours on that side stay null. The row checks below do the
        			// same at the top and bottom.
        			if(x-1 > -1 && x-1<cols.length) {
        				leftColumn = data.get(cols[x-1]);
        			}
        			if(x > -1 && x<cols.length) {
        				centerColumn = data.get(cols[x]);
        			}
        			if(x+1 > -1 && x+1<cols.length) {
        				rightColumn = data.get(cols[x+1]);
        			}

        			if(y-1 > -1 && y-1<rows.length) {
        				A = leftColumn !=null ? leftColumn.get(rows[y-1]) : null;
        				B = centerColumn !=null ? centerColumn.get(rows[y-1]) : null;
        				C = rightColumn !=null ? rightColumn.get(rows[y-1]) : null;
        			}
        			if(y > -1 && y < rows.length) {
        				D = leftColumn !=null ? leftColumn.get(rows[y]) : null;
        				E = centerColumn !=null ? centerColumn.get(rows[y]) : null;
        				F = rightColumn !=null ? rightColumn.get(rows[y]) : null;
        			}
        			if(y+1 > -1 && y+1 < rows.length) {
        				G = leftColumn !=null ? leftColumn.get(rows[y+1]) : null;
        				H = centerColumn !=null ? centerColumn.get(rows[y+1]) : null;
        				I = rightColumn !=null ? rightColumn.get(rows[y+1]) : null;
        			}
        			
        			// Only a present centre cell yields gradients, one point for each present
        			// neighbour B, F, H or D.
        			if(E !=null) {
        				
        				if(B != null && E != null) {
	            			error = Math.abs(E - B);
	            			
	        				// B is one row key lower. For example, rows 10 and 12 with E 9 and B 3
	        				// give error 6, dy 2 and gradient 3, plotted at y 11 in the same
	        				// column.
	        				dy = rows[y]-rows[y-1];
	            			grad = error/dy;
	            			SerdesPointPair p = new SerdesPointPair(cols[x], (long)(rows[y] - dy/2.0), (long)(grad));
	            			normErrorList.add(p);	            			
	            			parentForm.maxError =  parentForm.maxError <grad ? grad : parentForm.maxError;
        				}

        				if(F != null && E != null) {
	            			error = Math.abs(E - F);
	            			
	                			// F is in the next column. For example, columns 20 and 24 with E
	                			// 10 and F 4 give gradient 1.5, stored as 1 after the cast to long
	                			// and placed at x 22, while maxError keeps the full 1.5.
	                			dx = cols[x+1] - cols[x];
	                			grad = error/dx;
	            			SerdesPointPair p = new SerdesPointPair((long)(cols[x] + dx/2.0), rows[y], (long)(grad));
	            			normErrorList.add(p);
	            			parentForm.maxError = parentForm.maxError <grad ? grad : parentForm.maxError;
        				}
        				
        				if(H != null && E != null) {
	            			error = Math.abs(E - H);
	            			
	            			dy = rows[y+1]-rows[y];
							grad = (error/dy);
	            			SerdesPointPair p = new SerdesPointPair(cols[x], (long)(rows[y] + dy/2.0), (long)(grad));
	            			normErrorList.add(p);	            			
	            			parentForm.maxError =  parentForm.maxError <grad ? grad : parentForm.maxError;
        				}
        				
        				if(D != null && E != null  ) {
	            			error = Math.abs(E - D);
	            			dx = cols[x] - cols[x-1];

                            grad = (error/dx);

	            			SerdesPointPair p = new SerdesPointPair((long)(cols[x] - dx/2.0), rows[y], (long)(grad));
	            			normErrorList.add(p);
	            			parentForm.maxError =  parentForm.maxError <grad ? grad : parentForm.maxError;
        				}
        				
        			}        			
    			}catch(Exception ex) {
    				// points that cannot be evaluated are skipped
    			}
    		}
    	}        	

    	// If every gradient is zero, as with a uniform error grid or a single cell, the scale
    	// would have no range, so nothing is drawn.
    	if(parentForm.maxError ==0) {
			if (!parentForm.isAutoCalibrating) {
				PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : Serdes Eye", "Unable to compute max error. There is no data to plot!");
			}
			return;
        }        
        
        double xFactor=1.0;

        // This uses the same x scaling by link speed and eye delays as the scatter view.
        if(parentForm.linkSpeed == 2) {
        	double diff = Math.abs(parentForm.eye_delay_270 - parentForm.eye_delay_90);
        	xFactor = 200.00/diff;
        }
        else if(parentForm.linkSpeed == 3) {
        	double diff = Math.abs(parentForm.eye_delay_270 - parentForm.eye_delay_90);
        	xFactor = 125.00/diff;
        }

        double[] xvalues = new double[normErrorList.size()];
        double[] yvalues = new double[normErrorList.size()];
        double[] zvalues = new double[normErrorList.size()];
            
        for(int i=0; i<normErrorList.size(); i++) {
        	SerdesPointPair p = normErrorList.get(i);
        	// Each gradient becomes an x, y, z triple. z is the truncated gradient that the paint
        	// scale colours.
        	xvalues[i] = (p.x - xZeroPoint) * xFactor;
        	yvalues[i] = p.y - yZeroPoint;
        	zvalues[i] = p.error;
        }
        normErrorList.clear();
        normErrorList = null;
        
        double[][] datapoints = {xvalues, yvalues, zvalues};
        
        scoutDataset.addSeries("", datapoints);
        
        XYBlockRenderer renderer = new XYBlockRenderer();
        // Blocks are 1.5 x units wide and 0.6 y units high.
        renderer.setBlockHeight(0.6D);
        renderer.setBlockWidth(1.5D);
        
		// Values outside 0 to maxError get the dark blue default paint.
		LookupPaintScale ps = new LookupPaintScale(0.0D, parentForm.maxError, UIConstants.DARK_BLUE);//DARK BLUE
        
        int cntr=0;
		int rgb;
        // This adds 51 steps as cntr goes from 0 to 100 by 2. Each step is at value maxError times
        // (100 minus cntr) / 100, with hue cntr/150, so the maximum is red (hue 0), half of it
        // green (hue 1/3) and 0 blue (hue 2/3). The lookup takes the step at or below a value, so
        // the colours change in 2% bands.
        while(cntr <=100) {
			rgb = Color.HSBtoRGB(cntr/150F, 0.95F, 1f);
			ps.add(parentForm.maxError * (0.01* (100-cntr)), new Color(rgb));
			cntr+=2;
		}
        renderer.setPaintScale(ps);
        serdesChart.getXYPlot().setRenderer(renderer);
        serdesChart.getXYPlot().setDataset(scoutDataset);
        serdesChart.getXYPlot().setDomainPannable(true);
        serdesChart.getXYPlot().setRangePannable(true);
        
        
        
        NumberAxis zAxis = new NumberAxis("Error Range");
        // The scale bar shows whole-number ticks only, since z values are truncated gradients.
        zAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		PaintScaleLegend psl = new PaintScaleLegend(ps, zAxis);
        psl.setPosition(RectangleEdge.RIGHT);
        psl.setMargin(4D, 4D, 40D, 4D);
        psl.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
        serdesChart.addSubtitle(psl);
        // The renderer's bounds allow for the block size, so blocks at the edges are drawn in full
        // rather than cut at their centres.
        final Range domainR =  renderer.findDomainBounds(scoutDataset);
        final Range rangeR =  renderer.findRangeBounds(scoutDataset) ;
        (serdesChart.getXYPlot()).getDomainAxis().setRange(domainR);
        (serdesChart.getXYPlot()).getRangeAxis().setRange(rangeR);
                
        serdesChart.fireChartChanged();
	}
	

	
	
	/**
	 * This rebuilds the chart on the event thread and blocks until that is done. Calling it from
	 * the event thread itself makes invokeAndWait throw an Error. An interrupt or a failure inside
	 * the task is logged, not rethrown.
	 */
	public void recreateChart (){
		try {
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					initializeGraph(); 
	            	serdesPanel.setChart(serdesChart);
				}					
			});
		} catch (InterruptedException e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		} catch (InvocationTargetException e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		}
	
	}


	/**
	 * This empties the plot and removes its subtitles, including the legend, on the event thread
	 * and waits for that. It does not change isGradientPlot, so the toggle still switches relative
	 * to the last view drawn.
	 */
	public void resetGraph() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {
					if( serdesChart != null && serdesChart.getXYPlot() != null &&
							serdesChart.getXYPlot().getAnnotations() != null) {
						serdesChart.getXYPlot().clearAnnotations();
	            		serdesChart.getXYPlot().setRenderer(null);
	            		serdesChart.getXYPlot().setDataset(null);
						serdesChart.clearSubtitles();
	            		serdesChart.fireChartChanged();
	            	}
				}					
			});
		} catch (InterruptedException e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);

		} catch (InvocationTargetException e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);

		}		
	}
	

	private int getLinkSpeed() {
		// Only the scatter view reads the speed through this method; the gradient view reads the
		// same field directly.
		return parent.linkSpeed;
	}
}
