package com.oblezo.android.ucdc.xsi;

import com.oblezo.android.ucdc.xsi.data.CallLogsInterface;
import com.oblezo.android.ucdc.xsi.data.CallStartInfo;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectory;
import com.oblezo.android.ucdc.xsi.data.LocationInfo;
import com.oblezo.android.ucdc.xsi.data.UserProfile;
import com.oblezo.android.ucdc.xsi.data.UserServices;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhere;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhereLocation;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingAlways;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingBusy;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingNoAnswer;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingNotReachable;
import com.oblezo.android.ucdc.xsi.data.UserServicesDnd;
import com.oblezo.android.ucdc.xsi.data.UserServicesRemoteOffice;

/**
 * Every call except getVersion and setVersion can throw XsiException. Its getErrorInfo is filled
 * only when the server returned detailed error data. Per the docs below, the set… methods and the
 * update… methods are separate calls, and the update… methods are what send a service's settings
 * to the server. The data classes built from these responses accept only "v1.0" or "v2.0" as the
 * version, ignoring case. Any other value makes their constructors throw IllegalArgumentException,
 * and null throws NullPointerException.
 */
public interface XsiManagerInterface {
    /**
     * Starts the Broadsoft XSI
     * @return the user profile from the server
     */
    public UserProfile startXsi(String username, String password, String xsiUrl) throws XsiException;

    /**
     * Get the user profile from the server
     */
    public UserProfile getUserProfile() throws XsiException;

    /**
     * Get the list of services for the logged in user
     */
    public UserServices getUserServices() throws XsiException;

    /**
     * Get do not disturb service settings
     */
    public UserServicesDnd getUserServicesDnd() throws XsiException;

    /**
     * Turn on or off do not disturb
     */
    public void setActiveDnd(boolean active) throws XsiException;

    /**
     * Turn on or off ring splash for do not disturb
     */
    public void setRingSplashDnd(boolean ringSplash) throws XsiException;

    /**
     * Update the server with the services settings
     */
    public void updateUserServicesDnd() throws XsiException;

    /**
     * Get call forwarding always service settings
     */
    public UserServicesCallForwardingAlways getUserServicesCallForwardingAlways() throws XsiException;

    /**
     * Turn on or off call forwarding always
     */
    public void setActiveCallForwardingAlways(boolean active) throws XsiException;

    /**
     * Turn on or off ring splash for call forwarding always
     */
    public void setRingSplashCallForwardingAlways(boolean ringSplash) throws XsiException;

    /**
     * Update the server with the call forwarding always settings
     */
    public void updateUserServicesCallForwardingAlways() throws XsiException;

    /**
     * Set the forward to phone number for call forwarding always
     */
    public void setForwardToPhoneNumberAlways(String forwardToPhoneNumber) throws XsiException;

    /**
     * Get call forwarding busy service settings
     */
    public UserServicesCallForwardingBusy getUserServicesCallForwardingBusy() throws XsiException;

    /**
     * Turn on or off call forwarding busy
     */
    public void setActiveCallForwardingBusy(boolean active) throws XsiException;

    /**
     * Update the server with the call forwarding busy settings
     */
    public void updateUserServicesCallForwardingBusy() throws XsiException;
    
    /**
     * Set the forward to phone number for call forwarding busy
     */
    public void setForwardToPhoneNumberBusy(String forwardToPhoneNumber) throws XsiException;

    /**
     * Get call forwarding not reachable service settings 
     */
    public UserServicesCallForwardingNotReachable getUserServicesCallForwardingNotReachable() throws XsiException;

    /**
     * Turn on or off call forwarding not reachable
     */
    public void setActiveCallForwardingNotReachable(boolean active) throws XsiException;

    /**
     * Update the server with the call forwarding not reachable settings
     */
    public void updateUserServicesCallForwardingNotReachable() throws XsiException;

    /**
     * Set the forward to phone number for call forwarding not reachable
     */
    public void setForwardToPhoneNumberNotReachable(String forwardToPhoneNumber) throws XsiException;

    /**
     * Get call forwarding no answer service settings
     */
    public UserServicesCallForwardingNoAnswer getUserServicesCallForwardingNoAnswer() throws XsiException;

