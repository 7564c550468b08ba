// Stand-in for the MobFox SDK's request error: the ad service is not rebuilt here.
package com.mobfox.sdk;

public class RequestException extends Exception {
}
