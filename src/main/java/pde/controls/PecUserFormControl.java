/*
 * Serves as the abstract base for device-bound user forms and holds the state every derived form
 * shares: the device proxy, a documentation retriever, the child control list, file name, form
 * key, access type and mode, register walker and device operations. setDevice stores the proxy and
 * builds the documentation lookup from its PCI key. getStatus, getAccessTypeList and
 * validateDeviceHandle later read that proxy. Status and progress updates are forwarded to the
 * PecFormManager singleton. Many hooks here, such as refreshForm, applyPendingOperations and the
 * grid selection overloads, return at once, so a subclass overrides only what it needs.
 */
package pde.controls;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecUserFormControl.java
 **
 ** Description:
 **     Base control encapsulating all fields, methods & events for deriving a User 
 **   control
 **
 **************************************************************************************/
public abstract class PecUserFormControl extends PecUserControlBase
{
	/**
	 * Fixed serialization version, so instances serialized by one build of this class can still be
	 * read after compatible changes.
	 */
	private static final long	serialVersionUID	= 6310735916096051913L;
	
	
	// Options for adding a Register Field Instance into an Editor
	public enum AddToEditor 
	{
	    ADD,          
	    REMOVE,       
	    DO_NOTHING    
	};


    // Expansion State for row operations in Editor Forms
    public enum RowExpansionState 
    {
        COLLAPSED,
        EXPANDED,
        DO_NOTHING
    };
	
	
	/**********************************************************************************
	 **  Name:      PecUserFormControl
	 **
	 **  Implementation:    : Default Constructor
	 **
	 ************************************************************************************/
    public PecUserFormControl()
    {
        // Starts with no device attached; setDevice supplies the proxy later. Until then getStatus
        // returns an empty string and getAccessTypeList treats the EEPROM as absent.
        deviceProxy = null;
        // An empty name instead of null lets getFileName's result be used in string operations
        // before setFileName is called.
        fileName = "";

        return;
    }

    

	
	
	// ---------------------------------------------------------------------------------
	//        --------------  Derived Form Interface API  ------------------- 										//
	// ---------------------------------------------------------------------------------
	
	
	 /***********************************************************************************
     **      formClosingAction () function
     **
     **      Call from Derived Form when form is closing Action
     **
     ************************************************************************************/
    public boolean formClosingAction()
    {
        
        // Returns true unconditionally in the base form; a subclass overrides this to return a
        // result from its own closing checks.
        return true;
    }
	
	
	 /***********************************************************************************
     **      initControlPropertiesFromDb () function
     **
     **      Initializes the properties of Pec Control from database
     **
     ************************************************************************************/
    @Override
	public void initControlPropertiesFromDb()
    {
        // Nothing is loaded unless the factory's database flag is set. When it is set,
        // userControlList must already hold the child controls, because this class never assigns
        // it and the loop runs without a null check.
        if (PdeMgrFactory.getInstance().isPecUseDb())
        {           
            for (PecUserControlBase control : userControlList)
            {               
                control.initControlPropertiesFromDb();
                // In this method each child is linked back to this form right after its properties
                // load; with the database flag off, no link is made here.
                control.setParentUserForm(this);
            }
        }
    }


    
    

    /***********************************************************************************
     **  Name:      setDevice
     **
     ************************************************************************************/

