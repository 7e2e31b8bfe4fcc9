package com.oblezo.ws.manager;

import java.io.Serializable;

/**
 * Result of a signup, of whichever CMS version; stored by Prefs.
 */
public abstract class BaseSRW implements Serializable {
}
