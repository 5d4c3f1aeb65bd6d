/*
 * Result of one account call (login, register, send code, reset), read from the server's reply.
 */
package com.fennono;

// 账号接口的结果：ok/message 之外的字段取自回复的 data。
class AccountResult {
    boolean ok, needCode, codeSent, hasAvatar;
    String message, name, token, avatar, maskEmail;
    int quotaTotal, quotaUsed, codeTtl, waitSec, gap;
}
