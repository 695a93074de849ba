/*
 * Carries a VPN login, password, config text and server list on top of BaseResult, all read-only
 * here since there are no setters.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.VpnServer;

import java.util.List;

public class GetVPNResult extends BaseResult
{
    private String login;
    private String password;
    private String config;
    private List<VpnServer> servers;

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public String getConfig()
    {
        return config;
    }

    public List<VpnServer> getServers()
    {
        // Returns the stored list itself, not a copy.
        return servers;
    }
}
