/*
 * Declares the calls a CMS client offers the app. It is given a distribution service base URL, a
 * token service base URL, an Android Context and a branch name. It then signs up a unique user
 * identifier, fetches tokens, logs in, keeps alive, sends SMS, triggers callbacks and queries
 * application users from an address book, each through its own result wrapper type. The client
 * also exposes the user identifier it holds, a keep-alive interval in seconds and a login method
 * code.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * A CMS client of any version. Every call returns null on failure and leaves the reason in
 * getLastErrorFromCMS.
 */
public interface ManagerInterface {

    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName);

    /**
     * BaseSRW is the shared supertype that version-specific signup views, such as v5's SRW,
     * extend.
     */
    BaseSRW signup(String uniqueUserIdentifier);

    BTokenResultWrapper getToken();

    BCombinedLoginResultWrapper combinedLogin();

    BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

    BKeepAliveResultWrapper keepAlive();

    BSmsResultWrapper sendSms(String text, String destination);

    BTriggerCallbackResultWrapper triggerCallback(String destinationNumber);

    BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCode,
            List<BNativeAddressBookEntry> addressBook, boolean sendSmsToAddressBook);

    BCmsError getLastErrorFromCMS();

    void setUniqueUserIdentifier(String uniqueUserIdentifier);

    String getUniqueUserIdentifier();

    int getKeepAliveSecondsInterval();

    int getLoginMethod();
}
