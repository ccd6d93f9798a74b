/*
 * Stand-in for OpenAuth's Xbox Live and XSTS answer (see README): the token and the user hashes of
 * the display claims, read from the JSON by Gson.
 */
package fr.litarvan.openauth.microsoft.model.response;

import com.google.gson.annotations.SerializedName;

public class XboxLoginResponse {
  @SerializedName("Token")
  private String token;

  @SerializedName("DisplayClaims")
  private XboxLiveLoginResponseClaims displayClaims;

  public String getToken() {
    return token;
  }

  public XboxLiveLoginResponseClaims getDisplayClaims() {
    return displayClaims;
  }

  public static class XboxLiveLoginResponseClaims {
    @SerializedName("xui")
    private XboxLiveUserInfo[] users;

    public XboxLiveUserInfo[] getUsers() {
      return users;
    }
  }

  public static class XboxLiveUserInfo {
    @SerializedName("uhs")
    private String userHash;

    public String getUserHash() {
      return userHash;
    }
  }
}
