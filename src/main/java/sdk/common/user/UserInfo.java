/*
 * Plain holder for the player's id, nickname, gender code and avatar URL, filled through its
 * setters.
 */
package sdk.common.user;

/**
 * The signed-in player as the channel describes them.
 */
public class UserInfo {
    private String userId;
    private String nickName;
    /**
     * A bare int with no range check; it is 0 until setGender is called.
     */
    private int gender;
    /**
     * Null until it is set, and getAvatarUrl returns it as it is.
     */
    private String avatarUrl;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
