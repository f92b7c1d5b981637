// Stand-in for the push core's custom (data) message, which a part sends to the main process as 3001.
package cn.welmenix.push.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CustomMessage implements Parcelable {

  private String messageId;
  private byte platform;
  private String platformMessageId;
  private String title;
  private String content;
  private String contentType;
  private Bundle extras;

  public CustomMessage() {
  }

  protected CustomMessage(Parcel in) {
    messageId = in.readString();
    platform = in.readByte();
    platformMessageId = in.readString();
    title = in.readString();
    content = in.readString();
    contentType = in.readString();
    extras = in.readBundle(getClass().getClassLoader());
  }

  public CustomMessage setMessageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public CustomMessage setPlatform(byte platform) {
    this.platform = platform;
    return this;
  }

  public CustomMessage setPlatformMessageId(String platformMessageId) {
    this.platformMessageId = platformMessageId;
    return this;
  }

  public CustomMessage setTitle(String title) {
    this.title = title;
    return this;
  }

  public CustomMessage setContent(String content) {
    this.content = content;
    return this;
  }

  public CustomMessage setContentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public CustomMessage setExtras(Bundle extras) {
    this.extras = extras;
    return this;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(messageId);
    dest.writeByte(platform);
    dest.writeString(platformMessageId);
    dest.writeString(title);
    dest.writeString(content);
    dest.writeString(contentType);
    dest.writeBundle(extras);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<CustomMessage> CREATOR = new Creator<CustomMessage>() {
    @Override
    public CustomMessage createFromParcel(Parcel in) {
      return new CustomMessage(in);
    }

    @Override
    public CustomMessage[] newArray(int size) {
      return new CustomMessage[size];
    }
  };

  @Override
  public String toString() {
    return "CustomMessage{messageId='" + messageId + "', platform=" + platform
        + ", platformMessageId='" + platformMessageId + "', title='" + title + "', content='" + content
        + "', contentType='" + contentType + "', extras=" + extras + "}";
  }
}
