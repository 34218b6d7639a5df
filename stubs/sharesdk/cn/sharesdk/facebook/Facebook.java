// Stand-in for the ShareSDK Facebook platform.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
