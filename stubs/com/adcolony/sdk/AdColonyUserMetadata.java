// Stand-in for the AdColony ad SDK (see AdColony): metadata of the user.
package com.adcolony.sdk;

public class AdColonyUserMetadata {
}