    protected void setDevice(PdeDeviceProxy Device_Proxy)
    {   	   
        // The proxy is stored even when null. A null proxy skips the block below and leaves any
        // earlier docRef in place.
        deviceProxy = Device_Proxy;
        
        if (deviceProxy != null)
        {
            String deviceIdStr = "";
            
            // Map the PCI device ID to the device ID used for documentation lookup
            switch (deviceProxy.getKey().getPciDeviceId())
            {
                case 9088:
                case 13184:
                case 13185:
                case 13186:
                    deviceIdStr = "8603";
                    break;

                case 33800:
                    deviceIdStr = "8716";
                    break;

                case 33814:
                    deviceIdStr = "8732";
                    break;

                case 34709:
                    deviceIdStr = "8796";
                    break;

                case 34681:
                    deviceIdStr = "8780";
                    break;

                case 34659:
                    deviceIdStr = "8764";
                    break;

                case 34608:
                    deviceIdStr = "8734";
                    break;

                case 34581:
                    deviceIdStr = "8718";
                    break;

                case 34577:
                    deviceIdStr = "8714";
                    break;
                    
                // These devices are identified by their chip device ID
                case 34720:
                case 34721:
                case 34736:
                case 34737:
                case 34768:
                    // Integer.toHexString gives lowercase hex of the chip device ID, so a chip ID
                    // of 43981 becomes "abcd".
                    deviceIdStr = Integer.toHexString(deviceProxy.getKey().getChipDeviceId());
                    break;

                case 34595:
                    deviceIdStr = "8724";
                    break;

                default:
                    // Any PCI ID not listed above is used as lowercase hex of itself; for example
                    // 4660 becomes "1234".
                    deviceIdStr = Integer.toHexString(deviceProxy.getKey().getPciDeviceId());
                    break;
            }

            // The revision is passed as uppercase hex, so revision 171 gives "AB". The last
            // argument is true when the PCI function number is at or past the ordinal of the DMA
            // entry in PLX_FUNCTIONS.
            docRef = new PdeDocRetriever(deviceIdStr, 
            		                     Integer.toHexString(deviceProxy.getKey().getPciRevision()).toUpperCase(), 
            		                     deviceProxy.getNTPort(), 
            		                     deviceProxy.getKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal());
        }
    }
    

 

    /***********************************************************************************
     **  Name:      Validate Device handle
     **
     ************************************************************************************/
    
    public boolean validateDeviceHandle() throws RemoteException
    {
    	// Stays false when the proxy throws DeviceProxyException, which is logged as a warning
    	// rather than rethrown; RemoteException is not caught and reaches the caller.
    	boolean validHandle = false;
    	
    	try
    	{
    		// deviceProxy is dereferenced without a null check, so setDevice must have supplied a
    		// non-null proxy before this is called.
    		validHandle = deviceProxy.validateDevice();
    	}
    	catch (DeviceProxyException dpe)
    	{
    		Constants.LOGGER.warning(dpe.getMessage());
    	}
    	
    	return validHandle;
    }
    
  
    

   
    /**************************************************************************************
     **  Name:       Device_DeviceInvalidated
     **
     **  Description:
     **      Handles loss of device access; always continues in Offline Mode
     **
     **  Parameters:
     **      Dialog_Msg  : Message describing the loss of access
     **
     ***************************************************************************************/
    boolean device_DeviceInvalidated(String Dialog_Msg)
    {
        boolean Continue_Offline_Mode = true;

        // Add a new line and append the remaining message
        Dialog_Msg = Dialog_Msg + "\n'Ok' to continue with Form in Offline Mode.\n";
        Dialog_Msg = Dialog_Msg + "\n'Cancel' to close the Form.\n";

        return Continue_Offline_Mode;
    }
    
    public String getStatus()
    {
        // Stays empty when no proxy is attached, so a caller can display the result directly
        // either way.
        String status = "";

        if (deviceProxy != null)
        {
            	
        	// The bus tag depends only on the I2C flag; every device that is not I2C is labeled
        	// "[PCI{e}]".
        	String busType = deviceProxy.getKey().isI2cDevice() ? "[I2C]" : "[PCI{e}]";
        	
            // ST : Remote or Local, Seg:Bus:Dev:Fu, bus type
            status = deviceProxy.getAccessMode().toString().toUpperCase() +  ": " + 
            		 deviceProxy.getKey().getDeviceLocation().toUpperCase() +  ", " + 
            		 busType;        	
        }
        
        // For example, an access mode whose text is "remote", a location "a:b" and a PCI device
        // produce "REMOTE: A:B, [PCI{e}]", since both the mode and the location are uppercased.
        return status;
    }




