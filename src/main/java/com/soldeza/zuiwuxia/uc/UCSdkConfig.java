package com.soldeza.zuiwuxia.uc;

/**
 * UC渠道配置
 *
 */
public class UCSdkConfig {
    /**
     * cpID表示合作渠道编号。
     */
    public static int cpId = 0;
    /**
     * gameId表示游戏对应的游戏ID。
     */
    public static int gameId = 0;
    /**
     * serverID区分游戏的不同服务器。
     */
    public static int serverId = 0;
    /**
     * debugMode表示调试模式开关。
     */
    public static boolean debugMode = false;
}
