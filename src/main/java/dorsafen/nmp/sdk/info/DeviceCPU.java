package dorsafen.nmp.sdk.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

/*
 * This class is responsible to gather all information relative to the NMP player
 * device CPU
 */
public class DeviceCPU 
{
	   
    // Log tag
	private static final String TAG = "DeviceCPU";
	
    // file path to the system CPU info
    private String mCpuInfoPath       = "/proc/cpuinfo";
	
    // File path to CPU max frequency
    private String mCpuMaxFrequency   = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    
    // Path to sys cpu directory
    private String mSysDevicesCpuDir  = "/sys/devices/system/cpu/";
    
    // Booleans checking the device architecture
    private boolean mOS_ARCH_i686     = System.getProperty("os.arch").contentEquals("i686"); 
    /**
     * Also matches values such as "x86_64"; "i686" does not contain "x86", so it needs its own
     * check above.
     */
    private boolean mOS_ARCH_x86      = System.getProperty("os.arch").contains("x86"); 
    
    // Device CPU public members
    public int     cores              = 1;    
    /**
     * Holds the maximum frequency divided by 1,000,000 after populateInfo(). The sysfs value is in
     * kHz, so 1512000 becomes 1.512 (GHz). It stays 0 when the file is missing or unparsable.
     */
    public float   frequency          = 0;
    public boolean neon               = false;
    
    /**
     * Overriding toString function to return Device information
     * 
     * @return the desired string
     */
    @Override
    public String toString()
    {
    	// Return all information
    	return "DeviceCPU : \n" +
    			"cores : '" + this.cores + "'" + "\n" +
    			"frequency : '" + this.frequency + "'" + "\n" +
    			"neon : '" + this.neon + "'" + "\n";
    }
    
    /**
     * Converts the class to JSON string.
     * 
     * @return <code>String</code> containing JSON formatted data.
     * 
     */
    public String toJSONString()
    {
		// Return all information
    	return "{\"cores\":" + this.cores  + "," +
    				"\"frequency\":" + this.frequency  + "," +
    				"\"neon\":" + this.neon  +  "}";
	}
    
	/**
	 * Initialize all public members of the CPU class
	 */
	public void populateInfo()
	{		
		// Read information from system
		String cpuInfo = this.readCPUinfo(mCpuInfoPath);
        
		// Get # of cores 
		this.cores = this.getCpuCores(cpuInfo);
		
		// Get frequency
		this.frequency = this.getCpuFrequency(mCpuMaxFrequency) / 1000000f;
		
		// Get Neon
		this.neon = this.getCpuNeon(cpuInfo);
	}
	
	/**
	 * Read the system CPU information
	 * 
	 * @param path		the path where to retrieve system CPU info
	 * @return the content of the system CPU info
	 */
    private String readCPUinfo(String path)
    {	
        // Will hold system CPU info
		String result     = "";

        // Check if file exists
		if ((new File(path)).exists())
		{
            // Every line, including the last, gets a trailing "\n", which getCPUInfoField relies
            // on to find the end of a value. The first line has no "\n" before it, so a field
            // there is never matched. On an IOException, whatever was read so far is returned. A
            // missing file yields "".
            try 
            {
            	// Buffer reader
	    		BufferedReader fileReader = new BufferedReader (new FileReader (new File(path)));
	    		     		
	    		// Line text buffer
	    		String        line        = "";
	    		
	    		// Parsing the retrieved file
	    		while ((line = fileReader.readLine()) != null)
	    		{
	    			// Saving the buffer to member result
	    			result += line + "\n";
	    		}
	    				    		
	    		// Closing the reader
	    		fileReader.close();
	        }
	        catch (IOException ioE) 
	        {
	    	   NMPLog.e(TAG, " io exception-->> " + ioE.toString() + ", please check... ");
	        }
		}
        return result;
    }
	
    /**
     * Parsing the number of CPU cores
     * 
     * @param cpuInfo	the complete cpu information of the system
     * @return the number of CPU in the system
     */
    private int getCpuCores(String cpuInfo)
    {        
        // Physical cores from cpuinfo, falling back to the logic cores when none are reported
    	int cpuCores =  getCpuPhysicalCores(cpuInfo);
    	
    	// Zero means the "cpu cores" field was absent or empty. A malformed value yields 1 instead
    	// and skips this fallback.
    	if(cpuCores == 0)
    	{
    		cpuCores =  getCpuLogicCores(this.mSysDevicesCpuDir);
    	}
 
        return cpuCores;
    }
    
    /**
     * Reading the CPU max frequency
     * 
     * @param path		the path where to retrieve the MaxFrequency
     * @return the max frequency of the CPU as read from the file, 0 if unavailable
     */
	private int getCpuFrequency(String path)
    {    
    	// Stays 0 when the file is missing, empty or not a plain integer.
    	int result = 0;
    	
    	String initialFrequency = "";
    	// Check if file exists
        if ((new File(path)).exists())
        {
			try 
			{
				// Buffer reader
				BufferedReader cpuMaxFreqReader =
						              new BufferedReader (new FileReader (new File(path)));
	    		
				// Line text buffer
	    		String line         = "";
	    		
	    		// Parsing the retrieved file
	    		while((line = cpuMaxFreqReader.readLine())!= null)
	    		{
	    			// Lines are joined with no separator; readLine() drops the newline, so a
	    			// one-line file parses cleanly. Any trailing spaces make parseInt fail.
	    			initialFrequency += line;
	    		}
	    		
	    		// Close reader
	    		cpuMaxFreqReader.close();
	        }
			catch (IOException ioE)
	        {
				NMPLog.e(TAG, " io exception-->> " + ioE.toString() + ", please check... ");
	        }
        }
        
        // initialFrequency starts as "" and is only appended to, so it is never null here.
        if(initialFrequency == null || initialFrequency.isEmpty() == true)
        {	
        	result = 0;
        }
        else
        {
        	try
        	{
        		result = Integer.parseInt(initialFrequency);
        	}
        	catch (NumberFormatException e)
	    	{
	    		result = 0;
	    		NMPLog.e(TAG, " max frequency format exception, please check...-->> " + initialFrequency);
	    		NMPLog.e(TAG, e.getMessage());
	    	}
        }
        
        NMPLog.d(TAG, " Frequency -->> " + result);
    	
    	return result;
	}
    
