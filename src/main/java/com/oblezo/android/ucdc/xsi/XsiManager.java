package com.oblezo.android.ucdc.xsi;

import com.oblezo.android.infra.json.BaseJsonManager;
import com.oblezo.android.infra.json.JsonManagerException;
import com.oblezo.android.infra.json.Jsonable;
import com.oblezo.android.ucdc.app.policies.BSConnectionPolicy;
import com.oblezo.android.ucdc.xsi.data.CallLogs;
import com.oblezo.android.ucdc.xsi.data.CallLogsInterface;
import com.oblezo.android.ucdc.xsi.data.CallStartInfo;
import com.oblezo.android.ucdc.xsi.data.EnhancedCallLogs;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectory;
import com.oblezo.android.ucdc.xsi.data.ErrorInfo;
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
import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton object for XSI activities.
 * All the calls here may throw an XsiException indicating an error has occurred.
 */
public class XsiManager extends BaseJsonManager implements XsiManagerInterface
{
	private static final String TAG = "XsiManager";
	// Singleton instance
	private static final XsiManagerInterface ourInstance = new XsiManager();

	// Service name constants
	private static final String USER_SERVICES_BROADWORKS_ANYWHERE = "BroadWorks Anywhere";
	/**
	 * These strings are the keys passed to services.getServiceUri, so they must match the service
	 * names in the user services response exactly.
	 */
	private static final String USER_SERVICES_CALL_FORWARDING_BUSY = "Call Forwarding Busy";
	private static final String USER_SERVICES_CALL_FORWARDING_NO_ANSWER = "Call Forwarding No Answer";
	private static final String USER_SERVICES_CALL_FORWARDING_NOT_REACHABLE = "Call Forwarding Not Reachable";
	private static final String USER_SERVICES_CALL_FORWARDING_ALWAYS = "Call Forwarding Always";
	private static final String USER_SERVICES_REMOTE_OFFICE = "Remote Office";
	private static final String USER_SERVICES_DND = "Do Not Disturb";


	// Services

	private UserServicesBroadWorksAnywhere userServicesBroadWorksAnywhere;
	/**
	 * Each of these holds the copy last fetched by its get method. The set methods change that
	 * copy in place, and the matching update method PUTs it. They stay null until fetched, and a
	 * failed fetch leaves the previous copy in place.
	 */
	private UserServicesCallForwardingBusy userServicesCallForwardingBusy;
	private UserServicesCallForwardingNoAnswer userServicesCallForwardingNoAnswer;
	private UserServicesCallForwardingNotReachable userServicesCallForwardingNotReachable;
	private UserServicesCallForwardingAlways userServicesCallForwardingAlways;
	private UserServicesRemoteOffice userServicesRemoteOffice;
	private UserServicesDnd userServicesDnd;

	/**
	 * The current api version. Falls back to v1.0 if startXsi fails with another version.
	 */
	private static String apiVersion = "v2.0";

	/**
	 * Parsed user services response
	 */
	private UserServices services;

	// Singleton private constructor
	private XsiManager()
	{

	}

	/**
	 * Get the singleton XsiManager instance
	 *
	 * @return The singleton XsiManager instance
	 */
	public static XsiManagerInterface getInstance()
	{
		// The instance is created when the class is initialized, and the constructor does no work.
		// Credentials are supplied later through startXsi.
		return ourInstance;
	}

	/**
	 * Gets the current API Version Set on this Manager
	 *
	 * @return The current API Version
	 */
	public String getVersion()
	{
		return apiVersion;
	}

	/**
	 * Sets the current API Version
	 *
	 * @param version The desired API Version
	 */
	public void setVersion(String version)
	{
		// For example, "2" becomes "2.0" and "v2" becomes "v2.0". A value that already ends in
		// ".0", such as "v1.0", is stored unchanged. The value is used verbatim in every request
		// URL.
		if (!version.endsWith(".0")) version += ".0";
		apiVersion = version;
	}


