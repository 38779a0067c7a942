package cn.uc.gamesdk.info;

// Stand-in for the UC game SDK's game parameters.
public class GameParamInfo {
	public int cpId;
	public int gameId;
	public int serverId;

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
}
