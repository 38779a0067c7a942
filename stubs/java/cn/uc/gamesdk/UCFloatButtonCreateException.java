package cn.uc.gamesdk;

// Stand-in for the UC game SDK's float button creation exception.
public class UCFloatButtonCreateException extends Exception {
}
