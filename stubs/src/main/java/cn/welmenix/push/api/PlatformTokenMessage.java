// Stand-in for the push core's token message, which a part sends to the main process as 3021.
package cn.welmenix.push.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PlatformTokenMessage implements Parcelable {

  private byte platform;
  private String token;
  private String region;

  public PlatformTokenMessage() {
  }

  protected PlatformTokenMessage(Parcel in) {
    platform = in.readByte();
    token = in.readString();
    region = in.readString();
  }

  public PlatformTokenMessage setPlatform(byte platform) {
    this.platform = platform;
    return this;
  }

  public PlatformTokenMessage setToken(String token) {
    this.token = token;
    return this;
  }

  public PlatformTokenMessage setRegion(String region) {
    this.region = region;
    return this;
  }

  public byte getPlatform() {
    return platform;
  }

  public String getToken() {
    return token;
  }

  public String getRegion() {
    return region;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte(platform);
    dest.writeString(token);
    dest.writeString(region);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<PlatformTokenMessage> CREATOR = new Creator<PlatformTokenMessage>() {
    @Override
    public PlatformTokenMessage createFromParcel(Parcel in) {
      return new PlatformTokenMessage(in);
    }

    @Override
    public PlatformTokenMessage[] newArray(int size) {
      return new PlatformTokenMessage[size];
    }
  };

  @Override
  public String toString() {
    return "PlatformTokenMessage{platform=" + platform + ", token='" + token + "', region='" + region + "'}";
  }
}
