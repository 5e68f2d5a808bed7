// Stands in for the platform app-QoE service's stream description passed to socket-priority callbacks.
package com.oplus.network;

public class OlkStreamParam {
}
