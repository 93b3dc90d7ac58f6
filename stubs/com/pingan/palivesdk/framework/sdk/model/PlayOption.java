// Stand-in for the live SDK's play options (com.pingan.palivesdk, not available); the agent's
// StartPlay hook only takes it as a parameter.
package com.pingan.palivesdk.framework.sdk.model;

public class PlayOption {
}