	/**********************************************************************************
	 **  Name:      Top_Form
	 **
	 ************************************************************************************/

    protected boolean Top_Form = true;

	/**********************************************************************************
	 **  Name:      getTopForm / setTopForm
	 **
	 ************************************************************************************/
    public boolean getTopForm()
    {
        // Defaults to true from the field initializer until setTopForm changes it.
        return Top_Form;
    }

    public void setTopForm(boolean value)
    {
        Top_Form = value;
    }
	

	

    /**
     * Replaced by setDevice whenever a non-null proxy is set, and can also be set directly through
     * setDocRetriever; stays null until one of those runs.
     */
    private PdeDocRetriever docRef = null;
    
    public PdeDocRetriever getDocRetriever()
    {
        return docRef;
    }

    public void setDocRetriever(PdeDocRetriever value)
    {
        docRef = value;
    }
	

    /**********************************************************************************
     **  Name:      userControl_List
     **
     ************************************************************************************/
     protected ArrayList<PecUserControlBase> userControlList;

     
     /**
      * Returns the live list, not a copy, so changes made by the caller affect what
      * initControlPropertiesFromDb iterates.
      */
     public ArrayList<PecUserControlBase> getUserControlList()
     {
    	 return userControlList;
     }
     


     /**********************************************************************************
      **  Name:      Device_Proxy
      **
      ************************************************************************************/
    
      protected PdeDeviceProxy deviceProxy;
      
      public PdeDeviceProxy getDeviceProxy()
      {
     	 return deviceProxy;
      }
      

	/**********************************************************************************
	 **  Name:      fileName
	 **
	 ************************************************************************************/
    
     protected String fileName;
     
     public String getFileName()
     {
    	 return fileName;
     }
     
     public void setFileName(String value)
     {
    	 fileName = value;
     }
     
     
     /**********************************************************************************
      **  Name:      formKey
      **
      ************************************************************************************/

    private String formKey;



      
     /**********************************************************************************
      **  Name:      accessType
      **
      ************************************************************************************/

    protected IDeviceAccess.PdeDeviceAccessType accessType;

    public IDeviceAccess.PdeDeviceAccessType getAccessType()
    {
        return accessType;
    }

    public void setAccessType(IDeviceAccess.PdeDeviceAccessType value)
    {
        accessType = value;
    }
    


    /**********************************************************************************
     **  Name:      deviceMode
     **
     **             : Default is REMOTE.
     ************************************************************************************/

    protected PdeDevice.PdeDeviceAccessMode deviceMode = PdeDevice.PdeDeviceAccessMode.REMOTE;

    /**
     * Has no initializer, so it stays null until a subclass assigns it; getRegisterAccessMode
     * returns it as is.
     */
    protected PdeDevice.PdeRegisterAccessMode regAccessMode;
    

    public PdeDevice.PdeDeviceAccessMode getDeviceAccessMode()
    {
        return deviceMode;
    }
    
    public PdeDevice.PdeRegisterAccessMode getRegisterAccessMode()
    {
        return regAccessMode;
    }
    
   
    
     /**********************************************************************************
      **  Name:      AccessTypeList
      **
      **  Implementation: : Validate if EEPROM is present and add EEPROM as Access Type
      **                  : Do not add Config Probe Mode and Eye Diagram as Access Types
      **
      ************************************************************************************/

