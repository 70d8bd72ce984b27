/*
 * Holds the verification result in one static string; init resets it to "", and each setResult
 * logs the new status before storing it.
 */
package cn.norrovia.base;

/**
 * The player's real-name verification result: "" until known, then "succ", "skip" or "fail".
 */
public class ULVerifyState {
    private static String result = "";

    public static void init() {
        result = "";
    }

    public static void setResult(String status) {
        ULLog.info("ULVerifyState", "verification: " + status);
        result = status;
    }

    public static String getResult() {
        return result;
    }
}
