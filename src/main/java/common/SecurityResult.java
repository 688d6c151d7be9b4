/*
 * Immutable holder for a status code and two key strings, all set once by the constructor.
 */
package common;

/**
 * 付费安全原生库返回的密钥对。
 */
public final class SecurityResult {
  public final int code;
  public final String mixedKey;
  public final String privateKey;

  public SecurityResult(int code, String mixedKey, String privateKey) {
    this.code = code;
    this.mixedKey = mixedKey;
    this.privateKey = privateKey;
  }
}