    public IDeviceAccess.PdeDeviceAccessType[] getAccessTypeList()
    {
       IDeviceAccess.PdeDeviceAccessType[] accesstypes = null;
                   
        
        // A form in eye-diagram mode offers only that one type, and the EEPROM is not queried.
        if (this.accessType == IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM)
        {            
            accesstypes = new IDeviceAccess.PdeDeviceAccessType[1];         
            accesstypes[0] = this.accessType;      
        }
        else
        {
            // Get size of Access Type list without the Cfg_Probe_Mode and 
            // Eye_Diagram modes (sub 2)
            int length = IDeviceAccess.PdeDeviceAccessType.values().length - 2;
            // Stays false when no proxy is attached or when the EEPROM query throws. Both cases
            // take the smaller array without the EEPROM entry.
            boolean eepromPresent = false;
            
            if (deviceProxy != null)
            {
            	PdeRemDefines.PDE_EEPROM_STATUS eepromStatus = null;
                
                try
                {
                	// Both exceptions are handled below and leave eepromStatus null. A remote
                	// failure is also reported through PdeLogHandler in BOTH mode.
                	eepromStatus = deviceProxy.isEepromPresent();       		
                }
                catch (DeviceProxyException e)
            	{                
					Constants.LOGGER.log(Level.SEVERE, "Encountered a DeviceProxyException :: ", e);
				}
                catch (RemoteException re)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE Error", "<html>Unable to connect to the remote server. <br>" + 
                                                                                       "Please try restarting the application to fix the issue.</html>", re);
                }
            	            	            	
            		// Only these two statuses count as present. Present with invalid data is
            		// included, so the EEPROM type is still offered when its contents are bad.
            		if ( (eepromStatus == PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_INVALID_DATA) ||
                         (eepromStatus == PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_VALID) )               
                   {
            			accesstypes = new IDeviceAccess.PdeDeviceAccessType[length];
            			eepromPresent = true;
                   }                   
            	    
            }
            
            if (eepromPresent == false)
            {
            	// Without an EEPROM, one more slot is dropped. For example, with 6 access types
            	// the array holds 4 entries when the EEPROM is present and 3 when it is not.
            	accesstypes = new IDeviceAccess.PdeDeviceAccessType[length - 1];
            }
            
            int j=0;

