package com.ixlator.android.media.auxiliary;

/**
 * @ingroup group_phone_wrapper
 * @brief Set Adjust Jitter Buffer (AJB) parameters.
 */
public class AJBParamsAC
{
	/** Default Optimization Factor */
	public int   optimizationFactor = 7;

    /** Default Min Delay */
    public int   minDelay = 30;
 
    //----------------------------------------------------------
    /**
     *   @brief Set Optimization Factor
     *   
     *   @param Op - Optimization factor
     *   
     */
    public void setOptimizationFactor(int Op)
    {
        // No range check is done here, so any int, including zero or a negative value, is stored
        // and then passed to the engine by AcmveApi.setAJB.
        optimizationFactor = Op;
    }

    //----------------------------------------------------------
    /**
     *   @brief Get Optimization Factor
     * 
     *   @return Optimization Factor
     *   
     */
    public int getOptimizationFactor()
    {
        return optimizationFactor;
    }

    //----------------------------------------------------------
    /**
     *   @brief Set Min Delay
     *   
     *   @param MinD - Minimum delay
     *   
     */
    public void setMinDelay(int MinD)
    {
        // Both fields are public, so direct writes bypass these setters. A new object holds
        // minDelay 30 and optimizationFactor 7.
        minDelay = MinD;
    }

    //----------------------------------------------------------
    /**
     *   @brief Get Min Delay
     * 
     *   @return Min Delay
     *   
     */
    public int getMinDelay()
    {
        return minDelay;
    }
}
