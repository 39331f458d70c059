package dorsafen.nmp.sdk.info;

/**
 * This class is responsible for gathering all the information relative to the
 * NMP player in the applicant device
 */
public class SecurePlayer 
{
	private static final String TAG = "SecurePlayer";
		 
	/**
 	 * Enum used for DRM Types, with each DRM Type associated with a value
 	 */
	public enum DeviceDRMType 
	{		
		/**
		 * getValue() exposes 0x01 as the numeric identifier. The string forms below use the
		 * constant name, "PRM".
		 */
		PRM   (0x01);
		
		private int value = 0;

		DeviceDRMType(int idType) {
			this.value = idType;
		}

		public int getValue() {
			return this.value;
		}
	}; 
	
	/**
 	 * Enum used for Streaming Types, with each streaming type associated with a value
 	 */
	public enum DeviceStreamingType 
	{		
		/**
		 * The numeric identifier is 0x01; the string forms use "HLS".
		 */
		HLS   (0x01);
		
		private int value = 0;

		DeviceStreamingType(int idType) {
			this.value = idType;
		}

		public int getValue() {
			return this.value;
		}
	}; 
 
	/**
 	 * Enum used for Codec Types, with each codec type associated with a value
 	 */
	public enum DeviceCodecType 
	{		
		/**
		 * The numeric identifier is 0x01; the string forms use "H264".
		 */
		H264   (0x01);
		
		private int value = 0;

		DeviceCodecType(int idType) {
			this.value = idType;
		}

		public int getValue() {
			return this.value;
		}		
	}; 
   
	 /**
     * Retrieves the supported codecs types.
     * 
     * @return <code>int</code> array list containing identifiers for the supported codecs.
     * 
     */
    public int[] getCodecType() 
    {
        // Each get*Type() returns a new single-element array on every call.
        return new int[]{DeviceCodecType.H264.getValue()};
    }
    
    /**
     * Retrieves the supported DRM systems.
     * 
     * @return <code>int</code> array list containing identifiers for the supported DRM systems.
     * 
     */
	public int[] getDRMType() 
    {
        return new int[]{DeviceDRMType.PRM.getValue()};
    }
    
    
    /**
     * Retrieves the supported streaming technics.
     * 
     * @return <code>int</code> array list containing identifiers for the supported streaming technics.
     * 
     */
    public int[] getStreamingType() 
    {
        return new int[]{DeviceStreamingType.HLS.getValue()};
    }
    
    /**
     * Retrieves the supported codecs types, return a string 
     * containing each codec type regarded its position.
     * 
     * @return <code>String</code> containing supported codecs.
     * 
     */
    public String getCodecTypeString()
    {
        return toString("CodecTypes", new String[]{DeviceCodecType.H264.toString()});
    }
    
    /**
     * Converts codec class attributes to JSON string.
     * 
     * @return <code>String</code> containing JSON formatted data.
     * 
     */
    public String getCodecJSONString()
    {
		return toJSONString(new String[]{DeviceCodecType.H264.toString()});
	}
    
    /**
     * Retrieves the supported streaming technics, return a string 
     * containing each technic regarded its position.
     * 
     * @return <code>String</code> containing supported streaming types.
     * 
     */
    public String getStreamingTypeString()
    {
    	return toString("StreamingTypes", new String[]{DeviceStreamingType.HLS.toString()});
	}
    /**
     * Converts streaming class attributes to JSON string.
     * 
     * @return <code>String</code> containing JSON formatted data.
     * 
     */
    public String getStreamingTypeJSONString()
    {
		return toJSONString(new String[]{DeviceStreamingType.HLS.toString()});
	}

    /**
     * Retrieves the supported DRM systems, return a string 
     * containing each DRM System regarded its position.
     * 
     * @return <code>String</code> containing supported DRM systems.
     * 
     */
    public String getDRMTypeString()
    {
    	return toString("DRMTypes", new String[]{DeviceDRMType.PRM.toString()});
	}
    
    /**
     * Converts DRM class attributes to JSON string.
     * 
     * @return <code>String</code> containing JSON formatted data.
     * 
     */
   public String getDRMTypeJSONString()
    {
		return toJSONString(new String[]{DeviceDRMType.PRM.toString()});
	}
    
    /**
     * Returns the given details as string.
     * 
     * @param header			Initial header used for formatting.
     * @param arrayOfValues		All details to be added in the string.
     * 
     * @return <code> String</code> containing the formatted details.
     * 
     */
    private String toString(String header, String[] arrayOfValues)
    {
    	// For header "CodecTypes" and {"H264"}, this produces "CodecTypes : ["'H264'] followed by
    	// a newline. Entries are single-quoted and comma-separated.
    	String returnString = "\"" + header + " : [\"";
    	
    	for(int index = 0; index < arrayOfValues.length; index ++)
    	{
    		returnString += "'" + arrayOfValues[index] + "'";
    		
    		if(index < arrayOfValues.length - 1)
    		{   			
    			returnString += ",";
    		}
    	}
    	
		returnString += "]\n";
			
    	return returnString;
    }
   
    /**
     * Returns the given details as JSON formatted string.
     * 
     * @param arrayOfValues		All details to be added in the string.
     * 
     * @return <code> String</code> containing the JSON array of details.
     * 
     */
    private String toJSONString(String[] arrayOfValues)
    {
    	// {"HLS"} gives ["HLS"] and an empty array gives []. Values are inserted as they are.
    	String returnString = "[";
    	
    	for(int index = 0; index < arrayOfValues.length; index ++)
    	{
    		returnString += "\"" + arrayOfValues[index] + "\"";
    		
    		if(index < arrayOfValues.length - 1)
    		{   			
    			returnString += ",";
    		}
    	}
    	
		returnString += "]";
			
    	return returnString;
    }
    
};
