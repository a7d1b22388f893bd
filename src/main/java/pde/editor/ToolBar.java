package pde.editor;

import javax.swing.JToolBar;

import pde.controls.PecActionManager;

/**
 * The tool bar of the main frame: a button for each of the shared actions it offers. The
 * buttons use the actions themselves, so they follow the actions' enabled state.
 */
public class ToolBar extends JToolBar
{
    private static final long serialVersionUID = -5263011953213958466L;

    public ToolBar()
    {
        setFloatable(false);
        PecActionManager actions = PecActionManager.getInstance();
        add(new ToolBarButton(actions.getFileOpenAction()));
        add(new ToolBarButton(actions.getFileSaveAsAction()));
        add(new ToolBarButton(actions.getFileCloseAction()));
        addSeparator();
        add(new ToolBarButton(actions.getRefreshAction()));
        add(new ToolBarButton(actions.getSearchAction()));
        addSeparator();
        add(new ToolBarButton(actions.getFindRemoteDevicesAction()));
        add(new ToolBarButton(actions.getProgramEepromAction()));
        add(new ToolBarButton(actions.getGlobalErrorMonitorAction()));
        addSeparator();
        add(new ToolBarButton(actions.getHelpAction()));
    }
}
