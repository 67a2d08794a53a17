// Stand-in for the game's SDK framework (com.happyPlay.*): what a plug-in reports back.
package com.happyPlay.sdk.bean;

import java.util.HashMap;
import java.util.Map;

public class SDKRequestBean
{
    private Map<String, String> param = new HashMap<String, String>();
    private String userName;
    private String userPw;
    private String errorStr;
    private String orderid;
    private String cpOrderid;

    public Map<String, String> getParam() { return param; }

    public void setParam(Map<String, String> param) { this.param = param; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getUserPw() { return userPw; }

    public void setUserPw(String userPw) { this.userPw = userPw; }

    public String getErrorStr() { return errorStr; }

    public void setErrorStr(String errorStr) { this.errorStr = errorStr; }

    public String getOrderid() { return orderid; }

    public void setOrderid(String orderid) { this.orderid = orderid; }

    public String getCpOrderid() { return cpOrderid; }

    public void setCpOrderid(String cpOrderid) { this.cpOrderid = cpOrderid; }
}
