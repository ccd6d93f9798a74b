/*
 * Stand-in for OpenAuth's Minecraft Services login answer (see README): the game's access token
 * and its lifetime in seconds.
 */
package fr.litarvan.openauth.microsoft.model.response;

import com.google.gson.annotations.SerializedName;

public class MinecraftLoginResponse {
  @SerializedName("access_token")
  private String accessToken;

  @SerializedName("expires_in")
  private long expiresIn;

  public String getAccessToken() {
    return accessToken;
  }

  public long getExpiresIn() {
    return expiresIn;
  }
}
