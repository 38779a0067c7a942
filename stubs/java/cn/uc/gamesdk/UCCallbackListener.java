package cn.uc.gamesdk;

// Stand-in for the UC game SDK's callback interface.
public interface UCCallbackListener<T> {
	void callback(int code, T data);
}
