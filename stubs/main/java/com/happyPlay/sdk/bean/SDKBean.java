// Stand-in for the game's SDK framework (com.happyPlay.*): the request a host hands a plug-in.
package com.happyPlay.sdk.bean;

import java.util.HashMap;
import java.util.Map;

public class SDKBean
{
    private Map<String, Object> param = new HashMap<String, Object>();

    public Map<String, Object> getParam() { return param; }

    public void setParam(Map<String, Object> param) { this.param = param; }
}
