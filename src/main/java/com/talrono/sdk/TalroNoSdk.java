package com.talrono.sdk;

/**
 * Empty class with no members; the SDK's behaviour lives in the contact and db packages.
 */
public class TalroNoSdk {
    
}