	/**
	 * This performs the required steps to have info on the XSI URL
	 *
	 * @param baseUrl  The XSI URL
	 * @param user     The User ID
	 * @param password The Password
	 * @return The returned UserProfile
	 */
	public UserProfile startXsi(String baseUrl, String user, String password) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid())
		{
			// The method returns before init, so baseUrl, user and password keep whatever values
			// they had before. Callers must handle a null profile.
			return null;
		}

		// The GETs below build their URLs from baseUrl and user. getUserProfile throws if baseUrl
		// is still null.
		init(baseUrl, user, password);

		UserProfile profile;
		try
		{
			profile = getUserProfile();
			// This is the only place the services field is assigned. getUserServiceUri, and every
			// service get, update, add or delete, depends on it, so startXsi must succeed before
			// any of them is used.
			services = getUserServices();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Oops ", ex);
			// If we're 1.0 already, rethrow an XsiException, or wrap any other exception in a new one
			if (apiVersion.equals("v1.0"))
			{
				// An XsiException is rethrown as is so its status code or error info is kept. Any
				// other exception is wrapped.
				if (ex instanceof XsiException)
					throw (XsiException) ex;
				else
					throw new XsiException("Oops - startXsi", ex);
			}
			// Otherwise, try again using 1.0
			Log.d(TAG, apiVersion + " failed. Trying with v1.0...");
			// apiVersion is static and is never set back here, so after one fallback every later
			// call on this singleton, including later startXsi calls, uses v1.0 until setVersion
			// is called. It is set before the recursive call so that a second failure hits the
			// v1.0 branch above and throws, which limits the fallback to one retry.
			apiVersion = "v1.0";
			// The retry runs the whole sequence again, including the connection policy check and
			// init, so it can also return null. Both the profile and the services are fetched
			// again under v1.0.
			profile = startXsi(baseUrl, user, password);
		}

		return profile;
	}

	/**
	 * The main user profile GET
	 *
	 * @return The UserProfile data
	 */
	public UserProfile getUserProfile() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserProfile() XSI API");
		UserProfile profile;
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");
		// For example, with apiVersion "v2.0" and user "u1" the path is
		// "/com.broadsoft.xsi-actions/v2.0/user/u1/profile".
		String url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/profile";
		try
		{
			// The response is cast to JSONObject, so a response that is not a JSON object fails
			// here and is reported as an XsiException.
			JSONObject result = (JSONObject) performHttpGet(url, null);
			profile = new UserProfile(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			// An IOException cause, such as a network failure, is kept as the cause. Any other
			// failure is reported by its HTTP status code.
			if (ex.getCause() instanceof IOException)
				throw new XsiException("Exception in getUserProfile execution", ex.getCause());
			else
				throw new XsiException("Error in getUserProfile", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserProfile execution", j);
		}
		return profile;
	}

	/**
	 * Get User Services GET
	 *
	 * @return The UserServices data
	 */
	public UserServices getUserServices() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServices() XSI API");
		UserServices serviceData;
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");
		String url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/services";
		try
		{
			JSONObject result = (JSONObject) performHttpGet(url, null);
			// The result is returned but not stored in the services field. Only startXsi refreshes
			// the cached services used for URI lookups.
			serviceData = new UserServices(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServices", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServices execution", j);
		}
		return serviceData;
	}

	/**
	 * Retrieve a Service URI from the cached user services based on name
	 *
	 * @param serviceName
	 * @return The service URI
	 * @throws XsiException
	 */
	private String getUserServiceUri(String serviceName) throws XsiException
	{
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");
		// services is null until startXsi succeeds, so calling this earlier dereferences null. The
		// name must match a service name in the cached list, or the lookup returns null and the
		// error below is thrown.
		String anywhereUri = services.getServiceUri(serviceName);
		if (anywhereUri == null)
			throw new XsiException("Service " + serviceName + " is not available");
		String uri;
		// Under v1.0 the cached URI is used as it is. For later versions it is treated as a path
		// and appended to baseUrl plus "/com.broadsoft.xsi-actions".
		if (apiVersion.equalsIgnoreCase("v1.0"))
			uri = anywhereUri;
		else
			uri = baseUrl + "/com.broadsoft.xsi-actions" + anywhereUri;
		return uri;
	}

	/**
	 * Performs service GET
	 *
	 * @param userService
	 */
	private JSONObject getJsonObjectUserService(String userService) throws JsonManagerException
	{
		// The name is resolved against the cached services on every call, so a failed startXsi
		// makes every service get fail here.
		String uri = getUserServiceUri(userService);
		JSONObject json = (JSONObject) performHttpGet(uri, null);
		return json;
	}

	/**
	 * Get User Services Remote Office GET. user services must be first queried prior to calling this method
	 *
	 */
	public UserServicesRemoteOffice getUserServicesRemoteOffice() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesRemoteOffice() XSI API");
		UserServicesRemoteOffice service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_REMOTE_OFFICE);
			service = new UserServicesRemoteOffice(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesRemoteOffice", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesRemoteOffice execution", j);
		}
		// The cached copy is replaced only after the response parsed without error. The update
		// method later PUTs this object.
		userServicesRemoteOffice = service;
		return userServicesRemoteOffice;
	}

	/**
	 * Get User Services Do Not Disturb GET. user services must be first queried prior to calling this method
	 *
	 */
	public UserServicesDnd getUserServicesDnd() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesDnd() XSI API");
		UserServicesDnd service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_DND);
			service = new UserServicesDnd(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesDnd", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesDnd execution", j);
		}
		userServicesDnd = service;
		return userServicesDnd;
	}

	/**
	 * Get User Services BroadWorks Anywhere service GET
	 *
	 */
	public UserServicesBroadWorksAnywhere getUserServicesBroadWorksAnywhere() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesBroadWorksAnywhere() XSI API");
		UserServicesBroadWorksAnywhere service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_BROADWORKS_ANYWHERE);
			service = new UserServicesBroadWorksAnywhere(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesBroadWorksAnywhere:\n" + ex.getMessage(), ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesBroadWorksAnywhere execution", j);
		}
		userServicesBroadWorksAnywhere = service;
		return userServicesBroadWorksAnywhere;
	}

	/**
	 * Get User Services BroadWorks Anywhere Location information
	 *
	 */
	public UserServicesBroadWorksAnywhereLocation getUserServicesBroadWorksAnywhereLocation(LocationInfo location) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesBroadWorksAnywhereLocation() XSI API");
		UserServicesBroadWorksAnywhereLocation service = null;
		try
		{
			String locationUri = location.getLocationUri();
			String uri;
			// This applies the same v1.0 and later URI rule as getUserServiceUri, using the
			// location's own URI. The result is not cached.
			if (apiVersion.equalsIgnoreCase("v1.0"))
				uri = locationUri;
			else
				uri = baseUrl + "/com.broadsoft.xsi-actions" + locationUri;
			JSONObject result = (JSONObject) performHttpGet(uri, null);
			service = new UserServicesBroadWorksAnywhereLocation(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesBroadWorksAnywhereLocation", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesBroadWorksAnywhereLocation execution", j);
		}
		return service;

	}

	/**
	 * Get User Services Call Forward Busy service GET
	 *
	 */
	public UserServicesCallForwardingBusy getUserServicesCallForwardingBusy() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesCallForwardingBusy() XSI API");
		UserServicesCallForwardingBusy service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_CALL_FORWARDING_BUSY);
			service = new UserServicesCallForwardingBusy(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesCallForwardingBusy", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesCallForwardingBusy execution", j);
		}
		userServicesCallForwardingBusy = service;
		return userServicesCallForwardingBusy;
	}

	/**
	 * Get User Services Call Forward No Answer service GET
	 *
	 */
	public UserServicesCallForwardingNoAnswer getUserServicesCallForwardingNoAnswer() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesCallForwardingNoAnswer() XSI API");
		UserServicesCallForwardingNoAnswer service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_CALL_FORWARDING_NO_ANSWER);
			service = new UserServicesCallForwardingNoAnswer(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesCallForwardingNoAnswer", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesCallForwardingNoAnswer execution", j);
		}
		userServicesCallForwardingNoAnswer = service;
		return userServicesCallForwardingNoAnswer;
	}

	/**
	 * Get User Services Call Forward Not Reachable service GET
	 *
	 */
	public UserServicesCallForwardingNotReachable getUserServicesCallForwardingNotReachable() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesCallForwardingNotReachable() XSI API");
		UserServicesCallForwardingNotReachable service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_CALL_FORWARDING_NOT_REACHABLE);
			service = new UserServicesCallForwardingNotReachable(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesCallForwardingNotReachable", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesCallForwardingNotReachable execution", j);
		}
		userServicesCallForwardingNotReachable = service;
		return userServicesCallForwardingNotReachable;
	}

	/**
	 * Get User Services Call Forward Always service GET
	 *
	 */
	public UserServicesCallForwardingAlways getUserServicesCallForwardingAlways() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getUserServicesCallForwardingAlways() XSI API");
		UserServicesCallForwardingAlways service = null;
		try
		{
			JSONObject result = getJsonObjectUserService(USER_SERVICES_CALL_FORWARDING_ALWAYS);
			service = new UserServicesCallForwardingAlways(result, apiVersion);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in getUserServicesCallForwardingAlways", ex.getHttpStatusCode());
		}
		catch (Exception j)
		{
			throw new XsiException("Exception in getUserServicesCallForwardingAlways execution", j);
		}
		userServicesCallForwardingAlways = service;
		return userServicesCallForwardingAlways;
	}

	/**
	 * URL-encodes a value for use in a query string
	 *
	 * @param value The raw value
	 * @return The encoded value
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Click to Dial POST
	 *
	 * @param phoneId The phone number or extension to request a call to.
	 * @param clid    The id to send to the DNIS, which is what will appear in the recipient's CallerId
	 * @return The call start information
	 */
	public CallStartInfo clickToDial(String phoneId, String clid) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing clickToDial() XSI API");
		CallStartInfo callStartInfo = null;
		HttpResponse result;
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");
		String url;
		// Under v1.0 the number is part of the path. Later versions pass it as the address query
		// parameter, for example "calls/new?address=1234&clid=5678".
		if (apiVersion.equalsIgnoreCase("v1.0"))
			// BSFT 1.0
			url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/calls/new/" + phoneId;
		else
		{
			// In later APIs, the phone number is part of the query string.
			// We can also optionally pass an address as clid.
			url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/calls/new?address=" + phoneId;
			// clid is sent only for versions after v1.0. Under v1.0 it is ignored.
			if (clid != null)
				url += "&clid=" + clid;
		}
		try
		{
			// The POST carries no body. Everything is in the URL.
			result = performHttpPost((String) null, url);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in clickToDial:\n" + ex.getMessage(), ex.getHttpStatusCode());
		}

		// With no response entity the method returns null, not an XsiException.
		HttpEntity entity = result.getEntity();
		if (entity != null)
		{
			try
			{
				InputStream instream = entity.getContent();
				JSONObject json;
				try
				{
					String body = convertStreamToString(instream);
					Log.i(TAG, "POST response was:\n" + body);
					json = new JSONObject(body);
				}
				finally
				{
					instream.close();
				}
				try
				{
					callStartInfo = new CallStartInfo(json, apiVersion);
				}
				catch (JSONException j)
				{
					throw new XsiException("Exception in CallStartInfo parsing", j);
				}
			}
			catch (Throwable ex)
			{
				throw new XsiException("clickToDial response error", ex);
			}
		}
		return callStartInfo;
	}

	/**
	 * Call Logs GET
	 *
	 * @return CallLogs The calls from missed/placed/received
	 */
	public CallLogsInterface getRecentCalls() throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		// Passing -1 for both leaves out the start and results parameters, so the server applies
		// its own paging.
		return getRecentCalls(-1, -1);    // don't filter by start|result
	}

	/**
	 * Call Logs GET
	 *
	 * @return CallLogs The calls from missed/placed/received
	 */
	public CallLogsInterface getRecentCalls(int start, int results) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		Log.d(TAG, "--->>> Performing getRecentCalls() XSI API");

		CallLogsInterface callsInfo;
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");

		String urlPrefix = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user;

		String url;
		// Paging parameters are sent only when both values are positive. For example, start 0 with
		// results 20 fetches without paging.
		if ((start > 0) && (results > 0))
			url = urlPrefix + "/directories/EnhancedCallLogs?start=" + start + "&results=" + results;
		else
			url = urlPrefix + "/directories/EnhancedCallLogs";

		try
		{
			// First try to get EnhancedCallLogs entries
			JSONObject result = (JSONObject) performHttpGet(url, null);
			callsInfo = new EnhancedCallLogs(result, apiVersion);

			// An empty EnhancedCallLogs result is treated the same as a failure, and plain
			// CallLogs is tried instead.
			if (callsInfo.getNumberOfRecords() == 0)
			{
				// Try plain CallLogs instead
				if ((start > 0) && (results > 0))
					url = urlPrefix + "/directories/CallLogs?start=" + start + "&results=" + results;
				else
					url = urlPrefix + "/directories/CallLogs";

				JSONObject json = (JSONObject) performHttpGet(url, null);
				callsInfo = new CallLogs(json, apiVersion);
			}
		}
		catch (Exception e)
		{
			// Try plain CallLogs instead
			if ((start > 0) && (results > 0))
				url = urlPrefix + "/directories/CallLogs?start=" + start + "&results=" + results;
			else
				url = urlPrefix + "/directories/CallLogs";
			try
			{
				JSONObject result = (JSONObject) performHttpGet(url, null);
				callsInfo = new CallLogs(result, apiVersion);
			}
			catch (JsonManagerException ex)
			{
				throw new XsiException("Error in getRecentCalls", ex.getHttpStatusCode());
			}
			catch (JSONException j)
			{
				throw new XsiException("Exception in getRecentCalls execution", j);
			}
		}

		return callsInfo;
	}

	/**
	 * Gets the Users Enterprise Directory definition.
	 * If the server returns fewer entries than requested, further pages are requested
	 * until the requested count is reached or the server has no more entries.
	 *
	 * @param firstName  Partial first name match
	 * @param lastName   Partial last name match
	 * @param number     Partial number match
	 * @param extension  Partial extension match
	 * @param department Department
	 * @param start      The relative start of the results (must be positive)
	 * @param results    The number of entries requested (must be positive)
	 * @return The enterprise directory data
	 */
	public EnterpriseDirectory getEnterpriseDirectory(String firstName, String lastName, String number, String extension, String department, int start, int results) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		// Each non-empty field becomes a wildcard search parameter, with "/i" appended to the query value.
		String firstNameSearchStr = (firstName != null && !firstName.equals(""))? ("&firstName=*" + encodeParam(firstName) + "*/i") : "";
		String lastNameSearchStr = (lastName != null && !lastName.equals(""))? ("&lastName=*" + encodeParam(lastName) + "*/i") : "";
		String numberSearchStr = (number != null && !number.equals(""))? ("&number=*" + encodeParam(number) + "*/i") : "";
		String extensionSearchStr = (extension != null && !extension.equals(""))? ("&extension=*" + encodeParam(extension) + "*/i") : "";
		String departmentSearchStr = (department != null && !department.equals(""))? ("&department=*" + encodeParam(department) + "*/i") : "";

		Log.d(TAG, "--->>> Performing getEnterpriseDirectory() XSI API");
		EnterpriseDirectory directory;
		if (baseUrl == null)
			throw new XsiException("XSI base URL was not set");

		// This check sits outside the try block, so the IllegalArgumentException reaches the
		// caller unwrapped rather than as an XsiException.
		if (start <= 0 || results <= 0)
			throw new IllegalArgumentException("start and requested must both be positive! start=" + start + ", requested=" + results);

		try
		{
			// The first request carries no results parameter, so its page size is chosen by the
			// server.
			String url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/directories/Enterprise?start=" + start + firstNameSearchStr + lastNameSearchStr + numberSearchStr + extensionSearchStr + departmentSearchStr;
			JSONObject result = (JSONObject) performHttpGet(url, null);
			directory = new EnterpriseDirectory(result, apiVersion);

			// The server may return fewer entries than requested in one page,
			// so further requests are issued for the remainder.
			int numTotalEntries = directory.getTotalAvailableRecords();
			int numEntriesReturned = directory.getNumberOfRecords();
			Log.d(TAG, "Got " + numEntriesReturned + " enterprise directory entries");

			// When the first page is empty, the directory is returned as it is, even though
			// results asked for more.
			if (0 == numEntriesReturned)
				return directory;    // nothing to process

			// For example, with start 1 and results 50, a first page of 20 out of 100 total gives
			// nextPageStart 21 and 30 still requested. If the next page returns 30, the count
			// reaches 0 and the loop ends. If the first page already holds 50 or more, the count
			// is 0 or negative and the loop is skipped.
			int nextPageStart = start + numEntriesReturned;
			int numEntriesRequested = results - numEntriesReturned;
			// Check nextPageStart well within range & if we still need to fetch some requested entries
			while ((nextPageStart <= numTotalEntries) && (numEntriesRequested > 0))
			{
				// And we've got more results on the server and still want them
				Log.d(TAG, "Trying to fetch " + numEntriesRequested + " more enterprise directory entries");
				url = baseUrl + "/com.broadsoft.xsi-actions/" + apiVersion + "/user/" + user + "/directories/Enterprise?start=" + nextPageStart + firstNameSearchStr + lastNameSearchStr + numberSearchStr + extensionSearchStr + departmentSearchStr + "&results=" + numEntriesRequested;
				result = (JSONObject) performHttpGet(url, null);

				EnterpriseDirectory moreEntries = new EnterpriseDirectory(result, apiVersion);

				// Later pages are merged into the first directory object, which is the one
				// returned.
				directory.add(moreEntries);

				numEntriesReturned = moreEntries.getNumberOfRecords();
				Log.d(TAG, "Got " + numEntriesReturned + " enterprise directory entries out of requested " + numEntriesRequested);

				// Without this break, an empty page would leave both counters unchanged and the
				// loop would repeat the same request.
				if (0 == numEntriesReturned)
					break;    // no more entries on the server, bail

				numEntriesRequested -= numEntriesReturned;
				nextPageStart += numEntriesReturned;
			}

			// directory now has as many results starting at start as possible
		}
		catch (JsonManagerException ex)
		{
			// When the error response has a body that parses as JSON, it is turned into an
			// ErrorInfo. Otherwise only the status code is reported.
			String body = ex.getBody();
			if (body == null)
			{
				throw new XsiException("Error in getEnterpriseDirectory", ex.getHttpStatusCode());
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(body);
					ErrorInfo error = new ErrorInfo(json, apiVersion);
					// This is thrown from a catch clause, so the catch (Exception) below does not
					// wrap it again.
					throw new XsiException("Error with Info in getEnterpriseDirectory", error);
				}
				catch (JSONException j)
				{
					throw new XsiException("Error in getEnterpriseDirectory", ex.getHttpStatusCode());
				}
			}
		}
		catch (Exception e)
		{
			throw new XsiException("Exception in getEnterpriseDirectory execution", e);
		}

		return directory;
	}

	/**
	 * Updates BroadWorks Anywhere User Service Information in Place, service PUT.
	 * User service information must be first queried prior to calling this method. Set User Services Broadworks Anywhere
	 * required fields.
	 *
	 */
	public void updateUserServicesBroadWorksAnywhere() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesBroadWorksAnywhere() XSI API");
		try
		{
			updateUserService(userServicesBroadWorksAnywhere, USER_SERVICES_BROADWORKS_ANYWHERE);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesBroadWorksAnywhere", ex.getHttpStatusCode());
		}
	}

	/**
	 * Updates a BroadWorks Anywhere Location, service PUT.
	 * User service information must be first queried prior to calling this method.
	 *
	 */
	public void updateUserServicesBroadWorksAnywhereLocation(final String phoneNumber, final UserServicesBroadWorksAnywhereLocation userServicesBroadWorksAnywhereLocation)
			throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesBroadWorksAnywhereLocation() XSI API");
		try
		{
			// The PUT target is the BroadWorks Anywhere service URI plus "/location/" and the
			// phone number. It needs the cached services but not a fetched BroadWorks Anywhere
			// object.
			updateUserService(userServicesBroadWorksAnywhereLocation, USER_SERVICES_BROADWORKS_ANYWHERE, "/location/" + phoneNumber);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesBroadWorksAnywhereLocation", ex.getHttpStatusCode());
		}
	}

	/**
	 * Updates Remote Office User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesRemoteOffice() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesRemoteOffice() XSI API");
		try
		{
			updateUserService(userServicesRemoteOffice, USER_SERVICES_REMOTE_OFFICE);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesRemoteOffice", ex.getHttpStatusCode());
		}
	}

	/**
	 * Updates Do Not Disturb User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesDnd() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesDnd() XSI API");
		try
		{
			updateUserService(userServicesDnd, USER_SERVICES_DND);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesDnd", ex.getHttpStatusCode());
		}
	}

	/**
	 * Update User Services CallForwardingBusy User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesCallForwardingBusy() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesCallForwardingBusy() XSI API");
		try
		{
			updateUserService(userServicesCallForwardingBusy, USER_SERVICES_CALL_FORWARDING_BUSY);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesCallForwardingBusy", ex.getHttpStatusCode());
		}
	}

	/**
	 * Update User Services CallForwardingNoAnswer User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesCallForwardingNoAnswer() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesCallForwardingNoAnswer() XSI API");
		try
		{
			updateUserService(userServicesCallForwardingNoAnswer, USER_SERVICES_CALL_FORWARDING_NO_ANSWER);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesCallForwardingNoAnswer", ex.getHttpStatusCode());
		}
	}

	/**
	 * Update User Services CallForwardingNotReachable User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesCallForwardingNotReachable() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesCallForwardingNotReachable() XSI API");
		try
		{
			updateUserService(userServicesCallForwardingNotReachable, USER_SERVICES_CALL_FORWARDING_NOT_REACHABLE);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesCallForwardingNotReachable", ex.getHttpStatusCode());
		}
	}

	/**
	 * Update User Services CallForwardingAlways User Service Information in Place, service PUT.  User service information must be first queried prior to calling this method.
	 * Set desired user service settings prior to update.
	 *
	 */
	public void updateUserServicesCallForwardingAlways() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing updateUserServicesCallForwardingAlways() XSI API");
		try
		{
			updateUserService(userServicesCallForwardingAlways, USER_SERVICES_CALL_FORWARDING_ALWAYS);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in updateUserServicesCallForwardingAlways", ex.getHttpStatusCode());
		}
	}


	/**
	 * Updates user service data
	 *
	 * @param jsonable    user service data
	 * @param serviceName The name of the uri for the specified user service
	 */
	private void updateUserService(final Jsonable jsonable, final String serviceName) throws JsonManagerException
	{
		updateUserService(jsonable, serviceName, null);
	}

	/**
	 * Updates user service data
	 *
	 * @param jsonable    user service data
	 * @param serviceName The name of the uri for the specified user service
	 * @param subUri      service sub Uri
	 */
	private void updateUserService(final Jsonable jsonable, final String serviceName, String subUri) throws JsonManagerException
	{
		// A service whose get method was never called, or never succeeded, has a null cached copy,
		// and this error is the result.
		if (jsonable == null) throw new XsiException("Can't update using a null object");
		String uri = getUserServiceUri(serviceName);
		// When subUri is null the PUT goes to the service URI itself. Otherwise subUri is appended
		// as it is.
		if (subUri != null)
			uri += subUri;
		// put the user service
		performHttpPut(jsonable, uri);
	}

	/**
	 * Post add user service data
	 *
	 * @param jsonable    user service data
	 * @param serviceName The name of the uri for the specified user service
	 * @param subUri      service sub Uri
	 */
	private void addUserService(final Jsonable jsonable, final String serviceName, String subUri) throws JsonManagerException
	{
		if (jsonable == null) throw new XsiException("Can't add a null object");
		// The URI comes from the cached services, so startXsi must have succeeded first.
		String uri = getUserServiceUri(serviceName);
		if (subUri != null)
			uri += subUri;
		// post the user service
		performHttpPost(jsonable, uri);
	}

	/**
	 * Removes a user service record.  The user services must have been queried first,
	 * since they contain the URIs for the various services.
	 *
	 * @param serviceName
	 * @param subUri      service sub Uri
	 */
	private void deleteUserService(final String serviceName, String subUri) throws XsiException
	{
		// This has no connection policy check of its own. The public callers perform it first.
		String uri = getUserServiceUri(serviceName);
		if (subUri != null)
			uri += subUri;
		try
		{
			performHttpDelete(uri);
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in deleteUserService " + uri + " execution:\n" + ex.getMessage(), ex.getHttpStatusCode());
		}
	}

	// BW Anywhere supports multiple locations, each addressed by appending "/location/" and its
	// phone number to the BroadWorks Anywhere service URI.
	public void removeUserServicesBroadWorksAnywhereLocation(final String phoneNumber) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing removeUserServicesBroadWorksAnywhereLocation() XSI API");
		deleteUserService(USER_SERVICES_BROADWORKS_ANYWHERE, "/location/" + phoneNumber);
	}

	public void removeUserServicesBroadWorksAnywhereLocations() throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing removeUserServicesBroadWorksAnywhereLocations() XSI API");
		if (userServicesBroadWorksAnywhere == null) throw new XsiException("Can't remove the locations, userServicesBroadWorksAnywhere is null");
		// Each location is deleted on the server one at a time. If a delete throws, the locations
		// already deleted are gone on the server while the local list still holds all of them.
		Collection<LocationInfo> locs = userServicesBroadWorksAnywhere.getLocations();
		Iterator<LocationInfo> iterator = locs.iterator();
		while (iterator.hasNext())
		{
			LocationInfo location = iterator.next();
			String phoneNumber = location.getPhoneNumber();
			deleteUserService(USER_SERVICES_BROADWORKS_ANYWHERE, "/location/" + phoneNumber);
		}
		// The local list is cleared only after every server delete has succeeded.
		userServicesBroadWorksAnywhere.clearLocations();
	}

	/**
	 * Add a BroadWorks Anywhere Location, service POST.  User service information must be first queried prior to calling this method.
	 *
	 * @param userServicesBroadWorksAnywhereLocation
	 *
	 */
	public void addUserServicesBroadWorksAnywhereLocation(final UserServicesBroadWorksAnywhereLocation userServicesBroadWorksAnywhereLocation) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		Log.d(TAG, "--->>> Performing addUserServicesBroadWorksAnywhereLocation() XSI API");
		try
		{
			// A new location is POSTed to the collection path "/location", without a phone number.
			addUserService(userServicesBroadWorksAnywhereLocation, USER_SERVICES_BROADWORKS_ANYWHERE, "/location");
		}
		catch (JsonManagerException ex)
		{
			throw new XsiException("Error in addUserServicesBroadWorksAnywhereLocation:\n" + ex.getMessage(), ex.getHttpStatusCode());
		}
	}

	/**
	 * Create a new BroadWorks Anywhere Location object. Caller needs to apply it to the server.
	 *
	 * @param phoneNumber
	 * @param active
	 * @param description
	 */
	public UserServicesBroadWorksAnywhereLocation addLocation(final String phoneNumber, final boolean active, final String description) throws XsiException
	{
		// If our connection policy is not valid, return null (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return null;

		if (userServicesBroadWorksAnywhere == null) throw new XsiException("Can't add the location, userServicesBroadWorksAnywhere is null");
		// This builds the object only and sends nothing. It still requires BroadWorks Anywhere to
		// have been fetched first.
		UserServicesBroadWorksAnywhereLocation userServicesBroadWorksAnywhereLocation = new UserServicesBroadWorksAnywhereLocation(apiVersion, active, phoneNumber, description);

		return userServicesBroadWorksAnywhereLocation;
	}

	/**
	 * Remove a BroadWorks Anywhere Location locally. Caller needs to apply it to the server.
	 *
	 * @param phoneNumber
	 */
	public void removeLocation(final String phoneNumber) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesBroadWorksAnywhere == null) throw new XsiException("Can't remove the location, userServicesBroadWorksAnywhere is null");
		// This changes only the cached copy. The server keeps the location until an update or
		// delete is sent.
		userServicesBroadWorksAnywhere.removeLocation(phoneNumber);
	}

	/**
	 * Set the active state for a BroadWorks Anywhere Location. Caller needs to apply it to the server.
	 *
	 * @param locationUri
	 * @param status
	 */
	public void setLocationActive(final String locationUri, final boolean status) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesBroadWorksAnywhere == null) throw new XsiException("Can't update the location, userServicesBroadWorksAnywhere is null");
		LocationInfo locationInfo = userServicesBroadWorksAnywhere.getLocation(locationUri);
		// An unknown location URI is ignored without error.
		if (locationInfo != null)
		{
			locationInfo.setActive(status);
		}
	}

	/**
	 * Set the user services setting for alerting all locations on click to dial calls.
	 *
	 * @param alertAll
	 */
	public void setAlertAllLocationsForClickToDialCalls(final boolean alertAll) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesBroadWorksAnywhere == null) throw new XsiException("Can't set the flag for alerting all locations, userServicesBroadWorksAnywhere is null");
		userServicesBroadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(alertAll);
	}

	/**
	 * Set the user services setting for call forwarding busy phone number. Caller needs to post changes to take effect on BW.
	 *
	 * @param number
	 */
	public void setForwardToPhoneNumberBusy(final String number) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingBusy == null) throw new XsiException("Can't set the Busy forward-to phone number, userServicesCallForwardingBusy is null");
		userServicesCallForwardingBusy.setForwardToPhoneNumber(number);
	}

	/**
	 * Set the user services setting for call forwarding always phone number. Caller needs to post changes to take effect on BW.
	 *
	 * @param number
	 */
	public void setForwardToPhoneNumberAlways(final String number) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingAlways == null) throw new XsiException("Can't set the Always forward-to phone number, userServicesCallForwardingAlways is null");
		userServicesCallForwardingAlways.setForwardToPhoneNumber(number);
	}

	/**
	 * Set the user services setting for call forwarding no answer phone number. Caller needs to post changes to take effect on BW.
	 *
	 * @param number
	 */
	public void setForwardToPhoneNumberNoAnswer(final String number) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingNoAnswer == null) throw new XsiException("Can't set the No Answer forward-to phone number, userServicesCallForwardingNoAnswer is null");
		userServicesCallForwardingNoAnswer.setForwardToPhoneNumber(number);
	}

	/**
	 * Set the user services setting for call forwarding not reachable phone number. Caller needs to post changes to take effect on BW.
	 *
	 * @param number
	 */
	public void setForwardToPhoneNumberNotReachable(final String number) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingNotReachable == null) throw new XsiException("Can't set the No Reachable forward-to phone number, userServicesCallForwardingNotReachable is null");
		userServicesCallForwardingNotReachable.setForwardToPhoneNumber(number);
	}

	/**
	 * Sets the Call Forwarding Busy service active flag
	 *
	 * @param active
	 */
	public void setActiveCallForwardingBusy(final boolean active) throws XsiException
	{
		// This setter has no connection policy check, so it changes the cached copy whatever the
		// policy says.
		if (userServicesCallForwardingBusy == null) throw new XsiException("Can't set the Call Forwarding Busy active flag, userServicesCallForwardingBusy is null");
		userServicesCallForwardingBusy.setActive(active);
	}

	/**
	 * Sets the Call Forwarding Always service active flag
	 *
	 * @param active
	 */
	public void setActiveCallForwardingAlways(final boolean active) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingAlways == null) throw new XsiException("Can't set the Call Forwarding Always active flag, setActiveCallForwardingAlways is null");
		userServicesCallForwardingAlways.setActive(active);
	}

	/**
	 * Sets the Call Forwarding No Answer service active flag
	 *
	 * @param active
	 */
	public void setActiveCallForwardingNoAnswer(final boolean active) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingNoAnswer == null) throw new XsiException("Can't set the Call Forwarding No Answer active flag, setActiveCallForwardingNoAnswer is null");
		userServicesCallForwardingNoAnswer.setActive(active);
	}

	/**
	 * Sets the Call Forwarding Not Reachable service active flag
	 *
	 * @param active
	 */
	public void setActiveCallForwardingNotReachable(final boolean active) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingNotReachable == null) throw new XsiException("Can't set the Call Forwarding Not Reachable active flag, userServicesCallForwardingNotReachable is null");
		userServicesCallForwardingNotReachable.setActive(active);
	}

	/**
	 * Sets the Call Forwarding Always service Ring Splash state
	 *
	 * @param ringSplash
	 */
	public void setRingSplashCallForwardingAlways(final boolean ringSplash) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingAlways == null) throw new XsiException("Can't set the Always Ring Splash flag, userServicesCallForwardingAlways is null");
		userServicesCallForwardingAlways.setRingSplash(ringSplash);
	}

	/**
	 * Set Call Forwarding No Answer Number of Rings
	 *
	 * @param numRings
	 */
	public void setNumberOfRingsCallForwardingNoAnswer(final int numRings) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesCallForwardingNoAnswer == null) throw new XsiException("Can't set the No Answer Number of Rings, userServicesCallForwardingNoAnswer is null");
		userServicesCallForwardingNoAnswer.setNumberOfRings(numRings);
	}


	// Remote Office

	/**
	 * Sets the Remote Office service active flag
	 *
	 * @param active
	 */
	public void setActiveRemoteOffice(final boolean active) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesRemoteOffice == null) throw new XsiException("Can't set the Remote Office active flag, userServicesRemoteOffice is null");
		userServicesRemoteOffice.setActive(active);
	}

	/**
	 * Sets the Remote Office service number
	 *
	 * @param number
	 */
	public void setNumberRemoteOffice(final String number) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesRemoteOffice == null) throw new XsiException("Can't set the Remote Office number, userServicesRemoteOffice is null");
		userServicesRemoteOffice.setRemoteOfficeNumber(number);
	}

	//
	// Actions for DND
	//

	/**
	 * Sets the DND service active flag
	 *
	 * @param active
	 */
	public void setActiveDnd(final boolean active) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesDnd == null) throw new XsiException("Can't set the DND active flag, userServicesDnd is null");
		userServicesDnd.setActive(active);
	}

	/**
	 * Sets the Do Not Disturb service Ring Splash state
	 *
	 * @param ringSplash
	 */
	public void setRingSplashDnd(final boolean ringSplash) throws XsiException
	{
		// If our connection policy is not valid, do nothing (rather than throw an exception)
		if (! BSConnectionPolicy.isConnectionValid()) return;

		if (userServicesDnd == null) throw new XsiException("Can't set the DND Ring Splash flag, userServicesDnd is null");
		userServicesDnd.setRingSplash(ringSplash);
	}

}
