// Stand-in for the push core's notification message (3002, 3003, 3303 to the main process, 3500 to the remote).
package cn.welmenix.push.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMessage implements Parcelable {

  private String messageId;
  private byte platform;
  private String platformMessageId;
  private int notificationId;
  private String title;
  private String content;
  private String displayForeground;
  private Bundle extras;
  private String targetEvent;
  private String appkey;

  public NotificationMessage() {
  }

  protected NotificationMessage(Parcel in) {
    messageId = in.readString();
    platform = in.readByte();
    platformMessageId = in.readString();
    notificationId = in.readInt();
    title = in.readString();
    content = in.readString();
    displayForeground = in.readString();
    extras = in.readBundle(getClass().getClassLoader());
    targetEvent = in.readString();
    appkey = in.readString();
  }

  public NotificationMessage setMessageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public NotificationMessage setPlatform(byte platform) {
    this.platform = platform;
    return this;
  }

  public NotificationMessage setPlatformMessageId(String platformMessageId) {
    this.platformMessageId = platformMessageId;
    return this;
  }

  public NotificationMessage setNotificationId(int notificationId) {
    this.notificationId = notificationId;
    return this;
  }

  public NotificationMessage setTitle(String title) {
    this.title = title;
    return this;
  }

  public NotificationMessage setContent(String content) {
    this.content = content;
    return this;
  }

  public NotificationMessage setDisplayForeground(String displayForeground) {
    this.displayForeground = displayForeground;
    return this;
  }

  public NotificationMessage setExtras(Bundle extras) {
    this.extras = extras;
    return this;
  }

  public NotificationMessage setTargetEvent(String targetEvent) {
    this.targetEvent = targetEvent;
    return this;
  }

  public NotificationMessage setAppkey(String appkey) {
    this.appkey = appkey;
    return this;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(messageId);
    dest.writeByte(platform);
    dest.writeString(platformMessageId);
    dest.writeInt(notificationId);
    dest.writeString(title);
    dest.writeString(content);
    dest.writeString(displayForeground);
    dest.writeBundle(extras);
    dest.writeString(targetEvent);
    dest.writeString(appkey);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
    @Override
    public NotificationMessage createFromParcel(Parcel in) {
      return new NotificationMessage(in);
    }

    @Override
    public NotificationMessage[] newArray(int size) {
      return new NotificationMessage[size];
    }
  };

  @Override
  public String toString() {
    return "NotificationMessage{messageId='" + messageId + "', platform=" + platform
        + ", platformMessageId='" + platformMessageId + "', notificationId=" + notificationId
        + ", title='" + title + "', content='" + content + "', displayForeground='" + displayForeground
        + "', extras=" + extras + ", targetEvent='" + targetEvent + "', appkey='" + appkey + "'}";
  }
}