    /**
     * Parsing the availability of NEON lib
     * 
     * @return the availability of Neon
     */
    private boolean getCpuNeon(String cpuInfo)
    {
    	NMPLog.v(TAG, "Enter" );
    	boolean result = false;	
    	
        // Retrieve device CPU architecture
    	String cpuArch = getCPUInfoField(cpuInfo, "CPU architecture");
    	
    	// Retrieve device CPU Features
    	String cpuFeatures =  getCPUInfoField(cpuInfo, "Features");
        //There is no ARM code for the Intel x86 CPU architecture
    	if(mOS_ARCH_i686 || mOS_ARCH_x86 )
        {
    		//anyway if the platform is x86 set to false
        	if(cpuArch != null)
        	{
        		// On x86 the result is always false, whatever the architecture field or features
        		// say; these branches only log.
        		if (cpuArch.startsWith("7")) 
        		{
        			NMPLog.d(TAG, "Leave with x86 and v7... " );
				} 
        		else 
        		{
					NMPLog.d(TAG, "Leave with x86 architecture... " );
				}
        	}
        	else
        	{
    			NMPLog.e(TAG, "Leave with arch info is null ,x86 architecture... " );
        	}
        }
        else // All the other platforms i.e. arm based, etc.
        {
        	//If the user is reporting null as value, better to return false
        	if(cpuArch == null)
        	{
        		NMPLog.e(TAG, "Leave with arch info is null, not x86 architecture... " );
        	}
        	else
        	{
            	//Check if the cpu has neon lib
                if (cpuFeatures != null && cpuFeatures.contains("neon")) 
                {
                	result = true;	
                }   
                
                NMPLog.v(TAG, "Leave with  " + result );
        	}
        }
    	return result;
    }
        
    /**
     * Retrieve field from cpu info.
     * @param fieldName The field to be searched for.
     * @return field if exist, null otherwise.
     */
    private String getCPUInfoField(String cpuInfo, String fieldName)
    {
    	String result = null;
    	
   		// Matches "label<TAB>: " first and then "label: ". The leading "\n" anchors the label to
   		// the start of a line, so it cannot match inside another label.
   		String fieldIdentifier = "\n" + fieldName + "\t: ";
   		
    	int fieldPos = cpuInfo.indexOf(fieldIdentifier);
    	if(fieldPos < 0)
    	{
    		fieldIdentifier = "\n" + fieldName + ": ";    		

	    	fieldPos = cpuInfo.indexOf(fieldIdentifier);
	        if(fieldPos < 0)
	        {
	            return result;
	        }
    	}
        // The value is the rest of the line, untrimmed. Input built by readCPUinfo always ends in
        // "\n", so end is never -1 for it.
        int start = fieldPos + fieldIdentifier.length();
        int end = cpuInfo.indexOf("\n", start);
        return cpuInfo.substring(start, end);    	
    }
    
    /**
     * Estimate the number of physical cores from the cpuinfo
     * @return number of physical cores
     */
	private int getCpuPhysicalCores(String cpuInfo)
    {		
		int result = 0;		
		String number = getCPUInfoField(cpuInfo, "cpu cores");
		
		NMPLog.d(TAG, "cpu cores -->> [" + number + "]");
		
		if(number == null || number.isEmpty() == true)
		{
			result = 0;			
		}
		else
		{
			try
			{
				result = Integer.parseInt(number);
			}
	    	catch (NumberFormatException e)
	    	{
	    		// A present but non-numeric count gives 1, not 0, so getCpuCores does not fall
	    		// back to the sysfs count.
	    		result = 1;
	    		NMPLog.e(TAG, " error cpu cores format -->> "+ number);
	    		NMPLog.e(TAG, e.getMessage());
	    	}		
		}		
		return result;
    }
		
	/**
	 * Return the logic CPU count
	 * 
	 * @return the logic CPU count
	 */
	private int getCpuLogicCores(String path)
	{
		int result = 0;
		
		//Filter to only list the devices we care about
		class _1CpuFilter implements FileFilter 
		{
		        @Override
		        public boolean accept(File pathname) 
		        {				
		            // Check if filename is "cpu", followed by a single digit number
			        if(Pattern.matches("cpu[0-9]", pathname.getName()))
			        {
			            return true;
			        }
			        return false;
		        }
	    }
		
		try 
		{
			//Get directory containing CPU info
			File dir = new File(path);
			//Filter to only list the devices we care about
			File[] files = dir.listFiles(new _1CpuFilter());
			// listFiles() returns null when the path is not a readable directory. The resulting
			// exception is caught below and the count defaults to 1.
			result = files.length;
			NMPLog.d(TAG, "Logic CPU Count: "+ result);
		}
		catch (Exception e) 
		{
			//Print exception
			NMPLog.e(TAG, "CPU Count: Failed." + e.getMessage());
			//Default to return
			result = 1;
		}
		return result;
    }
};