            // The loop writes exactly as many entries as the array holds. It skips CFG_PROBE_MODE
            // and EYE_DIAGRAM, and also EEPROM when it is absent, which matches the sizes chosen
            // above, so j never runs past the end and no slot is left null.
            for (IDeviceAccess.PdeDeviceAccessType type : IDeviceAccess.PdeDeviceAccessType.values())
            {
                if ( (type != IDeviceAccess.PdeDeviceAccessType.CFG_PROBE_MODE) &&
                     (type != IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM))
                {
                	if (eepromPresent)
                    {
                		accesstypes[j++] = type;
                    }
                	else if (type != IDeviceAccess.PdeDeviceAccessType.EEPROM)
                    {
                		accesstypes[j++] = type;
                    }
                }
            }
        }
        
        return accesstypes;
    }
    
    

	/**********************************************************************************
	 **  Name:      portMask
	 **
	 **  Implementation           :
	 **             : Default Port Mask is -1
	 ************************************************************************************/

    public int portMask = -1;


	/**********************************************************************************
	 **  Name:      getPortMask
	 **
	 **  Implementation           :
	 **             : Override & return the right Port Mask
	 ************************************************************************************/

    public int getPortMask()
    {
        // Returns the constant -1 without reading portMask; a subclass overrides this to report
        // its own mask.
        return -1;
    }

	/**********************************************************************************
	 **  Name:      setPortMask
	 **
	 ************************************************************************************/

    public void setPortMask(int value)
    {
    	portMask = value;
    }

	/**********************************************************************************
	 **  Name:      found_Register_Option_Selected
	 **
	 ************************************************************************************/

    public int findOptionSelected = 0;

	
    /**********************************************************************************
     **  Name:      refreshForm
     **
     ************************************************************************************/

    public void refreshForm()
    {

        // Base hook that returns at once; a derived form overrides it to reload its display.
        return;
    }
	

	public int getFindOptionSelected()
	{
		return findOptionSelected;
	}
	public void setFindOptionSelected(int value)
	{
		this.findOptionSelected = value;
	}
	

	/**********************************************************************************
	 **  Name:      Previous Search Key
	 **
	 ************************************************************************************/

    protected String previousSearchKey = "";
    
    
    /**********************************************************************************
     **  Name:      RegWalker
     **
     ************************************************************************************/

    protected PdeDevRegisterWalker regWalker;
    
     
     public PdeDevRegisterWalker getRegWalker()
     {
    	 return regWalker;
     }
     
     public void setRegWalker(PdeDevRegisterWalker value)
     {
    	 regWalker = value;
     }
     
     public ArrayList<PdeDevRegister> getRegWalkerList()
     {
    	 // Returns null rather than an empty list when no walker is set, so callers must check
    	 // before iterating; otherwise the walker's own list is returned.
    	 return (regWalker != null ? getRegWalker().getPdeDevRegisterList() : null); 
     }


    /**********************************************************************************
     **  Name:      deviceOp
     **
     ************************************************************************************/

    protected DeviceOperations deviceOp;
    
    public DeviceOperations getDeviceOperation()
    {
        return deviceOp;
    }    
    

    
	/**********************************************************************************
	 **  Name:      Apply_Pending_Changes
	 **
	 ************************************************************************************/

    public void applyPendingOperations()
    {

        // Base hook that returns at once, so in the base form no pending change is applied.
        return;
    }

		

	

	
	/**********************************************************************************
	 **  Name:      Enable_Status_Messaging
	 **
	 ************************************************************************************/

    protected void enableStatusMessaging(boolean enable)
    {
        // Visibility of the status message box is controlled by the PecFormManager singleton
        // returned by getMgr, not by this form.
        PecFormManager.getMgr().showStatusMessageBox(enable);
    }
	

	/**********************************************************************************
	 **  Name:      Enable_Progress_Messaging
	 **
	 ************************************************************************************/

    protected void enableProgressMessaging(boolean enable)
    {
        PecFormManager.getMgr().setProgressVisible(enable);
    }
	

	/**********************************************************************************
	 **  Name:      regWalkerStatusChanged
	 **
	 ************************************************************************************/

    protected void regWalker_StatusChanged(String status)
    {
        // The same text goes to both the status line and the status message box, which keeps the
        // two displays in step.
        PecFormManager.getMgr().setStatusMessage(status);   
        PecFormManager.getMgr().setStatusMessageBoxMessage(status);
    }
	

	/**********************************************************************************
	 **  Name:      regWalkerPercentChanged
	 **
	 ************************************************************************************/

    protected void regWalker_PercentChanged(int percent)
    {
        // The percent is passed through unchanged, with no range check here.
        PecFormManager.getMgr().setProgressPercent(percent);
    }
	



	/**********************************************************************************
	 **  Name:      Dump_Data
	 **
	 ************************************************************************************/

    public ArrayList<Object> dumpData() 
    {
        // Returns a new empty list on every call, so the base form contributes no data and callers
        // may modify the result freely.
        return new ArrayList<Object>(); 
    }
    
    public String getFormKey()
    {
    	// Null until setFormKey is called, because the field has no initializer.
    	return formKey;
    }
    
    public void setFormKey(String value)
    {
    	this.formKey = value;
    }
   
	
    // -----------------------------------------------------------------------
    //                 Selecting/Expanding Registers from Find Dialog
	// -----------------------------------------------------------------------
	

    
	/***********************************************************************************
	 **  Name:      Select_Register_In_Editor / Grid
	 **
     ***********************************************************************************/	
	
	public void selectRegisterInGrid(long address) throws PecFindException 
	{
	
		// The three selectRegisterInGrid overloads return at once in the base form. The declared
		// PecFindException lets an override report a failed lookup by address, by address and
		// column, or by description.
		return;
	}
	
	
	public void selectRegisterInGrid(long address, long column) throws PecFindException 
	{
		
		return;
	}	 
	
	  
	public void selectRegisterInGrid(String description) throws PecFindException 
	{
		
		return;
	}
	
	
	
   
    // ------------------------------------------------------------------------------------
    //                  Filtering Registers by Port
	// -----------------------------------------------------------------------------------

    public void filterByPort(String port)
    {
    	// Returns at once; the base form does not read the port text.
    	return;
    }
	


}
