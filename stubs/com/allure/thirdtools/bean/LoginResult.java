// Stand-in for ThirdTools' LoginResult, which Maven Central does not serve; only the members this
// app calls (it uses the type only; the stand-in never logs anyone in).
package com.allure.thirdtools.bean;

public class LoginResult {
}
