// Stand-in for the AdColony ad SDK (see AdColony): application options.
package com.adcolony.sdk;

public class AdColonyAppOptions {
}
