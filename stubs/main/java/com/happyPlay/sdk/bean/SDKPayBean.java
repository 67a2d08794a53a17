// Stand-in for the game's SDK framework (com.happyPlay.*): an order or pay request.
package com.happyPlay.sdk.bean;

public class SDKPayBean extends SDKBean
{
    public static class Player
    {
        private long id;

        public long getId() { return id; }

        public void setId(long id) { this.id = id; }
    }

    public static class GoodBean
    {
        private String tcname;

        public String getTcname() { return tcname; }

        public void setTcname(String tcname) { this.tcname = tcname; }
    }

    public static class ChannelInfo
    {
        private String exURL2;

        public String getExURL2() { return exURL2; }

        public void setExURL2(String exURL2) { this.exURL2 = exURL2; }
    }

    private int gameid;
    private Player player = new Player();
    private GoodBean goodBean = new GoodBean();
    private ChannelInfo channelInfo = new ChannelInfo();
    private String goodsID;
    private String orderLink;
    private String orderno;
    private int money;

    public int getGameid() { return gameid; }

    public void setGameid(int gameid) { this.gameid = gameid; }

    public Player getPlayer() { return player; }

    public GoodBean getGoodBean() { return goodBean; }

    public ChannelInfo getChannelInfo() { return channelInfo; }

    public String getGoodsID() { return goodsID; }

    public void setGoodsID(String goodsID) { this.goodsID = goodsID; }

    public String getOrderLink() { return orderLink; }

    public void setOrderLink(String orderLink) { this.orderLink = orderLink; }

    public String getOrderno() { return orderno; }

    public void setOrderno(String orderno) { this.orderno = orderno; }

    public int getMoney() { return money; }

    public void setMoney(int money) { this.money = money; }
}
