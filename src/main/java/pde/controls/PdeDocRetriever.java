package pde.controls;

/************************************************************************************
 ** File:    
 **    PdeDocRetriever.java
 **
 ** Description:
 **     Finds the documentation of a device: by its documentation id and revision,
 **   for its NT port or DMA function
 **
 **************************************************************************************/
public class PdeDocRetriever
{
	private String deviceId;
	private String revision;
	private int ntPort;
	private boolean dmaFunction;

	public PdeDocRetriever(String deviceId, String revision, int ntPort, boolean dmaFunction)
	{
		this.deviceId = deviceId;
		this.revision = revision;
		this.ntPort = ntPort;
		this.dmaFunction = dmaFunction;
	}
}
