package pde.utilities;

import pde.remote.lib.PdeRemDefines.RETURN_CODE;

/**
 * Thrown when a device access API call returns a code other than PLX_SUCCESS.
 * It crosses RMI; its message names the return code.
 */
public class PdeAPIErrorReturnedException extends PdeException {

    private static final long serialVersionUID = -3021567342958204713L;

    /**
     * API error exception
     * @param code the code returned by the API
     * @param msg
     */
    public PdeAPIErrorReturnedException(RETURN_CODE code, String msg) {
        super("PDE: API Error " + code + ".", msg);
    }
}
