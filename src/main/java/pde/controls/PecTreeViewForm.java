/*
 * Fills a Swing tree with one node per device key reported by the device manager, each node
 * holding the key's own port and then its subordinate ports. initializeForm rebuilds the whole
 * tree from scratch, reloads the model and expands every row, and refreshForm repeats that
 * rebuild.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import pde.UIConstants;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;

/************************************************************************************
 ** File:    
 **    PecTreeViewForm.java
 **
 ** Description:
 **     The Tree View tab: the devices found on the server, each with its
 **   subordinate ports
 **
 **************************************************************************************/
public class PecTreeViewForm extends PecUserFormControl
{
	private static final long serialVersionUID = -7150962258063104528L;

	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Devices Found");
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	private JTree deviceTree = new JTree(treeModel);

	public PecTreeViewForm()
	{
		deviceOp = DeviceOperations.TreeView;
		deviceTree.setFont(UIConstants.TREE_VIEW_FONT);
		JScrollPane scrollPane = new JScrollPane(deviceTree);
		scrollPane.getViewport().setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/***********************************************************************************
	 **      initializeForm () function
	 **
	 **      Lists the devices on the server in the tree
	 **
	 ************************************************************************************/
	public void initializeForm()
	{
		// Cleared first so that each rebuild replaces the previous devices rather than adding to
		// them.
		rootNode.removeAllChildren();
		for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys())
		{
			// Label example: vendor 0x1A, device 0x2B, revision 3 at location "ab" on I2C reads
			// "001A:002B rev 03  AB  [I2C]"; every key that is not an I2C device is tagged
			// "[PCI{e}]".
			DefaultMutableTreeNode deviceNode = new DefaultMutableTreeNode(
					String.format("%04X:%04X rev %02X  %s  %s", key.getPciVendorId(), key.getPciDeviceId(), key.getPciRevision(),
							key.getDeviceLocation().toUpperCase(), key.isI2cDevice() ? "[I2C]" : "[PCI{e}]"));
			deviceNode.add(new DefaultMutableTreeNode("Port " + key.getPortNumber()));
			for (PdeDeviceKey subKey : key.getSubordinateKeys())
			{
				deviceNode.add(new DefaultMutableTreeNode("Port " + subKey.getPortNumber() + "  " + subKey.getDeviceLocation().toUpperCase()));
			}
			rootNode.add(deviceNode);
		}
		// The nodes were changed directly rather than through the model, so the tree shows them
		// only after reload.
		treeModel.reload();
		// getRowCount is read again on each pass, so rows revealed by expanding a device are
		// reached as well.
		for (int row = 0; row < deviceTree.getRowCount(); row++)
		{
			deviceTree.expandRow(row);
		}
	}

	@Override
	public void refreshForm()
	{
		initializeForm();
	}
}
