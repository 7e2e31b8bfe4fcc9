package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.manager.ManagerInterface;

/**
 * No session value passes between these methods: getClientLanguageResource takes the username and
 * password again rather than any result of firstAuthenticate or secondAuthenticate. The two
 * authenticate methods differ only in the client account alias, which firstAuthenticate takes and
 * secondAuthenticate does not. Wherever a username is asked for, either an email or a username is
 * accepted.
 */
public interface CmsManagerInterfaceV6 extends ManagerInterface
{
	/**
	 * Validates the client's credentials
	 * 
	 * @param username          either email or username
	 * @param password          the client's password
	 * @param client            account alias
	 * @return                  the authentication result
	 * */
	AuthenticateResultWrapper firstAuthenticate(String username, String password, String client);

	/**
	 * Validates the client's credentials
	 * 
	 * @param username          either email or username
	 * @param password          the client's password
	 * @return                  the authentication result
	 * */
	AuthenticateResultWrapper secondAuthenticate(String username, String password);

    /**
     * Update client's account information
     *
     * @param version the version number
     * @return the activation result
     */
    ActivateResultWrapperV2 activateV2(String propertiesJson, String req, String domain, Integer version);

	/**
	 * Get all available domains
	 * 
	 * */
	AvailableDomainsResultWrapperV2 getAvailableDomains();
	
	/**
	 * Retrieve client's language resource
	 * 
	 * @param username                    either email or username
	 * @param password                    the client's password
	 * @param resource                    resource ID 
	 * @param platform                    target platform
	 * 
	 * @return                            the language resource result
	 * 
	 * */
	ClientLanguageResourceResultWrapper getClientLanguageResource(String username, String password, String domain, String language, String resource, String platform);
	
}