    /**
     * Turn on or off call forwarding no answer
     */
    public void setActiveCallForwardingNoAnswer(boolean active) throws XsiException;

    /**
     * Update the server with the call forwarding no answer settings
     */
    public void updateUserServicesCallForwardingNoAnswer() throws XsiException;

    /**
     * Set the forward to phone number for call forwarding no answer
     */
    public void setForwardToPhoneNumberNoAnswer(String forwardToPhoneNumber) throws XsiException;
    
    /**
     * Set the number of rings before forwarding a no answer call
     */
    public void setNumberOfRingsCallForwardingNoAnswer(int numberOfRings) throws XsiException;

    /**
     * Get BroadWorksAnywhere service settings
     */
    public UserServicesBroadWorksAnywhere getUserServicesBroadWorksAnywhere() throws XsiException;

    /**
     * Update the server with the BroadWorksAnywhere service settings
     */
    public void updateUserServicesBroadWorksAnywhere() throws XsiException;

    /**
     * Get a particular BroadWorksAnywhere location for the logged in user
     */
    public UserServicesBroadWorksAnywhereLocation
    getUserServicesBroadWorksAnywhereLocation(LocationInfo location) throws XsiException;

    /**
     * Update a particular BroadWorksAnywhere location for the logged in user
     */
    public void updateUserServicesBroadWorksAnywhereLocation(String phoneNumber, UserServicesBroadWorksAnywhereLocation location)
            throws XsiException;

    /**
     * Add a BroadWorksAnywhere location for the logged in user
     */
    public void addUserServicesBroadWorksAnywhereLocation(UserServicesBroadWorksAnywhereLocation location)
            throws XsiException;

    /**
     * Remove a particular BroadWorksAnywhere location for the logged in user
     */
    public void removeUserServicesBroadWorksAnywhereLocation(String id) throws XsiException;

    /**
     * Remove the BroadWorksAnywhere locations for the logged in user
     */
    public void removeUserServicesBroadWorksAnywhereLocations() throws XsiException;

    /**
     * Set the alert all locations for click to dial calls for the logged in user
     */
    public void setAlertAllLocationsForClickToDialCalls(boolean alertAll) throws XsiException;

    /**
     * Get the user's remote office service settings
     */
    public UserServicesRemoteOffice getUserServicesRemoteOffice() throws XsiException;

    /**
     * Turn on or off remote office for the logged in user
     */
    public void setActiveRemoteOffice(boolean active) throws XsiException;
    
    /**
     * Assign a location name to a phone number
     */
    public abstract UserServicesBroadWorksAnywhereLocation
    addLocation(final String locationName, final boolean active, final String phoneNumber) throws XsiException ;

    /**
     * Set the remote office phone number for the logged in user
     */
    public void setNumberRemoteOffice(String number) throws XsiException;

    /**
     * Update the server with the remote office settings
     */
    public void updateUserServicesRemoteOffice() throws XsiException;

    /**
     * Get the call logs for the logged in user
     */
    public CallLogsInterface getRecentCalls() throws XsiException;

    /**
     * Get the call logs for the logged in user
     */
    public CallLogsInterface getRecentCalls(final int start, final int count) throws XsiException;
     
    /**
     * Removes an existing location
     */
    public abstract void removeLocation(final String locationName) throws XsiException;

    /**
     * Initiate a call from a caller to the given telephone number.
     */
    CallStartInfo clickToDial(String externalTrackingId, String dialPhoneNumber) throws XsiException;

    /**
     * Returns the xsi version
     */
    public abstract String getVersion();

    /**
     * Set the xsi version on this object.
     */
    public abstract void setVersion(String version);

    /**
     * Gets the given enterprise directory and the information about it
     */
    public EnterpriseDirectory getEnterpriseDirectory(String searchCriteria, String entryCountry, String Name,
                                                      String serviceUri, String numberToFindString, int startIndex, 
                                                      int responseSize)
            throws XsiException;

    /**
     * Turn on or Off a Location
     */
    public abstract void setLocationActive(final String locationName, final boolean active) throws XsiException;

}
