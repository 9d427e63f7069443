/*
 * Reports the current connection type to scripts. Between resume() and pause(), it also pushes
 * each connectivity change to a script function whose name is set through "callback". Both the
 * on-demand query and the broadcast receiver reduce a NetworkInfo to one label via
 * getType(NetworkInfo): "wifi", "2g", "3g", "4g", "ethernet", "none", "unknown" or the lowercased
 * type name. The receiver is registered on the held context, so resume() and pause() must be
 * called in matched pairs.
 */
package com.calvinex.plugin.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvinex.plugin.AbstractManager;

import java.util.Arrays;

public class NetworkManager extends AbstractManager {

	public static final String NAME = "network";
	public static final String METHOD_TYPE = "type";
	public static final String METHOD_CALLBACK = "callback";
	public static final String[] METHODS = new String[]{METHOD_TYPE, METHOD_CALLBACK};

	/**
	 * Name of the script function notified on each change; it is null until set, and a null or
	 * empty name disables notifications.
	 */
	private String mEvent = null;
	private final Context mContext;
	private final IntentFilter mIntentFilter;
	private final BroadcastReceiver mReceiver;

	public NetworkManager(Context context) {
		mContext = context;
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The label comes from the NetworkInfo carried in the broadcast extra rather than
				// a fresh query, so it describes the change that fired this event.
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo information = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// Notifying requires both a non-empty function name and a non-null callback
					// bridge; otherwise the change is only logged.
					if (!TextUtils.isEmpty(mEvent) && getCallback() != null) {
						getCallback().jsFunction(mEvent, getType(information));
					}
					Log.d(NAME, "Network is changed: " + getType(information));
				}
			}
		};
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public boolean has(String method, String argument) {
		return (method == null) || Arrays.asList(METHODS).contains(method);
	}

	@Override
	public String get(String method, String argument) {
		if (method == null) return null;
		if (method.equals(METHOD_CALLBACK)) {
			// An unset callback reads back as an empty string, never null.
			return (mEvent == null) ? "" : mEvent;
		} else if (method.equals(METHOD_TYPE)) {
			return getType();
		}
		return null;
	}

	@Override
	public void set(String method, String argument) {
		// Any argument is stored, including null, which turns notifications off again.
		if ((method != null) && method.equals(METHOD_CALLBACK)) mEvent = argument;
	}

	@Override
	public String[] methods() {
		return METHODS;
	}

	private String getType() {
		// Asks the system for the currently active network; when there is none, the info is null
		// and the result is "none".
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return getType(info);
	}

	private String getType(NetworkInfo info) {
		String type;

		// A network that exists but is not connected also yields "none".
		if ((info != null) && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX)
				type = "wifi"; else {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Mobile links are graded by radio subtype, e.g. NETWORK_TYPE_HSPA maps to
					// "3g" and NETWORK_TYPE_LTE to "4g"; subtypes not listed become "unknown".
					switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							type = "2g";
						break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_UMTS:
							type = "3g";
						break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							type = "4g";
						break;
						default:
							type = "unknown";
						break;
					}
				} else  {
					// Other transports fall back to the system type name in lower case, e.g. a
					// type name of "VPN" becomes "vpn".
					if (info.getType() == ConnectivityManager.TYPE_ETHERNET) type = "ethernet";
					else type = info.getTypeName().toLowerCase();
				}
			}
		} else type = "none";

		return type;
	}

	public void resume() {
		mContext.registerReceiver(mReceiver, mIntentFilter);
	}

	public void pause() {
		// Must follow a matching resume(): Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		mContext.unregisterReceiver(mReceiver);
	}
}
