/* Stand-in for the phone maker's platform stream description (com.oplus.network.OlkStreamParam); opaque here. */
package com.oplus.network;

public class OlkStreamParam {
}
