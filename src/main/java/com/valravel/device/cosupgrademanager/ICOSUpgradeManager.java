package com.valravel.device.cosupgrademanager;

/** 
 * Use to manage the operative environment OS upgrade using TRC signature.
*/

public interface ICOSUpgradeManager {
	/** Use to select the TRC Registry in TRC Upgrade. */
	public static enum TrcRegistry {
	    /** VERSION, card, OS  
	     * <br><br>value is "01".*/
	    VERSION("01"),
	    /** SERIAL_NUMBER, card, OS  
	     * <br><br>value is "02".*/
	    SERIAL_NUMBER("02"), 
	    /** PART_NUMBER, card, OS  
	     * <br><br>value is "03".*/    	    
	    PART_NUMBER("03"),
	    /** PBL_TYPE_UUID, card, OS  
	     * <br><br>value is "04".*/    	    
	    PBL_TYPE_UUID("04"),
	    /** BATCH_NUMBER, card, OS  
	     * <br><br>value is "05".*/    	    
	    BATCH_NUMBER("05"),
	    /** PBL_STATE, card, OS  
	     * <br><br>value is "08".*/    	    
	    PBL_STATE("08"),
	    /** ARP_STATE, card, OS  
	     * <br><br>value is "09".*/    	    
	    ARP_STATE("09"),
	    /** LIST_TRANSAC, card, OS  
	     * <br><br>value is "0A".*/    	    
	    LIST_TRANSAC("0A"),
	    /** UUID_IMAGE, card, OS  
	     * <br><br>value is "0B".*/    	    
	    UUID_IMAGE("0B"),
	    /** UUID_IMAGE_LIST, card, OS  
	     * <br><br>value is "0C".*/    	    
	    UUID_IMAGE_LIST("0C"),
	    /** UUID_CI_LIST, card, OS  
	     * <br><br>value is "0D".*/    	    
	    UUID_CI_LIST("0D"),
	    /** OPERATION_TOKEN, card, OS  
	     * <br><br>value is "0E".*/    	    
	    OPERATION_TOKEN("0E"),
	    /** BIST, card, OS  
	     * <br><br>value is "0F".*/    	    
	    BIST("0F")
	    ; 
		/** Value allowing to select the registry with the TRC. */
	    String _index;
	    /** Constructor  
		 * @param index Value allowing to select the registry with the TRC
	     * */
	    TrcRegistry(String index) { _index = index; }
		/** Return the value allowing to select the registry with the TRC.
		 * @return  _index value
		    */  
	    String getValue() { return _index; }
	}
}
