package com.cydeno.flipsi.objects;

/**
 * One entry of the server list in GetVPNResult. Nothing in the app reads its fields.
 */
public class VpnServer {
}
